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
            plugin.afterDoOperation(new kd.bos.form.events.AfterDoOperationEventArgs("donothing"));
        }
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(
                "bas_imageconfig", "number, enable", new kd.bos.orm.query.QFilter[0])) {
            System.out.println("影像系统 " + row.getString("number") + " enable=" + row.getString("enable"));
        }
        System.out.println("成功提示: " + list.getSuccessNotifications() + " 提示: " + list.getTips()
                + " 错误: " + list.getErrorNotifications());
    }

    /** 单据操作：按影像规则向导的参数保存两张示例单据、查看一张的影像、登记一张异构单据，再一起删除（J06–J09） */
    static void billOperations() {
        kd.bos.dataentity.entity.DynamicObject user = kd.bos.stub.StubData.save("bos_user", "number", "demo",
                "username", "demo", "name", "演示用户");
        kd.bos.context.RequestContext.get().setUserId(user.getPkValue().toString());
        kd.bos.dataentity.entity.DynamicObject org = kd.bos.stub.StubData.save("bos_org", "number", "DEMO", "name", "演示公司");
        kd.bos.dataentity.entity.DynamicObject form = kd.bos.stub.StubData.save("bos_formmeta", "number", "sample_bill", "name", "示例单据");
        kd.bos.stub.StubData.save("bos_imagestrategy", "number", "SAMPLE", "name", "示例单据策略", "level", 40,
                "imageprefix", "EX", "isgen", true, "israndom", true, "enable", "1", "billtype", java.util.List.of(form.getPkValue()));
        // 影像规则向导：保存时生成影像编码（多张单据异步），回写 imagenumber；异构规则另回写 imagestate
        kd.bos.mvc.form.FormView wizard = new kd.bos.mvc.form.FormView("bos_imageopservice", new kd.bos.mvc.FormDataModel());
        String[] values = {"operation", "1", "billno", "billno", "applier", "creator", "company", "org", "imagenumber", "imagenumber",
                "heterogeneid", "heterogeneid", "imagestatus", "imagestate", "isasyn", "2"};
        for (int i = 0; i < values.length; i += 2) {
            wizard.getModel().setValue(values[i], values[i + 1]);
        }
        kd.bos.imageplatform.plugin.pc.ImageOpServiceConfigPlugin rulePlugin = new kd.bos.imageplatform.plugin.pc.ImageOpServiceConfigPlugin();
        rulePlugin.setView(wizard);
        kd.bos.imageplatform.plugin.pc.HeterogeneImageOpServiceConfigPlugin heterogenePlugin =
                new kd.bos.imageplatform.plugin.pc.HeterogeneImageOpServiceConfigPlugin();
        heterogenePlugin.setView(wizard);
        kd.bos.dataentity.entity.DynamicObject[] bills = new kd.bos.dataentity.entity.DynamicObject[3];
        for (int i = 0; i < 3; i++) {
            bills[i] = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("sample_bill");
            bills[i].set("billno", "EX-00" + (i + 1));
            bills[i].set("creator", user);
            bills[i].set("org", org);
        }
        kd.bos.stub.StubOperation.execute("save", new kd.bos.form.operate.formop.ImageServiceOpAction(),
                rulePlugin.getParameter(), false, bills[0], bills[1]);
        // 异构系统先登记影像，保存带异构单据 id 的单据时绑定并回写
        System.out.println("异构影像登记: " + new kd.bos.imageplatform.service.ImageServiceImpl()
                .synHeteroGeneImageInfo("XH", "XH-EX-1", "XHEX0001", "2"));
        bills[2].set("heterogeneid", "XH-EX-1");
        kd.bos.stub.StubOperation.execute("save", new kd.bos.form.operate.formop.HeterogeneImageOpAction(),
                heterogenePlugin.getParameter(), false, bills[2]);
        for (kd.bos.dataentity.entity.DynamicObject bill : bills) {
            kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sample_bill");
            System.out.println("单据 " + row.getString("billno") + " 影像编码=" + row.getString("imagenumber")
                    + " 影像状态=" + row.getString("imagestate"));
        }
        // 第一张单据的影像已上传（示例直接改映射状态为 2）后查看
        kd.bos.dataentity.entity.DynamicObject map = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("task_billimagemap",
                "imagestate", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("billid", "=", bills[0].getPkValue().toString())});
        map.set("imagestate", "2");
        kd.bos.servicehelper.operation.SaveServiceHelper.update(map);
        kd.bos.mvc.bill.BillModel model = new kd.bos.mvc.bill.BillModel();
        model.setPKValue(bills[0].getPkValue());
        kd.bos.mvc.bill.BillView view = new kd.bos.mvc.bill.BillView("sample_bill", model);
        kd.bos.form.operate.formop.ImageReviewDs review = new kd.bos.form.operate.formop.ImageReviewDs();
        review.setView(view);
        kd.bos.entity.operate.result.OperationResult result = review.execute();
        System.out.println("查看影像: 成功=" + result.isSuccess() + " 提示=" + view.getTips() + " 打开表单="
                + (view.getShownForms().isEmpty() ? null : view.getShownForms().get(0).getFormId()) + " 地址="
                + kd.bos.cache.BosImageDistributeSessionCache.get("ImageReviewDsUrl" + kd.bos.context.RequestContext.get().getUserId()));
        wizard.getModel().setValue("operation", "3");
        kd.bos.stub.StubOperation.execute("delete", new kd.bos.form.operate.formop.ImageServiceOpAction(),
                rulePlugin.getParameter(), false, bills);
        System.out.println("删除单据后剩余影像映射: " + kd.bos.servicehelper.QueryServiceHelper.query("task_billimagemap", "imagenumber",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("billnumber", "like", "EX-%")}).size());
    }

    /** 跨租户影像：另一租户的源单影像已就绪，关联的本租户单据创建时取得该影像编码，源单状态变更到达本租户（J16） */
    static void multiTenant() {
        kd.bos.context.RequestContext outer = kd.bos.context.RequestContext.get();
        kd.bos.context.RequestContext.set(outer.copy());
        try {
            Object[] billIds = new Object[2];
            String[] tenants = {"exsource", "exlocal"};
            for (int i = 0; i < 2; i++) {
                kd.bos.stub.StubData.useTenant(tenants[i], "acct", 1L, "admin");
                kd.bos.stub.StubData.save("bos_org", "number", "root", "name", "root");
                Object console = kd.bos.stub.StubData.save("bas_sysparaconsole", "formid", "gbs_twotiererp_parameter").getPkValue();
                kd.bos.stub.StubData.save("bas_sysparameter", "paramid", console, "data", "{\"image_multi_tenant\":true}");
                billIds[i] = kd.bos.stub.StubData.save("sample_bill", "billno", tenants[i] + "-1").getPkValue();
            }
            kd.bos.stub.StubData.useTenant("exsource", "acct", 1L, "admin");
            kd.bos.stub.StubData.save("task_billimagemap", "billid", billIds[0], "billtype", "sample_bill",
                    "billnumber", "exsource-1", "imagenumber", "IMG-EXSOURCE-1", "imagestate", "2",
                    "scanclientip", "127.0.0.1", "scantime", new java.util.Date());
            kd.bos.service.ctbotp.service.CtTrackerTables.saveLink("exsource", "acct", "sample_bill", (Long) billIds[0],
                    "exlocal", "acct", "sample_bill", (Long) billIds[1]);
            java.util.function.Supplier<String> localState = () -> kd.bos.servicehelper.QueryServiceHelper.queryOne(
                    "task_billimagemap", "imagestate", new kd.bos.orm.query.QFilter[]{
                            new kd.bos.orm.query.QFilter("billid", "=", String.valueOf(billIds[1]))}).getString("imagestate");
            kd.bos.stub.StubData.useTenant("exlocal", "acct", 1L, "admin");
            kd.bos.image.pojo.ImageInfo info = new kd.bos.image.pojo.ImageInfo();
            info.setBillId(String.valueOf(billIds[1]));
            info.setBillNo("exlocal-1");
            info.setBilltype("sample_bill");
            info.setCreator("1");
            System.out.println("跨租户: 本租户单据取得影像编码 " + kd.bos.servicehelper.image.ImageServiceHelper.createImageInfo(info)
                    + "，状态 " + localState.get());
            kd.bos.stub.StubData.useTenant("exsource", "acct", 1L, "admin");
            new kd.bos.imageplatform.service.ImageServiceImpl().updateImageState(
                    "<ImageList><Image><imageNo>IMG-EXSOURCE-1</imageNo><state>4</state></Image></ImageList>");
            kd.bos.stub.StubData.useTenant("exlocal", "acct", 1L, "admin");
            System.out.println("跨租户: 源单重新上传后本租户单据状态 " + localState.get());
        } finally {
            kd.bos.context.RequestContext.set(outer);
        }
    }

    /** 外部影像系统：启动替身服务器，经配置列表启用 FPY，其余系统直接写启用行；各建一张影像，取扫描首页、查看、退扫、取消退扫、销毁（J19） */
    static void imageSystems() throws Exception {
        kd.bos.stubapp.imagesys.ImageSysServer server = kd.bos.stubapp.imagesys.ImageSysServer.start();
        server.addFpyClient("demo-client", "demo-secret");
        server.addEasUser("easdemo", "easpwd");
        server.addNgxhcClient("<client-code>", "<isv-code>");
        System.out.println("影像系统替身服务器: " + server.baseUrl());
        String userId = kd.bos.context.RequestContext.get().getUserId();
        kd.bos.dataentity.entity.DynamicObject erp = kd.bos.stub.StubData.save("bos_externalerp", "number", "EAS", "name", "EAS");
        String[] numbers = {"FPY", "DKWS", "DKWS_LINUX", "GXHC", "NGXHC", "EAS", "IMC"};
        java.util.Map<String, Object> ids = new java.util.HashMap<>();
        for (String number : numbers) {
            kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("bas_imageconfig",
                    "id,number,name,enable", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", number)});
            row = row != null ? row : kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bas_imageconfig");
            Object[] values = {"number", number, "name", number, "simplename", number, "imagesystermip", server.host(), "imageport", String.valueOf(server.port()),
                    "imageurl", server.baseUrl(), "clientid", "EAS".equals(number) ? "easdemo" : "demo-client",
                    "clientsecret", "EAS".equals(number) ? "easpwd" : "demo-secret", "externalerp", "EAS".equals(number) ? erp : null,
                    "imageplugin", "DKWS_LINUX".equals(number) ? kd.bos.imageplatform.helper.NoticeImageSysHelper_DKWS_LINUX.class.getName() : null};
            for (int i = 0; i < values.length; i += 2) {
                row.set((String) values[i], values[i + 1]);
            }
            row.set("enable", "IMC".equals(number) ? row.get("enable") : "B");
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{row});
            ids.put(number, row.getPkValue());
        }
        kd.bos.imageplatform.helper.NoticeImageSysFactory.registerHelperInstance("DKWS_LINUX",
                kd.bos.imageplatform.helper.NoticeImageSysHelper_DKWS_LINUX.class.getName());
        // FPY 不需要许可：在配置列表上启用，端口探测连到替身服务器
        kd.bos.mvc.list.ListView list = new kd.bos.mvc.list.ListView("bas_imageconfig");
        kd.bos.image.formplugin.ImageConfigListPlugin plugin = new kd.bos.image.formplugin.ImageConfigListPlugin();
        plugin.setView(list);
        plugin.initialize();
        list.select(ids.get("FPY"));
        plugin.afterDoOperation(new kd.bos.form.events.AfterDoOperationEventArgs("donothing"));
        System.out.println("配置列表启用 FPY: " + list.getSuccessNotifications() + list.getTips());
        java.util.function.Function<java.util.concurrent.Callable<Object>, Object> ask = call -> {
            try {
                return call.call();
            } catch (Exception e) {
                return "失败（" + e.getMessage() + "）";
            }
        };
        for (String number : numbers) {
            if (!"FPY".equals(number)) {
                // 其他系统的许可不可得：直接写启用行
                for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.BusinessDataServiceHelper.load("bas_imageconfig", "id,enable", null)) {
                    row.set("enable", row.getPkValue().equals(ids.get(number)) ? "A" : "B");
                    kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{row});
                }
                kd.bos.cache.BosImageDistributeSessionCache.remove(kd.bos.imageplatform.util.SSCImageUtils.IMGSYS_CACHE_KEY);
                kd.bos.cache.BosImageDistributeSessionCache.remove(kd.bos.imageplatform.util.SSCImageUtils.HAS_ENABLE_SYS);
            }
            kd.bos.imageplatform.helper.NoticeImageSysHelper helper = kd.bos.imageplatform.helper.NoticeImageSysFactory.getInstance();
            String no = "DEMO-" + number;
            kd.bos.image.pojo.ImageInfo info = new kd.bos.image.pojo.ImageInfo();
            info.setImageNo(no);
            info.setBillId("EX-" + number);
            info.setBilltype("sample_bill");
            info.setCreator(userId);
            info.setCreatorName("演示用户");
            info.setOrgId(String.valueOf(kd.bos.servicehelper.org.OrgUnitServiceHelper.getRootOrgId()));
            info.setOrgName("演示公司");
            info.setBilltypeName("示例单据");
            // 建影像：FPY、IMC 推送单据，国信合成启动流程，其余由影像系统端建单
            if ("FPY".equals(number) || "IMC".equals(number)) {
                helper.pushImageInfoBatch(java.util.Map.of(no, info));
            } else if (number.endsWith("GXHC")) {
                helper.startWorkFlow(new kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow(info));
            } else {
                server.store().push(no, java.util.Map.of("billid", info.getBillId()));
                kd.bos.stub.StubData.save("task_billimagemap", "imagenumber", no, "billid", info.getBillId());
            }
            kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo home = new kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo();
            home.setPersonId(userId);
            kd.bos.imageplatform.pojo.NoticeImageSysViewInfo view = new kd.bos.imageplatform.pojo.NoticeImageSysViewInfo();
            view.setBarCode(no);
            view.setViewPersonId(userId);
            kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo rescan = new kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo();
            rescan.setBarCode(no);
            rescan.setBillId(info.getBillId());
            rescan.setRescanMessage("票据不清晰");
            rescan.setRescanPerson(Long.parseLong(userId));
            kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo destroy = new kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo();
            destroy.setImageNo(no);
            destroy.setMessage("单据删除");
            destroy.setOpreatePerson(userId);
            destroy.setUseraccount(userId);
            System.out.println(number + "（" + helper.getClass().getSimpleName() + "）扫描首页=" + ask.apply(() -> helper.getScanHomeUrl(home))
                    + " 查看=" + ask.apply(() -> helper.viewPhoto(view)) + " 退扫=" + ask.apply(() -> helper.rescan(rescan))
                    + " 影像状态=" + server.store().find(no).getState()
                    + " 取消退扫=" + ask.apply(() -> helper.cancelRescan(new kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo(info.getBillId(), "已重扫", no)))
                    + " 销毁=" + ask.apply(() -> helper.destroyImage(destroy)) + " 影像系统中仍有该影像=" + (server.store().find(no) != null));
        }
    }

    /** 影像服务：沿用示例单据的策略（前缀 EX、随机码）经 ImageServiceHelper 建影像编码（创建队列推送到启用的 IMC），
     *  扫描端取影像信息、影像就绪，查看、退扫、取消退扫、删除（J10–J13） */
    static void imageService() {
        kd.bos.imageplatform.service.ImageServiceImpl service = new kd.bos.imageplatform.service.ImageServiceImpl();
        String userId = kd.bos.context.RequestContext.get().getUserId();
        kd.bos.image.pojo.ImageInfo info = new kd.bos.image.pojo.ImageInfo();
        info.setBillId(kd.bos.stub.StubData.save("sample_bill", "billno", "EX-SVC-1").getPkValue().toString());
        info.setBillNo("EX-SVC-1");
        info.setBilltype("sample_bill");
        info.setCreator(userId);
        info.setOrgId(String.valueOf(kd.bos.servicehelper.org.OrgUnitServiceHelper.getRootOrgId()));
        String no = kd.bos.servicehelper.image.ImageServiceHelper.createImageInfo(info);
        java.util.function.Supplier<String> state = () -> {
            kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne("task_billimagemap", "imagestate",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("imagenumber", "=", no)});
            kd.bos.stubapp.imagesys.ImageBillStore.ImageBill image = kd.bos.stubapp.imagesys.ImageBillStore.get().find(no);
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
