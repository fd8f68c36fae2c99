// 影像服务测试的准备：每个测试一个新租户（当前用户、根组织、单据类型 sample_bill），启用 IMC，按需写影像映射与系统参数
package kd.bos.imageplatform.service;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.TenantDB;
import kd.bos.dlock.DLock;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StubData;
import kd.bos.stubapp.imagesys.ImageBillStore;

/**
 * Prepares each service test in a tenant of its own, named from a random tag. It creates the
 * current user, a root org and the sample_bill form meta, then enables IMC as the only image
 * system. Image numbers and bill ids are derived from the same tag, so tests in one process do not
 * collide in shared stores and call logs. Helpers seed map rows and system parameters, read tables
 * back as pipe-joined strings, make a table refuse writes, and run a call while another thread
 * holds a distributed lock.
 */
public class ServiceFixture {
    public static final String BILL_TYPE = "sample_bill";
    /**
     * This is the id of the bos_user saved in the constructor, which then becomes the context
     * user.
     */
    public final long userId;
    public final long orgId;
    /**
     * This is the primary key of the sample_bill form meta row, used wherever a strategy must name
     * the bill type.
     */
    public final Object billTypeId;
    /** 本租户影像编码的前缀（影像系统替身的库是进程共享的） */
    public final String tag = UUID.randomUUID().toString().substring(0, 8);
    /** 本租户单据 id 的基数（替身应用的调用记录是进程共享的） */
    public final long bill = Long.parseLong(tag, 16) * 100;

    /**
     * The tag is eight hex digits, so bill is at most 0xFFFFFFFF * 100 and fits in a long. For
     * example, tag 0000000a gives bill 1000, which leaves room for ids such as bill + 1.
     */
    public ServiceFixture() {
        // The user is saved under user id 0 and name admin, and the context then switches to that
        // new user.
        StubData.useTenant("svc-" + tag, "acct-" + tag, 0, "admin");
        userId = (Long) StubData.save("bos_user", "number", "u" + tag, "username", "zhang", "name", "张三",
                "phone", "139" + tag, "email", "z@x.cn").getPkValue();
        StubData.useTenant("svc-" + tag, "acct-" + tag, userId, "张三");
        orgId = (Long) StubData.save("bos_org", "number", "root", "name", "总部").getPkValue();
        billTypeId = StubData.save("bos_formmeta", "number", BILL_TYPE, "name", "示例单据").getPkValue();
        enable("IMC");
    }

    /** 只启用这一个影像系统（行的其余属性成对给出） */
    public void enable(String number, Object... nameValues) {
        // Every existing config row is set to B first, so the row saved below with A is the only
        // one enabled.
        DynamicObject[] rows = BusinessDataServiceHelper.load("bas_imageconfig", "enable", new QFilter[0]);
        for (DynamicObject row : rows) {
            row.set("enable", "B");
        }
        SaveServiceHelper.save(rows);
        // Pads the six fixed values to make room for the pairs and copies the pairs in behind
        // them. For example, three pairs give a 12-element array for StubData.save.
        Object[] values = Arrays.copyOf(new Object[]{"number", number, "name", number, "enable", "A"}, 6 + nameValues.length);
        System.arraycopy(nameValues, 0, values, 6, nameValues.length);
        StubData.save("bas_imageconfig", values);
        // The cached system list and enabled flag are cleared so that the next lookup sees the new
        // row.
        BosImageDistributeSessionCache.remove(SSCImageUtils.IMGSYS_CACHE_KEY);
        BosImageDistributeSessionCache.remove(SSCImageUtils.HAS_ENABLE_SYS);
    }

    /**
     * Tags a name with this fixture, so X1 becomes X1- followed by the tag.
     */
    public String no(String name) {
        return name + "-" + tag;
    }

    /** 一行影像映射；pushed 为真时影像系统替身里也有这张影像 */
    public DynamicObject map(long billId, String imageNo, String state, boolean pushed) {
        if (pushed) {
            ImageBillStore.get().push(imageNo, new java.util.HashMap<>());
        }
        // Rows are marked createbyxh true and carry the fixture's user and org.
        return StubData.save("task_billimagemap", "billid", String.valueOf(billId), "billnumber", "B" + billId, "billtype", BILL_TYPE,
                "imagenumber", imageNo, "imagestate", state, "creator", userId, "creatororgid", String.valueOf(orgId),
                "createtime", new Date(), "createbyxh", true);
    }

    /** 影像系统参数（应用 18XSXYEL8//U，根组织） */
    public void param(String json) {
        // Each call saves a new console row and parameter row, tied to the root org.
        Object console = StubData.save("bas_sysparaconsole", "formid", "bos_image_param", "appid", "18XSXYEL8//U").getPkValue();
        StubData.save("bas_sysparameter", "paramid", console, "orgid", orgId, "data", json);
    }

    /**
     * Queries every row of the entity and joins the named fields with a pipe. For example,
     * imagenumber,imagestate gives NEW-tag|2.
     */
    public List<String> rows(String entity, String fields) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, new QFilter[0])) {
            StringBuilder sb = new StringBuilder();
            for (String f : fields.split(",")) {
                sb.append(sb.length() == 0 ? "" : "|").append(row.getString(f.trim()));
            }
            out.add(sb.toString());
        }
        return out;
    }

    /** 本租户的这张表从此存不进新行，也改不了旧行（数据库写入失败） */
    public static void refuseWrites(String table) throws SQLException {
        // Opens a connection to the tenant database. The constraint requires fid < 0, so inserting
        // or updating a row whose fid is not negative fails.
        try (Connection c = TenantDB.open(); Statement st = c.createStatement()) {
            st.execute("alter table " + table + " add constraint refuse_writes check (fid < 0) nocheck");
        }
    }

    /** 另一个请求持有这把分布式锁的时候执行 call */
    public static <T> T whileLocked(String key, Supplier<T> call) throws InterruptedException {
        // The context is copied so that the holder thread takes the lock under the same tenant and
        // user.
        RequestContext ctx = RequestContext.get().copy();
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            RequestContext.set(ctx);
            try (DLock lock = DLock.create(key)) {
                lock.lock();
                held.countDown();
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        holder.start();
        // Waits until the lock is held, so call always runs while the lock is taken.
        held.await();
        try {
            return call.get();
        } finally {
            // Releasing done in finally and then joining lets the holder close the lock before the
            // result or exception is returned, even when call throws.
            done.countDown();
            holder.join();
        }
    }

    /**
     * Returns the user id of the current request context, which tests compare against recorded
     * scan user ids.
     */
    public static String ctxUser() {
        return RequestContext.get().getUserId();
    }
}
