/*
 * Maps an image-system number to the NoticeImageSysHelper that talks to that system, and gives
 * callers the helper for the enabled system or for a given one. A static map is filled once, when
 * the class loads. It first gets an EAS helper, then one instance for each bas_imageconfig row
 * whose imageplugin names a loadable helper class. Lookups read that shared map, and on a miss
 * they use a fixed chain that builds a fresh helper on every call. registerHelperInstance and
 * removeHelperInstance change the map at runtime and affect every later lookup.
 */
package kd.bos.imageplatform.helper;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageSysInfo;
import kd.bos.imageplatform.common.ImageSysEnum;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 影像系统对接通知实现者帮助类对象
 */
public class NoticeImageSysFactory {
    /**日志打印*/
    private static final Log logger = LogFactory.getLog(NoticeImageSysFactory.class);

    /**影像系统对接通知帮助类实现者实例map*/
    private static ConcurrentHashMap<String, NoticeImageSysHelper> instanceMap = initMap();

    /**
     * This number is matched only in the fallback chain and has no ImageSysEnum value.
     */
    private static final String HISENSE = "HISENSE";

    /**
     * 初始化instanceMap
     */
    private static ConcurrentHashMap<String, NoticeImageSysHelper> initMap() {
        // Reads the number and plugin class name of every configuration row, with no filter
        // passed. The rows are read only here, so later config edits reach the map only through
        // registerHelperInstance or removeHelperInstance.
        DynamicObject[] imageConfigArray = BusinessDataServiceHelper.load("bas_imageconfig", "number,imageplugin", null);
        // 初始化时添加EAS的实例
        ConcurrentHashMap<String, NoticeImageSysHelper> map = new ConcurrentHashMap<String, NoticeImageSysHelper>(10);
        // This entry is put before the rows are read, so a row whose number equals the EAS value
        // and names a valid helper replaces it.
        map.put(ImageSysEnum.EAS.getValue(), new NoticeImageSysHelper_EAS());

        if (imageConfigArray != null && imageConfigArray.length > 0) {
            for (DynamicObject imageConfig : imageConfigArray) {
                String number = imageConfig.getString("number");
                String className = imageConfig.getString("imageplugin");
                // Rows without a plugin class get no entry, but their numbers can still resolve
                // through the fallback chain in getInstance(String, String).
                if (StringUtils.isEmpty(className)) {
                    continue;
                }
                try {
                    // The class needs an accessible no-argument constructor. Any failure to load,
                    // initialize or construct it is logged and that row is skipped, so such a bad
                    // row does not stop the others.
                    Class<?> clazz = Class.forName(className);
                    Object instance = clazz.newInstance();
                    if (!(instance instanceof NoticeImageSysHelper)) {
                        logger.error("编码为" + number + "的实现类不是NoticeImageSysHelper的实现类");
                        continue;
                    }
                    // If two rows share a number, the later row overwrites the earlier instance.
                    map.put(number, (NoticeImageSysHelper) instance);
                } catch (Exception | LinkageError e) {
                    logger.error("编码为" + number + "的处理类" + className + "实例化失败：" + e.getCause());
                }
            }
        }
        return map;
    }


    /**
     * 注册影像系统对接通知帮助类
     *
     * @param number
     * @param className
     */
    public static void registerHelperInstance(String number, String className) {
        // Adds or replaces the entry for number. A wrong type or a failed load is only logged: the
        // caller gets no signal and any earlier entry for that number stays.
        try {
            Class<?> clazz = Class.forName(className);
            Object instance = clazz.newInstance();
            if (!(instance instanceof NoticeImageSysHelper)) {
                logger.error("编码为" + number + "的实现类不是NoticeImageSysHelper的实现类");
            } else {
                instanceMap.put(number, (NoticeImageSysHelper) instance);
            }
        } catch (Exception | LinkageError e) {
            logger.error("编码为" + number + "的处理类" + className + "实例化失败：" + e.getCause());
        }
    }

    /**
     * 移除影像系统对接通知帮助类实例
     *
     * @param number
     */
    public static void removeHelperInstance(String number) {
        // After removal, lookups for this number go to the fixed chain, which throws for numbers
        // it does not know.
        instanceMap.remove(number);
        logger.info("移除编码为" + number + "的NoticeImageSysHelper的实例");
    }


    /**
     * 获取影像系统对接通知实现者帮助类对象
     *
     * @return NoticeImageSysHelper
     */
    public static NoticeImageSysHelper getInstance() {
        ImageSysInfo imageSysInfo = null;
        // Any exception while reading the enabled system becomes the same localized business
        // error, and the original exception is not kept.
        try {
            //取的是状态为启用的影像系统
            imageSysInfo = SSCImageUtils.getEnableImageSysInfo();
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("无启用的影像系统配置，请联系系统管理员。", "NoticeImageSysFactory_0", "bos-image-formplugin"));
        }
        return getInstance(imageSysInfo);
    }

    /**
     * 获取影像系统对接通知实现者帮助类对象
     *
     * @param imageSysInfo 指定影像系统对象
     * @return NoticeImageSysHelper
     */
    public static NoticeImageSysHelper getImplInstance(ImageSysInfo imageSysInfo) {
        return getInstance(imageSysInfo);
    }

    /**
     * 获取影像系统对接通知实现者帮助类对象
     *
     * @return NoticeImageSysHelper
     */
    private static NoticeImageSysHelper getInstance(ImageSysInfo imageSysInfo) {
        // An externalerpNumber equal to the EAS value wins over number. For example, a system
        // numbered X with that external ERP gets the EAS helper, not X's helper.
        String number = imageSysInfo.getNumber();
        String externalerpNumber = imageSysInfo.getExternalerpNumber();
        NoticeImageSysHelper helperInstance = null;
        // 特殊处理EAS影像系统
        if (ImageSysEnum.EAS.getValue().equals(externalerpNumber)) {
            helperInstance = instanceMap.get(ImageSysEnum.EAS.getValue());
        } else {
            helperInstance = instanceMap.get(number);
        }

        if (helperInstance == null) {
            logger.info("从instanceMap中未找到对应的实例，使用旧方法寻找");
            // The fallback builds a new helper on each call and does not store it, so repeated
            // misses keep creating new instances.
            helperInstance = getInstance(number, externalerpNumber);
        }

        if (helperInstance == null) {
            logger.error("无该影像系统:" + number);
            throw new KDBizException(
                    String.format(ResManager.loadKDString("无该影像系统的处理类：%1$s。", "NoticeImageSysFactory_2",
                            "bos-image-formplugin"), number));
        }
        return helperInstance;
    }
    /**
     * 获取影像系统对接通知实现者帮助类对象
     */
    private static NoticeImageSysHelper getInstance(String number, String externalerpNumber) {
        // Checks run in this order: the EAS test on externalerpNumber, then number against each
        // enum value, then HISENSE. Any other number throws a business error that names it.
        NoticeImageSysHelper helperInstance = null;
            // 特殊处理EAS影像系统
            if (ImageSysEnum.EAS.getValue().equals(externalerpNumber)) {
                helperInstance = new NoticeImageSysHelper_EAS();
            }
            //DKWS影像
            else if (ImageSysEnum.DKWS.getValue().equals(number)) {
                helperInstance = new NoticeImageSysHelper_DKWS();
            }
            //GXHC影像
            else if (ImageSysEnum.GXHC.getValue().equals(number)) {
                helperInstance = new NoticeImageSysHelper_GXHC();
            }
            //FPY影像
            else if (ImageSysEnum.FPY.getValue().equals(number)) {
                helperInstance = new NoticeImageSysHelper_FPY();
            }
            // FPY_IMC影像
            else if (ImageSysEnum.FPY_IMC.getValue().equals(number)) {
                helperInstance = new NoticeImageSysHelper_IMC();
            }
            //NGXHC影像
            else if (ImageSysEnum.NGXHC.getValue().equals(number)) {
                helperInstance = new NoticeImageSysHelper_NGXHC();
            }
            // 海信影像
            else if (HISENSE.equals(number)) {
                try {
                    // The class is loaded by a fixed name. Any failure, including a cast failure
                    // if the class is not a helper, is logged and rethrown as a localized business
                    // error carrying the message.
                    helperInstance = (NoticeImageSysHelper) Class.forName("com.hisense.bos.integration.siitplugin.CreateSiitBillApiService").newInstance();
                } catch (Exception e) {
                    logger.error("获取实例报错：" + e.getMessage(), e);
                    throw new KDBizException(String.format(ResManager.loadKDString("获取实例报错：%1$s", "NoticeImageSysFactory_1",
                            "bos-image-formplugin"), e.getMessage()));
                }

            }
            else {
                logger.error("无该影像系统:" + number);
                throw new KDBizException(
                        String.format(ResManager.loadKDString("无该影像系统的处理类：%1$s。", "NoticeImageSysFactory_2",
                                "bos-image-formplugin"), number));
            }
        return helperInstance;
    }
}
