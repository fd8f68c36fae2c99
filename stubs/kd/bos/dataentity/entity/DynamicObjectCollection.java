// 平台动态对象集合的替身：DynamicObject 的列表；多选基础资料的集合知道子行类型，可 addNew()
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType itemType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Collection<DynamicObject> items) {
        super(items);
        this.itemType = itemType;
    }

    /** 新建一行（子行类型由集合给出）并加入集合 */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
