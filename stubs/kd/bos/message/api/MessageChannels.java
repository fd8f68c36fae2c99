// 平台消息渠道枚举的替身：消息中心（MC）渠道及其编码
package kd.bos.message.api;

public enum MessageChannels {
    MC("mc");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
