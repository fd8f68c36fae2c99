// 平台异常基类的替身：非受检异常
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }
}
