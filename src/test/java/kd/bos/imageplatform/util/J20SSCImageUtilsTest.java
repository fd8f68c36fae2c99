// J20：影像编码策略匹配（组织 30、单据 40、通用 40 以上、组织加单据最优先），启用的影像提醒规则，最近提醒记录
package kd.bos.imageplatform.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.imageplatform.service.ServiceFixture;
import kd.bos.stub.StubData;

/**
 * Exercises SSCImageUtils against rows saved through StubData: which image-number strategy each
 * organization gets for a bill type, how enabled remind rules come back as one row per
 * organization, and which latest remind records are found by image number. Each test starts from a
 * new ServiceFixture, which provides the sample bill type and one organization. It then adds its
 * own rows through the org and strategy helpers and compares the utility results with fixed
 * expected values.
 */
class J20SSCImageUtilsTest {

    @Test
    void strategyMatchingByOrgBillTypeAndLevel() {
        ServiceFixture f = new ServiceFixture();
        long o1 = org("O1"), o2 = org("O2"), o3 = org("O3");
        // A second bill type that only TOP lists, so the BILL strategy cannot match it.
        Object otherType = StubData.save("bos_formmeta", "number", "other_bill", "name", "其他").getPkValue();
        // Every strategy is enabled with isgen true; the level and the organization or bill-type
        // lists decide which one wins.
        strategy("ORG", 30, true, new Object[]{o1}, new Object[0]);
        strategy("ORG35", 35, false, new Object[]{o3}, new Object[0]);
        strategy("BILL", 40, false, new Object[0], new Object[]{f.billTypeId});
        strategy("GEN", 100, true, new Object[0], new Object[0]);
        strategy("TOP", 10, true, new Object[]{o2}, new Object[]{f.billTypeId, otherType});

        Map<Long, Map<String, Object>> sample = SSCImageUtils.matchImageStrategy(ServiceFixture.BILL_TYPE, List.of(o1, o2, o3));
        Map<Long, Map<String, Object>> other = SSCImageUtils.matchImageStrategy("other_bill", List.of(o1, o3));

        // o1 is tied only to ORG, and the result map holds exactly prefix, isGen and isRandom.
        assertEquals(Map.of("prefix", "ORG", "isGen", true, "isRandom", true), sample.get(o1));
        assertEquals("TOP", sample.get(o2).get("prefix"));
        // o3 is tied to ORG35 at level 35, yet the level-40 bill-type strategy wins, and isRandom
        // false comes from BILL.
        assertEquals(Map.of("prefix", "BILL", "isGen", true, "isRandom", false), sample.get(o3));
        assertEquals("ORG", other.get(o1).get("prefix"));
        // ORG35 again does not win for o3, and BILL and TOP do not cover this case, so o3 falls
        // back to GEN at level 100.
        assertEquals("GEN", other.get(o3).get("prefix"));
    }

    @Test
    void enabledRemindRulesGiveOneRowPerOrgAndRecordsByImageNumber() {
        ServiceFixture f = new ServiceFixture();
        long o1 = org("O1");
        Object sms = StubData.save("msg_channel", "number", "sms", "name", "短信").getPkValue();
        // R1 lists two organizations, so it should yield two rows, one per organization name.
        StubData.save("bas_imageremind", "number", "R1", "name", "R1", "enable", "1", "priority", 30, "expiredday", 3,
                "messageobject", "0", "msgchannel", new Object[]{sms}, "org", new Object[]{f.orgId, o1}, "billtype", new Object[]{f.billTypeId});
        // R2 is disabled and must not appear.
        StubData.save("bas_imageremind", "number", "R2", "name", "R2", "enable", "0", "org", new Object[]{o1});
        // IM2 is saved but not asked for, and IM3 is asked for but has no record.
        StubData.save("bas_imageremindrecord", "imagenumber", "IM1", "latestremind", new Date(2000L), "messageid", "2");
        StubData.save("bas_imageremindrecord", "imagenumber", "IM2", "latestremind", new Date(1000L), "messageid", "3");

        // Rows are flattened to text and sorted because their order is not part of the check.
        List<String> rules = SSCImageUtils.getEnableImageRemindRule().stream()
                .map(r -> r.getString("number") + "|" + r.getString("orgname") + "|" + r.getString("billtypenumber") + "|"
                        + r.getString("msgchannelnumber") + "|" + r.getString("expiredday"))
                .sorted().collect(Collectors.toList());
        Map<String, DynamicObject> records = SSCImageUtils.getLatestRemindTime(Set.of("IM1", "IM3"));

        assertEquals(List.of("R1|O1|sample_bill|sms|3", "R1|总部|sample_bill|sms|3"), rules);
        // Only image numbers that have a record become keys.
        assertEquals(Set.of("IM1"), records.keySet());
        assertEquals(new Date(2000L), records.get("IM1").getDate("latestremind"));
    }

    /**
     * Saves an organization whose number and name are the same and returns its Long primary key.
     */
    private static long org(String name) {
        return (Long) StubData.save("bos_org", "number", name, "name", name).getPkValue();
    }

    /**
     * Saves an enabled strategy whose number, name and image prefix all equal prefix, with isgen
     * always true.
     */
    private static void strategy(String prefix, int level, boolean random, Object[] orgs, Object[] bills) {
        StubData.save("bos_imagestrategy", "number", prefix, "name", prefix, "level", level, "imageprefix", prefix,
                "isgen", true, "israndom", random, "enable", "1", "org", orgs, "billtype", bills);
    }
}
