// 平台 SQL 参数的替身：只用其值（参数按位置绑定，参数名与 java.sql.Types 类型不用）
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
