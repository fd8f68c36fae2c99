// 平台结果集处理器的替身：DB.query 把打开的结果集交给它
package kd.bos.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws SQLException;
}
