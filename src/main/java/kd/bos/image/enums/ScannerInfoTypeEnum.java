/*
 * Pairs each scanner info kind, id or phone, with the string code getValue returns.
 */
package kd.bos.image.enums;

public enum ScannerInfoTypeEnum {
    ID("id"),
    PHONE("phone"),
    ;

    private final String value;

    ScannerInfoTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
