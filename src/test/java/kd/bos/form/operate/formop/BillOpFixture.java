// J06–J09 测试的公共准备：每个测试一个新租户（空库），写入用户、组织、示例单据的表单元数据、
// 按示例单据配置的影像编码策略（前缀 IMG 加随机码，级别 40）和启用的影像系统；清掉上个租户留下的影像系统缓存
package kd.bos.form.operate.formop;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.StubData;

final class BillOpFixture {
    /**
     * Used as the form number bound to the strategy, as the entity name for new bills, and in
     * stored().
     */
    static final String BILL = "sample_bill";
    /** 影像规则：保存，同步，回写影像编码 */
    static final String SAVE_RULE = rule("operation", "1", "isasyn", "1", "imagenumber", "imagenumber");

    /**
     * Static and set by tenant(), so newBill() must run after tenant() in the same test to get
     * rows of the current tenant.
     */
    private static DynamicObject user;
    private static DynamicObject org;

    private BillOpFixture() {
    }

    /** 新租户；enabledSystem 为启用（enable=A）的影像系统编码，null 为没有启用的 */
    static void tenant(String job, String enabledSystem, boolean supportMobile) {
        // The random suffix makes every call a new, empty tenant; the job text only labels it.
        StubData.useTenant(job + "-" + UUID.randomUUID(), "acc", 0, "admin");
        BosImageDistributeSessionCache.remove(SSCImageUtils.IMGSYS_CACHE_KEY);
        BosImageDistributeSessionCache.remove(SSCImageUtils.HAS_ENABLE_SYS);
        user = StubData.save("bos_user", "number", "u1", "username", "zhang", "name", "张三");
        // Code that reads the request's user id then sees this saved user's key.
        RequestContext.get().setUserId(user.getPkValue().toString());
        org = StubData.save("bos_org", "number", "O1", "name", "示例公司");
        DynamicObject form = StubData.save("bos_formmeta", "number", BILL, "name", "示例单据");
        // The strategy's enable is "1", while the image system uses "A" for enabled.
        StubData.save("bos_imagestrategy", "number", "S1", "name", "S1", "level", 40, "imageprefix", "IMG",
                "isgen", true, "israndom", true, "enable", "1", "billtype", List.of(form.getPkValue()));
        // With null, no image system row is written at all, and supportMobile has no effect.
        if (enabledSystem != null) {
            StubData.save("bas_imageconfig", "number", enabledSystem, "name", enabledSystem, "enable", "A",
                    "supportmobile", supportMobile);
        }
    }

    /** 界面上新建、尚未保存的示例单据 */
    static DynamicObject newBill(String billNo, String heterogeneId) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("billno", billNo);
        bill.set("creator", user);
        bill.set("org", org);
        bill.set("heterogeneid", heterogeneId);
        bill.set("createtime", new Date());
        return bill;
    }

    /** 影像规则参数 JSON（字段标识取示例单据的字段），keyValues 补充或覆盖 */
    static String rule(String... keyValues) {
        // Copied into a HashMap because the Map.of result cannot be changed.
        Map<String, String> params = new HashMap<>(Map.of("billno", "billno", "applier", "creator",
                "company", "org", "heterogeneid", "heterogeneid"));
        // Arguments are read as key, value pairs, and later pairs override earlier ones and the
        // defaults. For example, rule("operation", "1", "imagenumber", "") gives the four defaults
        // plus operation 1 and an empty imagenumber. An odd count throws on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return JSONObject.toJSONString(params);
    }

    /** 单据的影像映射行（imagenumber、imagestate），没有为 null */
    static DynamicObject mapping(DynamicObject bill) {
        // The bill key is compared in its string form; no row gives null, which the tests assert
        // after a delete, a rollback or a refused save.
        return QueryServiceHelper.queryOne("task_billimagemap", "imagenumber,imagestate",
                new QFilter[]{new QFilter("billid", "=", bill.getPkValue().toString())});
    }

    /** 库中单据的字段值；单据不在库中为 null */
    static String stored(DynamicObject bill, String field) {
        // No row gives null; a stored but unwritten field gives what the row holds, which the
        // tests expect to be "".
        DynamicObject row = QueryServiceHelper.queryOne(BILL, field,
                new QFilter[]{new QFilter("id", "=", bill.getPkValue())});
        return row == null ? null : row.getString(field);
    }
}
