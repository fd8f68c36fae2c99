// J04：优先级为 100 的默认影像策略不能删除
package kd.bos.image;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.image.opplugin.ImageStrategyDeleteValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class J04ImageStrategyDeleteValidatorTest {

    @Test
    void theLevel100DefaultStrategyIsKept() {
        RequestContext.get().setTenantCode("j04-" + UUID.randomUUID());
        ExtendedDataEntity generic = strategy("DEFAULT", 100);
        ExtendedDataEntity org = strategy("ORG", 30);
        ImageStrategyDeleteValidator validator = new ImageStrategyDeleteValidator();
        validator.setDataEntities(new ExtendedDataEntity[]{generic, org});

        validator.validate();

        assertEquals(List.of("优先级为100的默认策略不能删除。\r\n"), validator.getErrorMessages(generic));
        assertEquals(List.of(), validator.getErrorMessages(org));
    }

    private static ExtendedDataEntity strategy(String number, int level) {
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("bos_imagestrategy");
        strategy.set("number", number);
        strategy.set("level", level);
        SaveServiceHelper.save(new DynamicObject[]{strategy});
        return new ExtendedDataEntity(strategy);
    }
}
