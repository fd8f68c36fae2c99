// 平台字段属性的替身：字段标识
package kd.bos.entity.property;

public class FieldProp {

    private final String name;

    public FieldProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
