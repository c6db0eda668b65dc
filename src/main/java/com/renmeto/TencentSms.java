/*
 * Sends text messages and voice calls through the qcloudsms library, using the credentials and
 * templates held in an SmsConfig. One shared instance is created lazily by the nested holder
 * class, and callers attach a configuration through singleton(SmsConfig) before sending. Each send
 * method builds a fresh sender by reflection from the appid and key, and issues one request. It
 * returns the library result, or null after printing the stack trace when building or sending
 * throws one of the caught exceptions.
 */
package com.renmeto;

import com.github.qcloudsms.SmsBase;
import com.github.qcloudsms.SmsMultiSender;
import com.github.qcloudsms.SmsMultiSenderResult;
import com.github.qcloudsms.SmsSingleSender;
import com.github.qcloudsms.SmsSingleSenderResult;
import com.github.qcloudsms.SmsVoicePromptSender;
import com.github.qcloudsms.SmsVoicePromptSenderResult;
import com.github.qcloudsms.SmsVoiceVerifyCodeSender;
import com.github.qcloudsms.SmsVoiceVerifyCodeSenderResult;
import com.github.qcloudsms.httpclient.HTTPException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

/**
 * 腾讯云短信发送。流程： 1. 创建 ssender / msender 2. 使用 ssender / msender 发送短信
 */
public class TencentSms {
    /**
     * Used whenever a caller passes a null nation code.
     */
    private static final String DEFAULT_NATION_CODE = "86";
    // 语音通知的 prompttype 固定为 2
    private static final int VOICE_PROMPT_TYPE = 2;
    /**
     * Shared by every caller of the singleton and read at send time, so it must be set before any
     * send method runs.
     */
    private SmsConfig config;

    /**
     * The JVM initialises this class only on first access, which gives lazy, thread-safe creation
     * of the single instance.
     */
    private static class Holder{
        private static TencentSms INSTANCE = new TencentSms();
    }

    private TencentSms() {
    }

    private void setConfig(SmsConfig config) {
        this.config = config;
    }

    @Deprecated
    public static TencentSms singleton() {
        return Holder.INSTANCE;
    }

    /**
     * Each call replaces the configuration of the one shared instance, so every earlier holder of
     * the reference sends with the newest config.
     */
    public static TencentSms singleton(SmsConfig smsConfig) {
        TencentSms tencentSms = Holder.INSTANCE;
        tencentSms.setConfig(smsConfig);
        return tencentSms;
    }

    // 通过反射以 appid 和 appKey 构造发送器
    private <T extends SmsBase> T senderBuilder(Class<T> clazz)
        throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // Requires the sender class to have a public constructor taking (int, String); the
        // reflection exceptions it can throw are caught by each send method.
        return clazz.getConstructor(int.class,String.class).newInstance(config.getAppid(), config.getAppKey());
    }

    public SmsSingleSenderResult sendSingleSmsWithTemplate(String templateName, String phoneNumber, String[] params) {
        try {
            SmsSingleSender ssender = senderBuilder(SmsSingleSender.class);
            // The template name must be a key in the config map.
            Template template = config.getConfigs().get(templateName);
            return ssender.sendWithParam(template.region, phoneNumber, template.templateId, params, template.smsSign,
                "", "");
        } catch (IOException | HTTPException | InstantiationException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            // Failures are not rethrown; the caller sees only a null result.
            e.printStackTrace();
            return null;
        }
    }

    public SmsSingleSenderResult sendSingleSms(String phoneNumber, String text, String signature, String nationCode) {
        try {
            SmsSingleSender ssender = senderBuilder(SmsSingleSender.class);
            // Example: signature "Shop", text "code 1234" and a null nationCode send "【Shop】 code
            // 1234" to "86".
            return ssender.send(0, Optional.ofNullable(nationCode).orElse(DEFAULT_NATION_CODE), phoneNumber,
                    String.format("【%s】 %s", signature, text), "", "");
        } catch (IOException | HTTPException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException | InstantiationException e) {
            e.printStackTrace();
            return null;
        }
    }

    public SmsMultiSenderResult multiSend(String[] phoneNumbers, String text, String signature, String nationCode) {
        // Runs only when the JVM has assertions enabled; otherwise an empty array reaches the
        // library.
        assert phoneNumbers.length != 0 : "非法的输入";
        SmsMultiSenderResult result = null;
        try {
            SmsMultiSender msender = senderBuilder(SmsMultiSender.class);
            // The signature is added to the text here in the same "【sig】 text" form as the single
            // send.
            result = msender.send(0, Optional.ofNullable(nationCode).orElse(DEFAULT_NATION_CODE), phoneNumbers,
                String.format("【%s】 %s", signature, text), "", "");
        } catch (HTTPException | IOException | InstantiationException | InvocationTargetException
                | NoSuchMethodException | IllegalAccessException e) {
            e.printStackTrace();
        }
        // Stays null if the sender could not be built or the send threw.
        return result;
    }

    public SmsMultiSenderResult multiSendWithTemplate(String templateName, String[] phoneNumbers, String text,
        String signature, String[] params, String nationCode) {
        try {
            SmsMultiSender msender = senderBuilder(SmsMultiSender.class);
            Template template = config.getConfigs().get(templateName);
            // Region, template id and signature all come from the template, not from the caller's
            // arguments.
            return msender.sendWithParam(template.region, phoneNumbers, template.templateId, params, template.smsSign,
                "", "");
        } catch (HTTPException | IOException | InstantiationException | InvocationTargetException
                | NoSuchMethodException | IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 直接拨打语音验证码
     */
    public SmsVoiceVerifyCodeSenderResult smsVoiceVerifyCodeSend(String phoneNumber, String text, String nationCode) {
        // Checked only when assertions are enabled.
        assert phoneNumber != null : "非法的输入";
        SmsVoiceVerifyCodeSenderResult result = null;
        try {
            SmsVoiceVerifyCodeSender vsender = senderBuilder(SmsVoiceVerifyCodeSender.class);
            // The play time comes from the shared config.
            result = vsender.send(Optional.ofNullable(nationCode).orElse(DEFAULT_NATION_CODE), phoneNumber, text,
                config.getVoicePlayTime(), "");
        } catch (HTTPException | IOException | InstantiationException | InvocationTargetException
                | NoSuchMethodException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 下发语音通知
     */
    public SmsVoicePromptSenderResult smsVoicePromptSend(String phoneNumber, String text, String nationCode) {
        assert phoneNumber != null : "非法的输入";
        SmsVoicePromptSenderResult result = null;
        try {
            SmsVoicePromptSender vsender = senderBuilder(SmsVoicePromptSender.class);
            // The prompt type is always 2, and the play time comes from the config, just as for
            // verify-code calls.
            result = vsender.send(Optional.ofNullable(nationCode).orElse(DEFAULT_NATION_CODE), phoneNumber,
                VOICE_PROMPT_TYPE, config.getVoicePlayTime(), text, "");
        } catch (HTTPException | IOException | InstantiationException | InvocationTargetException
                | NoSuchMethodException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }
}
