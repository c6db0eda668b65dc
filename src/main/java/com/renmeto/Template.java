/*
 * Describes one message template: its nation code, numeric template id and signature, read
 * directly as fields by TencentSms when it sends with parameters.
 */
package com.renmeto;

public class Template {
    /**
     * Defaults to "86", the same value TencentSms falls back to when no nation code is given.
     */
    String region = "86";
    int templateId;
    String smsSign =  "示例签名";

    public int getTemplateId() {
        return templateId;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    public void setSmsSign(String smsSign) {
        this.smsSign = smsSign;
    }

    public String getSmsSign() {
        return smsSign;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }
}
