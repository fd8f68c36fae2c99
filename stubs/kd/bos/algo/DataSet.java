// 平台数据集的替身：查询结果读入内存的行序列，可 hasNext/next 逐行读，也可 for 循环遍历
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements AutoCloseable, Iterable<Row>, Iterator<Row> {
    private final List<Row> rows;
    private int pos;

    public DataSet(List<Row> rows) {
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        return rows.get(pos++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        pos = rows.size();
    }
}
