/*
 * Pairs each place a mobile page shows images with the string code getShowType returns; each code
 * is set once in the constructor and never changes.
 */
package kd.bos.image.enums;

/**
 * 移动端展示图片位置
 */
public enum ImageScannerShowTypeEnum {
    /***
     * 扫描后移动端展示weui-cell
     */
    SCANNER("scanner"),
    /**
     * 提交print图片uploader控件展示
     */
    SUBMITTER("submitter"),
    /**
     * 打印图片页面
     */
    BLANK("blank");

    private final String showType;

    ImageScannerShowTypeEnum(String showType) {
        this.showType = showType;
    }

    public String getShowType() {
        return showType;
    }
}
