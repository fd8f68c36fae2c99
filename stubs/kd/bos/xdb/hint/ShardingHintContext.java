// 平台分片提示上下文的替身：替身库不分片，ShardingHinter 不给出上下文，set/close 无事可做
package kd.bos.xdb.hint;

public class ShardingHintContext {

    public void set() {
    }

    public void close() {
    }
}
