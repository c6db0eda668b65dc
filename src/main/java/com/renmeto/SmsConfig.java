/*
 * Holds the Tencent SMS account credentials, the voice play time and the named templates that
 * TencentSms reads on each send; all fields are filled through setters, with no validation.
 */
package com.renmeto;

import java.util.Map;

public class SmsConfig {
    private int appid;
    private String appKey;
    /**
     * Starts at 2 and is passed unchanged to both voice senders on every voice call.
     */
    private int voicePlayTime=2;
    /**
     * Looked up by template name in the template-based send methods.
     */
    private Map<String,Template> configs;

    public Map<String, Template> getConfigs() {
        return configs;
    }

    public void setVoicePlayTime(int voicePlayTime) {
        this.voicePlayTime = voicePlayTime;
    }

    public int getVoicePlayTime() {
        return voicePlayTime;
    }

    public void setAppid(int appid) {
        this.appid = appid;
    }

    public int getAppid() {
        return appid;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setConfigs(Map<String, Template> configs) {
        this.configs = configs;
    }

    public String getAppKey() {
        return appKey;
    }
}
