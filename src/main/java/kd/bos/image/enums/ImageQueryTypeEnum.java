/*
 * Pairs each way of looking up images in batch, by bill id, image number or bill number, with the
 * task_billimagemap field name getField returns.
 */
package kd.bos.image.enums;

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
