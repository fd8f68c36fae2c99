/*
 * Sends a rescan notice for an image. notice looks up the bill mapping for the image number, and
 * matchRule picks the enabled reminder rule that fits the bill type, the creator organization and
 * the message scenario. targetUsers then decides who is told, buildMessage fills the rule's title
 * and content templates, and sendMessage hands the result to the message center. Any step that
 * finds nothing logs and returns early, so no message is sent. All methods are static and share
 * only the logger.
 */
package kd.bos.imageplatform.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.imageplatform.util.BillImageFacade;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

import org.apache.commons.lang3.StringUtils;

public class ImageRescanNoticeHelper {
    private static final Log log = LogFactory.getLog(ImageRescanNoticeHelper.class);

    /**
     * Returns the chosen rule fully loaded, or null when the bill type is unknown or no rule fits.
     */
    private static DynamicObject matchRule(String billType, String orgId, String msgScenario) {

        DynamicObject billTypeInfo = QueryServiceHelper.queryOne("bos_formmeta", "id",
                new QFilter[]{new QFilter("number", "=", billType)});

        if (billTypeInfo == null) {
            log.info("未找到" + billType + "的单据信息，无法匹配到提醒规则");
            return null;
        }

        Long dataId = null;
        Integer matchedPriority = 0;
        String billTypeId = billTypeInfo.getString("id");
        // The left joins keep every enabled rule and fill the org and billType columns only when
        // that rule lists the given organization or bill type id.
        String querySql = "select a.fid,a.fnumber,a.fpriority,a.fmsgscenario,b.fbasedataid org ,c.fbasedataid billType from t_bas_rescanremind a "
                + "left join t_bas_rescanremind_org b on a.fid = b.fid and b.fbasedataid = ? "
                + "left join t_bas_rescanremind_bill c on a.fid = c.fid and c.fbasedataid = ? "
                + "where a.fenable = '1'";

        try (DataSet ds = DB.queryDataSet("bos.image.matchImageStrategy", DBRoute.of("sys"), querySql,
                new Object[]{Long.valueOf(orgId), billTypeId})
        ) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long orgBaseId = row.getLong("org");
                String billTypeBaseId = row.getString("billType");
                Integer priority = row.getInteger("fpriority");
                Long fid = row.getLong("fid");
                String messageScenario = row.getString("fmsgscenario");
                // This is a substring match: a stored scenario value that contains the requested
                // scenario text is accepted.
                if (!messageScenario.contains(msgScenario)) {
                    continue;
                }
                // 组织与单据类型同时匹配的规则直接采用
                if (orgBaseId != 0L && !StringUtils.isEmpty(billTypeBaseId)) {
                    dataId = fid;
                    break;
                } else if (checkRuleRight(orgBaseId, billTypeBaseId, priority)) {
                    // The strict comparison keeps the first rule seen at a given priority. For
                    // example, a bill-only rule at 20 replaces an earlier generic rule at 10, but
                    // not the other way round.
                    if (matchedPriority < priority) {
                        matchedPriority = priority;
                        dataId = fid;
                    }
                }
            }
        }

        if (dataId != null) {
            return BusinessDataServiceHelper.loadSingle(dataId, "bas_rescanremind");
        }

        return null;
    }


    /**
     * Accepts a partial match only at its fixed priority: 10 when neither org nor bill type
     * matched, 20 for bill type only and 30 for org only. A generic rule saved at 20, for example,
     * is rejected.
     */
    private static boolean checkRuleRight(Long orgBaseId, String billType, int priority) {
        if ((orgBaseId == 0 && StringUtils.isEmpty(billType) && priority == 10) ||
                (orgBaseId == 0 && !StringUtils.isEmpty(billType) && priority == 20) ||
                (orgBaseId != 0 && StringUtils.isEmpty(billType) && priority == 30)) {
            return true;
        }
        return false;
    }


    /**
     * rescanUser must be a numeric user id string, because buildMessage parses it with
     * Long.valueOf.
     */
    public static void notice(String imageNo, String reason, String msgScenario, String rescanUser) {
        DynamicObject[] billImageInfos = new BillImageFacade().getMapObjbyImageNo(imageNo);
        if (billImageInfos == null || billImageInfos.length == 0) {
            log.info("未找到" + imageNo + "的影像映射维护记录");
            return;
        }

        // Only the first mapping record is used when the image number maps to several bills.
        DynamicObject billImageInfo = billImageInfos[0];
        String imageNumber = billImageInfo.getString("imagenumber");
        String billNumber = billImageInfo.getString("billnumber");
        String billType = billImageInfo.getString("billtype");
        String orgId = billImageInfo.getString("creatororgid");
        log.info(imageNumber + "对应的单据编号是" + billNumber);
        DynamicObject noticeRule = matchRule(billType, orgId, msgScenario);

        if (noticeRule == null) {
            return;
        }

        List<Long> userIds = targetUsers(noticeRule.getString("messageobject"), billImageInfo);
        if (userIds.size() == 0) {
            log.info("未找到通知对象，通知处理结束");
            return;
        }
        String[] message = buildMessage(noticeRule.getString("messagetitle"), noticeRule.getString("messagetemplate"), billImageInfo, reason, rescanUser);
        DynamicObjectCollection messageChannels = noticeRule.getDynamicObjectCollection("messagechannel");
        // Each channel row's referenced base data number becomes one notify type, so two channels
        // produce their two numbers separated by a comma.
        List<String> channelNumberList = messageChannels.stream().map(channel -> channel.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList());
        String notifyType = String.join(",", channelNumberList);
        String messageTitle = message[0];
        String messageContent = message[1];
        sendMessage(messageTitle, messageContent, notifyType, userIds);
    }

    /**
     * Returns {title, content}, with {proposer}, {company}, {billtype}, {createtime}, {billno},
     * {user} and {reason} replaced in both templates.
     */
    private static String[] buildMessage(String titleTemplate, String contentTemplate, DynamicObject billImageInfo, String reason, String rescanUser) {
        List<Long> userIds = new ArrayList<>(2);
        userIds.add(Long.valueOf(rescanUser));
        Long creatorId = billImageInfo.getDynamicObject("creator").getLong("id");
        userIds.add(creatorId);

        // One query fetches both names. A user who is not found leaves that name as an empty
        // string, and when the rescan user is also the creator, both names come from the same row.
        DynamicObjectCollection userInfos = QueryServiceHelper.query("bos_user", "id,name", new QFilter[]{new QFilter("id", "in", userIds)});
        String rescanUserName = "";
        String proposerName = "";
        for (DynamicObject user : userInfos) {
            Long userId = user.getLong("id");
            if (String.valueOf(userId).equals(rescanUser)) {
                rescanUserName = user.getString("name");
            }

            if (userId.equals(creatorId)) {
                proposerName = user.getString("name");
            }
        }

        String billNo = billImageInfo.getString("billnumber");
        Date createTime = billImageInfo.getDate("createtime");
        // Only the year, month and day of the create time go into the message.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String createTimeStr = dateFormat.format(createTime);
        Long orgId = Long.valueOf(billImageInfo.getString("creatororgid"));
        DynamicObject orgInfo = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{new QFilter("id", "=", orgId)});
        String orgName = orgInfo.getString("name");
        String billType = billImageInfo.getString("billtype");
        DynamicObject billTypeInfo = QueryServiceHelper.queryOne("bos_formmeta", "name", new QFilter[]{new QFilter("number", "=", billType)});
        // A missing bill type name becomes empty text, so replace never receives null.
        String billTypeName = billTypeInfo.getString("name") == null ? "" : billTypeInfo.getString("name");
        String contentValue = contentTemplate.replace("{proposer}", proposerName).replace("{company}", orgName).replace("{billtype}", billTypeName).replace("{createtime}", createTimeStr).replace("{billno}", billNo).replace("{user}", rescanUserName).replace("{reason}", reason);
        String titleValue = titleTemplate.replace("{proposer}", proposerName).replace("{company}", orgName).replace("{billtype}", billTypeName).replace("{createtime}", createTimeStr).replace("{billno}", billNo).replace("{user}", rescanUserName).replace("{reason}", reason);
        return new String[]{titleValue, contentValue};
    }

    /**
     * messageObject is scanned for the characters "0" and "1": "0" adds the bill creator and "1"
     * adds the next scan user, so a value holding both notifies both.
     */
    private static List<Long> targetUsers(String messageObject, DynamicObject billImageInfo) {
        List<Long> userIdList = new ArrayList<>();

        if (messageObject.contains("0")) {
            userIdList.add(billImageInfo.getDynamicObject("creator").getLong("id"));
        }

        if (messageObject.contains("1")) {
            DynamicObject scanUser = billImageInfo.getDynamicObject("nextscanuserid");
            // Each early return keeps whatever was already collected, so the creator is still
            // notified when the scan user is missing, has id 1, or is the creator.
            if (scanUser == null) {
                log.info("扫描员为空");
                return userIdList;
            }

            Long scanUserId = scanUser.getLong("id");
            if (scanUserId.equals(1L)) {
                log.info("扫描员是administrator，不通知");
                return userIdList;
            }

            if (userIdList.contains(scanUserId)) {
                log.info("申请人与扫描员是同一个人");
                return userIdList;
            }

            userIdList.add(scanUserId);
        }

        return userIdList;
    }

    /**
     * Builds one message for all the user ids with the given channel list, stamped with the
     * current time and a localized notice tag, and logs the id that the message center returns.
     */
    private static void sendMessage(String title, String content, String notifyType, List<Long> userIds) {
        ILocaleString tag = new LocaleString();
        tag.setLocaleValue_zh_CN(ResManager.loadKDString("通知", "ImageExpireRemindTask_0", "bos-image-formplugin"));
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setMessageTitle(new LocaleString(title));
        messageInfo.setMessageContent(new LocaleString(content));
        messageInfo.setUserIds(userIds);
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setType("message");
        messageInfo.setMessageTag(tag);
        messageInfo.setNotifyType(notifyType);
        Long msgId = MessageCenterServiceHelper.sendMessage(messageInfo);
        log.info("消息写入工作流队列，msgId = " + msgId);
    }
}
