// 示例：扮演平台，设置请求上下文后调用影像模块的入口，打印每一步的结果
package kd.bos.example;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.formop.HeterogeneImageOpAction;
import kd.bos.form.operate.formop.ImageReviewDs;
import kd.bos.form.operate.formop.ImageServiceOpAction;
import kd.bos.image.formplugin.ImageConfigListPlugin;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.util.ImageLicenseUtils;
import kd.bos.imageplatform.helper.NoticeImageSysFactory;
import kd.bos.imageplatform.helper.NoticeImageSysHelper;
import kd.bos.imageplatform.helper.NoticeImageSysHelper_DKWS_LINUX;
import kd.bos.imageplatform.plugin.pc.HeterogeneImageOpServiceConfigPlugin;
import kd.bos.imageplatform.plugin.pc.ImageOpServiceConfigPlugin;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.imageplatform.pojo.TimeIgnoretDate;
import kd.bos.imageplatform.service.ImageServiceImpl;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.service.CtTrackerTables;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.stub.StubData;
import kd.bos.stub.StubOperation;
import kd.bos.stubapp.imagesys.ImageBillStore;
import kd.bos.stubapp.imagesys.ImageSysServer;

public class ImageExample {

    public static void main(String[] args) throws Exception {
        licenceAndTime();
        configList();
        billOperations();
        multiTenant();
        imageSystems();
        imageService();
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
            DynamicObject config =
                    BusinessDataServiceHelper.newDynamicObject("bas_imageconfig");
            config.set("number", numbers[i]);
            config.set("name", numbers[i]);
            config.set("enable", "B");
            SaveServiceHelper.save(new DynamicObject[]{config});
            ids[i] = config.getPkValue();
        }
        ListView list = new ListView("bas_imageconfig");
        ImageConfigListPlugin plugin = new ImageConfigListPlugin();
        plugin.setView(list);
        plugin.initialize();
        for (Object id : ids) {
            list.select(id);
            plugin.afterDoOperation(new AfterDoOperationEventArgs("donothing"));
        }
        for (DynamicObject row : QueryServiceHelper.query(
                "bas_imageconfig", "number, enable", new QFilter[0])) {
            System.out.println("影像系统 " + row.getString("number") + " enable=" + row.getString("enable"));
        }
        System.out.println("成功提示: " + list.getSuccessNotifications() + " 提示: " + list.getTips()
                + " 错误: " + list.getErrorNotifications());
    }

    /** 单据操作：按影像规则向导的参数保存两张示例单据、查看一张的影像、登记一张异构单据，再一起删除（J06–J09） */
    static void billOperations() {
        DynamicObject user = StubData.save("bos_user", "number", "demo",
                "username", "demo", "name", "演示用户");
        RequestContext.get().setUserId(user.getPkValue().toString());
        DynamicObject org = StubData.save("bos_org", "number", "DEMO", "name", "演示公司");
        DynamicObject form = StubData.save("bos_formmeta", "number", "sample_bill", "name", "示例单据");
        StubData.save("bos_imagestrategy", "number", "SAMPLE", "name", "示例单据策略", "level", 40,
                "imageprefix", "EX", "isgen", true, "israndom", true, "enable", "1", "billtype", List.of(form.getPkValue()));
        // 影像规则向导：保存时生成影像编码（多张单据异步），回写 imagenumber；异构规则另回写 imagestate
        FormView wizard = new FormView("bos_imageopservice", new FormDataModel());
        String[] values = {"operation", "1", "billno", "billno", "applier", "creator", "company", "org", "imagenumber", "imagenumber",
                "heterogeneid", "heterogeneid", "imagestatus", "imagestate", "isasyn", "2"};
        for (int i = 0; i < values.length; i += 2) {
            wizard.getModel().setValue(values[i], values[i + 1]);
        }
        ImageOpServiceConfigPlugin rulePlugin = new ImageOpServiceConfigPlugin();
        rulePlugin.setView(wizard);
        HeterogeneImageOpServiceConfigPlugin heterogenePlugin =
                new HeterogeneImageOpServiceConfigPlugin();
        heterogenePlugin.setView(wizard);
        DynamicObject[] bills = new DynamicObject[3];
        for (int i = 0; i < 3; i++) {
            bills[i] = BusinessDataServiceHelper.newDynamicObject("sample_bill");
            bills[i].set("billno", "EX-00" + (i + 1));
            bills[i].set("creator", user);
            bills[i].set("org", org);
        }
        StubOperation.execute("save", new ImageServiceOpAction(),
                rulePlugin.getParameter(), false, bills[0], bills[1]);
        // 异构系统先登记影像，保存带异构单据 id 的单据时绑定并回写
        System.out.println("异构影像登记: " + new ImageServiceImpl()
                .synHeteroGeneImageInfo("XH", "XH-EX-1", "XHEX0001", "2"));
        bills[2].set("heterogeneid", "XH-EX-1");
        StubOperation.execute("save", new HeterogeneImageOpAction(),
                heterogenePlugin.getParameter(), false, bills[2]);
        for (DynamicObject bill : bills) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sample_bill");
            System.out.println("单据 " + row.getString("billno") + " 影像编码=" + row.getString("imagenumber")
                    + " 影像状态=" + row.getString("imagestate"));
        }
        // 第一张单据的影像已上传（示例直接改映射状态为 2）后查看
        DynamicObject map = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                "imagestate", new QFilter[]{new QFilter("billid", "=", bills[0].getPkValue().toString())});
        map.set("imagestate", "2");
        SaveServiceHelper.update(map);
        BillModel model = new BillModel();
        model.setPKValue(bills[0].getPkValue());
        BillView view = new BillView("sample_bill", model);
        ImageReviewDs review = new ImageReviewDs();
        review.setView(view);
        OperationResult result = review.execute();
        System.out.println("查看影像: 成功=" + result.isSuccess() + " 提示=" + view.getTips() + " 打开表单="
                + (view.getShownForms().isEmpty() ? null : view.getShownForms().get(0).getFormId()) + " 地址="
                + BosImageDistributeSessionCache.get("ImageReviewDsUrl" + RequestContext.get().getUserId()));
        wizard.getModel().setValue("operation", "3");
        StubOperation.execute("delete", new ImageServiceOpAction(),
                rulePlugin.getParameter(), false, bills);
        System.out.println("删除单据后剩余影像映射: " + QueryServiceHelper.query("task_billimagemap", "imagenumber",
                new QFilter[]{new QFilter("billnumber", "like", "EX-%")}).size());
    }

    /** 跨租户影像：另一租户的源单影像已就绪，关联的本租户单据创建时取得该影像编码，源单状态变更到达本租户（J16） */
    static void multiTenant() {
        RequestContext outer = RequestContext.get();
        RequestContext.set(outer.copy());
        try {
            Object[] billIds = new Object[2];
            String[] tenants = {"exsource", "exlocal"};
            for (int i = 0; i < 2; i++) {
                StubData.useTenant(tenants[i], "acct", 1L, "admin");
                StubData.save("bos_org", "number", "root", "name", "root");
                Object console = StubData.save("bas_sysparaconsole", "formid", "gbs_twotiererp_parameter").getPkValue();
                StubData.save("bas_sysparameter", "paramid", console, "data", "{\"image_multi_tenant\":true}");
                billIds[i] = StubData.save("sample_bill", "billno", tenants[i] + "-1").getPkValue();
            }
            StubData.useTenant("exsource", "acct", 1L, "admin");
            StubData.save("task_billimagemap", "billid", billIds[0], "billtype", "sample_bill",
                    "billnumber", "exsource-1", "imagenumber", "IMG-EXSOURCE-1", "imagestate", "2",
                    "scanclientip", "127.0.0.1", "scantime", new Date());
            CtTrackerTables.saveLink("exsource", "acct", "sample_bill", (Long) billIds[0],
                    "exlocal", "acct", "sample_bill", (Long) billIds[1]);
            Supplier<String> localState = () -> QueryServiceHelper.queryOne(
                    "task_billimagemap", "imagestate", new QFilter[]{
                            new QFilter("billid", "=", String.valueOf(billIds[1]))}).getString("imagestate");
            StubData.useTenant("exlocal", "acct", 1L, "admin");
            ImageInfo info = new ImageInfo();
            info.setBillId(String.valueOf(billIds[1]));
            info.setBillNo("exlocal-1");
            info.setBilltype("sample_bill");
            info.setCreator("1");
            System.out.println("跨租户: 本租户单据取得影像编码 " + ImageServiceHelper.createImageInfo(info)
                    + "，状态 " + localState.get());
            StubData.useTenant("exsource", "acct", 1L, "admin");
            new ImageServiceImpl().updateImageState(
                    "<ImageList><Image><imageNo>IMG-EXSOURCE-1</imageNo><state>4</state></Image></ImageList>");
            StubData.useTenant("exlocal", "acct", 1L, "admin");
            System.out.println("跨租户: 源单重新上传后本租户单据状态 " + localState.get());
        } finally {
            RequestContext.set(outer);
        }
    }

    /** 外部影像系统：启动替身服务器，经配置列表启用 FPY，其余系统直接写启用行；各建一张影像，取扫描首页、查看、退扫、取消退扫、销毁（J19） */
    static void imageSystems() throws Exception {
        ImageSysServer server = ImageSysServer.start();
        server.addFpyClient("demo-client", "demo-secret");
        server.addEasUser("easdemo", "easpwd");
        server.addNgxhcClient("<client-code>", "<isv-code>");
        System.out.println("影像系统替身服务器: " + server.baseUrl());
        String userId = RequestContext.get().getUserId();
        DynamicObject erp = StubData.save("bos_externalerp", "number", "EAS", "name", "EAS");
        String[] numbers = {"FPY", "DKWS", "DKWS_LINUX", "GXHC", "NGXHC", "EAS", "IMC"};
        Map<String, Object> ids = new HashMap<>();
        for (String number : numbers) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle("bas_imageconfig",
                    "id,number,name,enable", new QFilter[]{new QFilter("number", "=", number)});
            row = row != null ? row : BusinessDataServiceHelper.newDynamicObject("bas_imageconfig");
            Object[] values = {"number", number, "name", number, "simplename", number, "imagesystermip", server.host(), "imageport", String.valueOf(server.port()),
                    "imageurl", server.baseUrl(), "clientid", "EAS".equals(number) ? "easdemo" : "demo-client",
                    "clientsecret", "EAS".equals(number) ? "easpwd" : "demo-secret", "externalerp", "EAS".equals(number) ? erp : null,
                    "imageplugin", "DKWS_LINUX".equals(number) ? NoticeImageSysHelper_DKWS_LINUX.class.getName() : null};
            for (int i = 0; i < values.length; i += 2) {
                row.set((String) values[i], values[i + 1]);
            }
            row.set("enable", "IMC".equals(number) ? row.get("enable") : "B");
            SaveServiceHelper.save(new DynamicObject[]{row});
            ids.put(number, row.getPkValue());
        }
        NoticeImageSysFactory.registerHelperInstance("DKWS_LINUX",
                NoticeImageSysHelper_DKWS_LINUX.class.getName());
        // FPY 不需要许可：在配置列表上启用，端口探测连到替身服务器
        ListView list = new ListView("bas_imageconfig");
        ImageConfigListPlugin plugin = new ImageConfigListPlugin();
        plugin.setView(list);
        plugin.initialize();
        list.select(ids.get("FPY"));
        plugin.afterDoOperation(new AfterDoOperationEventArgs("donothing"));
        System.out.println("配置列表启用 FPY: " + list.getSuccessNotifications() + list.getTips());
        Function<Callable<Object>, Object> ask = call -> {
            try {
                return call.call();
            } catch (Exception e) {
                return "失败（" + e.getMessage() + "）";
            }
        };
        for (String number : numbers) {
            if (!"FPY".equals(number)) {
                // 其他系统的许可不可得：直接写启用行
                for (DynamicObject row : BusinessDataServiceHelper.load("bas_imageconfig", "id,enable", null)) {
                    row.set("enable", row.getPkValue().equals(ids.get(number)) ? "A" : "B");
                    SaveServiceHelper.save(new DynamicObject[]{row});
                }
                BosImageDistributeSessionCache.remove(SSCImageUtils.IMGSYS_CACHE_KEY);
                BosImageDistributeSessionCache.remove(SSCImageUtils.HAS_ENABLE_SYS);
            }
            NoticeImageSysHelper helper = NoticeImageSysFactory.getInstance();
            String no = "DEMO-" + number;
            ImageInfo info = new ImageInfo();
            info.setImageNo(no);
            info.setBillId("EX-" + number);
            info.setBilltype("sample_bill");
            info.setCreator(userId);
            info.setCreatorName("演示用户");
            info.setOrgId(String.valueOf(OrgUnitServiceHelper.getRootOrgId()));
            info.setOrgName("演示公司");
            info.setBilltypeName("示例单据");
            // 建影像：FPY、IMC 推送单据，国信合成启动流程，其余由影像系统端建单
            if ("FPY".equals(number) || "IMC".equals(number)) {
                helper.pushImageInfoBatch(Map.of(no, info));
            } else if (number.endsWith("GXHC")) {
                helper.startWorkFlow(new NoticeImageSysStartWorkFlow(info));
            } else {
                server.store().push(no, Map.of("billid", info.getBillId()));
                StubData.save("task_billimagemap", "imagenumber", no, "billid", info.getBillId());
            }
            NoticeImageSys2getScanHomeInfo home = new NoticeImageSys2getScanHomeInfo();
            home.setPersonId(userId);
            NoticeImageSysViewInfo view = new NoticeImageSysViewInfo();
            view.setBarCode(no);
            view.setViewPersonId(userId);
            NoticeImageSys2RescanInfo rescan = new NoticeImageSys2RescanInfo();
            rescan.setBarCode(no);
            rescan.setBillId(info.getBillId());
            rescan.setRescanMessage("票据不清晰");
            rescan.setRescanPerson(Long.parseLong(userId));
            NoticeImageSysDestroyInfo destroy = new NoticeImageSysDestroyInfo();
            destroy.setImageNo(no);
            destroy.setMessage("单据删除");
            destroy.setOpreatePerson(userId);
            destroy.setUseraccount(userId);
            System.out.println(number + "（" + helper.getClass().getSimpleName() + "）扫描首页=" + ask.apply(() -> helper.getScanHomeUrl(home))
                    + " 查看=" + ask.apply(() -> helper.viewPhoto(view)) + " 退扫=" + ask.apply(() -> helper.rescan(rescan))
                    + " 影像状态=" + server.store().find(no).getState()
                    + " 取消退扫=" + ask.apply(() -> helper.cancelRescan(new NoticeImageSysCancelRescanInfo(info.getBillId(), "已重扫", no)))
                    + " 销毁=" + ask.apply(() -> helper.destroyImage(destroy)) + " 影像系统中仍有该影像=" + (server.store().find(no) != null));
        }
    }

    /** 影像服务：沿用示例单据的策略（前缀 EX、随机码）经 ImageServiceHelper 建影像编码（创建队列推送到启用的 IMC），
     *  扫描端取影像信息、影像就绪，查看、退扫、取消退扫、删除（J10–J13） */
    static void imageService() {
        ImageServiceImpl service = new ImageServiceImpl();
        String userId = RequestContext.get().getUserId();
        ImageInfo info = new ImageInfo();
        info.setBillId(StubData.save("sample_bill", "billno", "EX-SVC-1").getPkValue().toString());
        info.setBillNo("EX-SVC-1");
        info.setBilltype("sample_bill");
        info.setCreator(userId);
        info.setOrgId(String.valueOf(OrgUnitServiceHelper.getRootOrgId()));
        String no = ImageServiceHelper.createImageInfo(info);
        Supplier<String> state = () -> {
            DynamicObject row = QueryServiceHelper.queryOne("task_billimagemap", "imagestate",
                    new QFilter[]{new QFilter("imagenumber", "=", no)});
            ImageBillStore.ImageBill image = ImageBillStore.get().find(no);
            return "（映射状态 " + (row == null ? "无" : row.getString("imagestate")) + "，影像系统 " + (image == null ? "无" : image.getState()) + "）";
        };
        System.out.println("影像服务: 创建影像编码 " + no + state.get());
        String xml = "<ImageList><Image><imageNo>" + no + "</imageNo><scanUserID>" + userId + "</scanUserID><pageCount>2</pageCount></Image></ImageList>";
        System.out.println("影像服务: 扫描端取影像信息 " + service.getImageInfo(xml));
        System.out.println("影像服务: 影像就绪 " + service.imageReady(xml) + state.get());
        System.out.println("影像服务: 查看 " + service.viewPhoto(no, userId, "演示用户"));
        System.out.println("影像服务: 退扫 " + service.imageRescan(no, "票据不清晰", userId, 1) + state.get());
        System.out.println("影像服务: 取消退扫 " + service.cancelRescan(no, "已重扫", userId) + state.get());
        System.out.println("影像服务: 删除 " + service.deleteImage(no, "演示用户", "delete") + state.get());
    }

    // 各部分的方法在此之上加入
}
