// 平台操作业务规则参数设置向导插件基类的替身：平台取 checkParameter 通过后的 getParameter 作为规则参数
package kd.bos.metadata.entity.operation;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractOpBizRuleParameterEdit extends AbstractFormPlugin {

    public abstract String getParameter();

    public abstract boolean checkParameter();
}
