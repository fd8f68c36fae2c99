// 国信合成影像公共工具包 ResultMsg 的替身：影像中心应答的结果码（"0" 为成功）、成功内容与错误信息
package com.siit.image.wscommon.tools;

public class ResultMsg {
    private String result;
    private String success;
    private String errormsg;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getErrormsg() {
        return errormsg;
    }

    public void setErrormsg(String errormsg) {
        this.errormsg = errormsg;
    }
}
