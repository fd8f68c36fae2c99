/*
 * 批量查询影像的方式：按单据 id、影像编码或单据编号，getField 返回 task_billimagemap 中对应的字段名。
 */
package kd.bos.image.enums;

/**
 * name() returns forms such as BillId while the stored field is billid, so query code must use
 * getField and not the constant name.
 */
public enum ImageQueryTypeEnum {
    BillId("billid"),
    ImageNumber("imagenumber"),
    BillNumber("billnumber"),
    ;

    private final String field;

    ImageQueryTypeEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
