// 示例：扮演平台，设置请求上下文后调用影像模块的入口，打印每一步的结果
package kd.bos.example;

import java.util.Calendar;
import java.util.GregorianCalendar;

import kd.bos.image.util.ImageLicenseUtils;
import kd.bos.imageplatform.pojo.TimeIgnoretDate;

public class ImageExample {

    public static void main(String[] args) throws Exception {
        licenceAndTime();
        // 各部分的调用在此之上加入
        System.exit(0);
    }

    /** 许可校验与时间值（J20） */
    static void licenceAndTime() {
        System.out.println("影像许可校验: " + ImageLicenseUtils.getLicenseCheckResult());
        System.out.println("档位许可结果: " + ImageLicenseUtils.getLicenseCheckResult4New().getHasLicense());
        Calendar clock = new GregorianCalendar(2026, Calendar.DECEMBER, 16, 8, 30, 15);
        TimeIgnoretDate morning = new TimeIgnoretDate(clock.getTime());
        TimeIgnoretDate noon = new TimeIgnoretDate(12, 0, 0);
        System.out.println("时间 " + morning.getHour() + ":" + morning.getMinute() + ":" + morning.getSecond()
                + " 早于 12:00:00: " + morning.before(noon));
    }

    // 各部分的方法在此之上加入
}
