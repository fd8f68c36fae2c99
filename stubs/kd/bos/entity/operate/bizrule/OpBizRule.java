// 平台操作业务规则的替身：规则参数为 JSON 字符串
package kd.bos.entity.operate.bizrule;

public class OpBizRule {

    private String parameter;

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
