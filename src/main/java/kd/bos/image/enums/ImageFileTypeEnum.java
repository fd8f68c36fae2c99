/*
 * Pairs each image file kind, invoice or train ticket, with the fixed string code that getType
 * returns.
 */
package kd.bos.image.enums;

public enum ImageFileTypeEnum {
    INVOICE("invoice"),
    TRAIN_TICKET("trainTicket");

    private final String type;

    public String getType() {
        return type;
    }

    ImageFileTypeEnum(String type) {
        this.type = type;
    }
}
