// 示例：扮演平台，设置请求上下文后调用影像模块的入口，打印每一步的结果
package kd.bos.example;

import java.util.Calendar;
import java.util.GregorianCalendar;

import kd.bos.image.util.ImageLicenseUtils;
import kd.bos.imageplatform.pojo.TimeIgnoretDate;

public class ImageExample {

    public static void main(String[] args) throws Exception {
        licenceAndTime();
        configList();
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

    /** 影像系统配置列表：启用 IMC，再启用 DKWS 被许可拒绝（J01） */
    static void configList() {
        Object[] ids = new Object[2];
        String[] numbers = {"IMC", "DKWS"};
        for (int i = 0; i < 2; i++) {
            kd.bos.dataentity.entity.DynamicObject config =
                    kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bas_imageconfig");
            config.set("number", numbers[i]);
            config.set("name", numbers[i]);
            config.set("enable", "B");
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{config});
            ids[i] = config.getPkValue();
        }
        kd.bos.mvc.list.ListView list = new kd.bos.mvc.list.ListView("bas_imageconfig");
        kd.bos.image.formplugin.ImageConfigListPlugin plugin = new kd.bos.image.formplugin.ImageConfigListPlugin();
        plugin.setView(list);
        plugin.initialize();
        for (Object id : ids) {
            list.select(id);
            plugin.afterDoOperation(new kd.bos.form.events.AfterDoOperationEventArgs("donothing", null));
        }
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(
                "bas_imageconfig", "number, enable", new kd.bos.orm.query.QFilter[0])) {
            System.out.println("影像系统 " + row.getString("number") + " enable=" + row.getString("enable"));
        }
        System.out.println("成功提示: " + list.getSuccessNotifications() + " 提示: " + list.getTips()
                + " 错误: " + list.getErrorNotifications());
    }

    // 各部分的方法在此之上加入
}
