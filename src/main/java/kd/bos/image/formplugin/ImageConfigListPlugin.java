/*
 * Drives the image system configuration list so that at most one system is marked enabled. After
 * the enable operation, enableImageSystem checks the selection, the license and, for some systems,
 * whether the server port answers. It then marks every row disabled and the chosen one enabled
 * with a fresh modify time. Enabling or disabling then drops the two cached session entries for
 * the enabled system. confirmCallBack makes the same switch when a Yes/No box with callback id
 * callBackId is answered Yes.
 */
package kd.bos.image.formplugin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.image.util.ImageLicenseUtils;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 影像系统参数设置列表插件处理类
 */

public class ImageConfigListPlugin extends AbstractListPlugin implements ClickListener, IConfirmCallBack {

    /**
     * 影像配置表
     */
    private static final String TABLE_BAS_IMAGECONFIG = "bas_imageconfig";
    /**
     * 影像系统使用状态
     */
    private static final String DYNAMIC_PROPERTY_ENABLE = "enable";
    /**
     * 发票云影像系统代码
     */
    private static final String SYS_NUMBER = "FPY";
    
    /**
     * 连接影像系统超时时间
     */
    private static final int TIME_OUT = 3000;
    
    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(ImageConfigListPlugin.class);

    /**
     * 启用前需要检测服务器连通性的影像系统
     */
    private static final Set<String> DEFAULT_IMG_SYS = new HashSet<>(4);

    /**
     * 不需要特殊license启用就的影像系统
     */
    private static final Set<String> NO_NEED_LICENSE_IMG_SYS = new HashSet<>(2);

    static {
        // Systems in this set are probed by printTest before they can be enabled; all others pass
        // that check at once.
        DEFAULT_IMG_SYS.add("FPY");
        DEFAULT_IMG_SYS.add("DKWS");
        DEFAULT_IMG_SYS.add("GXHC");
        DEFAULT_IMG_SYS.add("NGXHC");
        DEFAULT_IMG_SYS.add("DKWS_LINUX");

        // Systems in this set are enabled without the license check in enableImageSystem.
        NO_NEED_LICENSE_IMG_SYS.add("FPY");
        NO_NEED_LICENSE_IMG_SYS.add("IMC");
    }

    @Override
    public void initialize() {
        BillList list = this.getControl("billlistap");
        // Enabling stamps modifytime, so the newest enabled system sorts to the top of the list.
        list.setOrderBy("modifytime desc");

        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        //启用影像系统，只能选择一个影像系统启用。
        if ("donothing".equals(operateKey)) {
            // Enabling is done here for the donothing operation. The cache entries are removed
            // after both enabling and disabling, so a later read of those keys does not find the
            // old enabled system.
            enableImageSystem();
            BosImageDistributeSessionCache.remove(SSCImageUtils.IMGSYS_CACHE_KEY);
            BosImageDistributeSessionCache.remove(SSCImageUtils.HAS_ENABLE_SYS);
        } else if ("disable".equals(operateKey)) {
            BosImageDistributeSessionCache.remove(SSCImageUtils.IMGSYS_CACHE_KEY);
            BosImageDistributeSessionCache.remove(SSCImageUtils.HAS_ENABLE_SYS);
        }
    }

    /**
     * 影像系统设置启用
     */
    private void enableImageSystem() {
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        ORM orm = ORM.create();
        //只有一个影像系统时默认启用
        DynamicObjectCollection imageSystems = orm.getByFilter(TABLE_BAS_IMAGECONFIG, null);
        // When there is exactly one configuration row, it is marked enabled at once, before and
        // regardless of the selection checks below, and on this path it gets no license or server
        // check.
        if (imageSystems.size() == 1) {
            for (DynamicObject imageSysInfo : imageSystems) {
                imageSysInfo.set(DYNAMIC_PROPERTY_ENABLE, "A");

            }
            orm.update(imageSystems);
            this.getView().updateView();
        }
        // Exactly one selected row is required; zero or several rows only show a tip and change
        // nothing else.
        if (selectedRows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一项", "ImageConfigListPlugin_0",
                    "bos-image-formplugin", new Object[0]));
        } else if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "ImageConfigListPlugin_1",
                    "bos-image-formplugin", new Object[0]));
        } else if (selectedRows.size() == 1) {
            //获取影像系统信息
            ListSelectedRow selectedRow = selectedRows.get(0);
            long id = (long) selectedRow.getPrimaryKeyValue();
            // The id is the selected row's primary key cast to long, and a row that cannot be
            // found is reported by that id.
            DynamicObject imageSysInfo = getImageSysInfoById(id);
            if (imageSysInfo == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("获取影像系统信息失败，影像系统：%1$s。",
                        "ImageConfigListPlugin_2", "bos-image-formplugin", new Object[0]), id));
                return;
            }
            String imgSysNumber = imageSysInfo.getString("number");

            // A null license result counts as licensed. Without a license, the form named by the
            // result opens, or an error shows when it names none, and enabling stops.
            if (!NO_NEED_LICENSE_IMG_SYS.contains(imgSysNumber)) {
                LicenseCheckResult result = ImageLicenseUtils.getLicenseCheckResult4New();
                if (result != null) {
                    boolean hasLic = result.getHasLicense();
                    if (!hasLic) {
                        String licParameter = result.getCancelFormShowParameter();
                        if (licParameter != null) {
                            this.getView().showForm(FormShowParameter.fromJsonString(licParameter));
                        } else {
                            this.getView().showErrorNotification(ResManager.loadKDString("没有购买影像服务的许可，请联系管理员处理。",
                                    "ImageConfigListPlugin_5", "bos-image-formplugin", new Object[0]));
                        }
                        return;
                    }
                }

            }

            // The code treats A as enabled and writes B to disable, so an already enabled row is
            // left untouched.
            String enableValue = (String) imageSysInfo.get(DYNAMIC_PROPERTY_ENABLE);
            if ("A".equals(enableValue)) {
                this.getView().showTipNotification(ResManager.loadKDString("该影像系统已启用", "ImageConfigListPlugin_3",
                        "bos-image-formplugin", new Object[0]));
            } else {

                // A failed probe stops here before any row changes, so the current enabled system
                // stays enabled.
                if(!printTest(imageSysInfo)){
                    this.getView().showTipNotification(ResManager.loadKDString("影像服务器无法访问，启用失败。", "ImageConfigListPlugin_6",
                            "bos-image-formplugin", new Object[0]));
                    return;
                }

                //先将所有的影像系统设为不启用
                this.setAllDisable();
                // Disabling all rows first and then enabling one is what keeps a single enabled
                // row; the two steps are separate updates.
                this.setSelectedEnable(id);
                this.getView().showSuccessNotification(ResManager.loadKDString("该影像系统启用成功", "ImageConfigListPlugin_4", "bos-image-formplugin", new Object[0]));
                this.getView().updateView();
            }
        }

    }

    /**
     * 启用影像系统确认事件
     * @param e 事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        long selectRowId = (long) selectedRows.get(0).getPrimaryKeyValue();
        if (e.getCallBackId().equals("callBackId")) {
            int result = e.getResult().getValue();
            // Only a Yes answer to the callBackId box switches the enabled system; any other
            // answer or id does nothing.
            if (result == MessageBoxResult.Yes.getValue()) {
                this.setAllDisable();
                this.setSelectedEnable(selectRowId);
                this.getView().updateView();
            }
        }
    }

    /**
     * 通过ID获取影像系统信息
     * @param id 影像系统ID
     * @return 影像系统信息，未找到时为null
     */
    private DynamicObject getImageSysInfoById(long id) {
        DynamicObject imageSysInfo = null;
        QFilter qFilter = new QFilter("id", "=", id);
        QFilter[] qFilters = {qFilter};
        // Only the number, enable flag, address and port are read, which is all enableImageSystem
        // and printTest use.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(TABLE_BAS_IMAGECONFIG, "number,"+ DYNAMIC_PROPERTY_ENABLE +", imagesystermip, imageport", qFilters);
        if (dynamicObjects.size() > 0) {
            imageSysInfo = dynamicObjects.get(0);
        }
        return imageSysInfo;
    }

    /**
     * 设置所有影像系统为不启用
     */
    private void setAllDisable() {
        ORM orm = ORM.create();
        // A null filter loads every configuration row, and all rows are written back in one
        // update.
        DynamicObjectCollection imageSystems = orm.getByFilter(TABLE_BAS_IMAGECONFIG, null);
        for (DynamicObject imageSysInfo : imageSystems) {
            imageSysInfo.set(DYNAMIC_PROPERTY_ENABLE, "B");

        }
        orm.update(imageSystems);
    }

    /**
     * 设置所选的影像系统为启用
     */
    private void setSelectedEnable(long id) {
        ORM orm = ORM.create();
        DynamicObject imageSysInfo = orm.getById(TABLE_BAS_IMAGECONFIG, id);
        // The fresh modify time makes this row sort first in the list ordered in initialize.
        Timestamp modifyTime = new Timestamp(System.currentTimeMillis());
        imageSysInfo.set(DYNAMIC_PROPERTY_ENABLE, "A");
        imageSysInfo.set("modifytime", modifyTime);
        orm.update(imageSysInfo);
    }

    /**
     * Returns true without any network call for systems outside DEFAULT_IMG_SYS. For listed
     * systems, an empty address or port fails, and so does any exception during connect, such as a
     * port that is not a number or no answer within TIME_OUT milliseconds. For example, port "abc"
     * fails at parseInt, while a reachable host whose port accepts within 3000 ms passes.
     */
    private boolean printTest(DynamicObject imageconfig){
        String number = imageconfig.getString("number");
        if(!DEFAULT_IMG_SYS.contains(number)){
            return true;
        }

        String imagesystermip = imageconfig.getString("imagesystermip");
        String imageport = imageconfig.getString("imageport");

        if(StringUtils.isEmpty(imagesystermip) || StringUtils.isEmpty(imageport)){
            return false;
        }

        // The socket comes from the default SSL factory and only connect is called, so success
        // means the port accepted a connection. The socket is always closed in finally, and close
        // errors are only logged.
        Socket socket = null;
        try {
            SocketFactory sf = SSLSocketFactory.getDefault();
            socket = sf.createSocket();
            socket.connect(new InetSocketAddress(imagesystermip, Integer.parseInt(imageport)),TIME_OUT);
        } catch (Exception e) {
            log.warn("连接影像系统失败："+ e);
            return false;
        }finally {
            try {
                if(socket != null){
                    socket.close();
                }
            } catch (IOException e) {
                log.error("关闭socket出错："+ e.getMessage(), e);
            }

        }

        return true;
    }
}
