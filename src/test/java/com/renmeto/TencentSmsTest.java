/*
 * Runs TencentSms against a local HTTPS server from SmsServiceStub, started once for the class,
 * and checks both the SDK result objects and the JSON bodies that server recorded. Before each
 * test the shared message list is cleared and the singleton is given a fresh config. Each test
 * then sends one call and reads back what arrived, through only() or by index. The server object,
 * its message list and the TencentSms singleton are all shared across tests, so every test must
 * leave them usable for the next one.
 */
package com.renmeto;

import com.github.qcloudsms.SmsMultiSenderResult;
import com.github.qcloudsms.SmsSingleSenderResult;
import com.github.qcloudsms.SmsVoicePromptSenderResult;
import com.github.qcloudsms.SmsVoiceVerifyCodeSenderResult;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import smsstub.SmsServiceStub;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * 通过 TencentSms.singleton(config) 向本机的腾讯云短信替身发送。
 */
public class TencentSmsTest {
    /**
     * Must equal the appid the server was started with; the server answers any request whose
     * sdkappid differs with result 1014 and records nothing.
     */
    private static final int APPID = 1400000001;
    private static SmsServiceStub stub;
    private TencentSms sms;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = SmsServiceStub.start(APPID, "test-key");
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    /**
     * The appKey is a parameter so that the singleton test can sign with a key the server rejects.
     * The "verify" template's 1234, sign and region "852", and voicePlayTime 3 are the values
     * later asserted as tpl_id, sign, nationcode and playtimes.
     */
    private static SmsConfig config(String appKey) {
        Template template = new Template();
        template.setTemplateId(1234);
        template.setSmsSign("测试签名");
        template.setRegion("852");
        Map<String, Template> templates = new HashMap<>();
        templates.put("verify", template);
        SmsConfig config = new SmsConfig();
        config.setAppid(APPID);
        config.setAppKey(appKey);
        config.setVoicePlayTime(3);
        config.setConfigs(templates);
        return config;
    }

    @Before
    public void configure() {
        // The recorded list lives in the shared server object, so without clearing it, only() and
        // index lookups would see earlier tests' messages.
        stub.messages().clear();
        // Calling singleton with "test-key" before every test restores the valid key after
        // singletonMakesEveryReferenceSendWithNewestConfig has swapped in "other-key".
        sms = TencentSms.singleton(config("test-key"));
    }

    /**
     * Fails unless exactly one message arrived, so a send that fans out or repeats is caught.
     */
    private static JSONObject only() {
        assertEquals(1, stub.messages().size());
        return stub.messages().get(0);
    }

    @Test
    public void sendSingleSmsSignsTextAndDefaultsNationCode() {
        // A null nation code becomes "86", and the sign "A" is put in 【】 ahead of the text, with a
        // space: "【A】 hi".
        SmsSingleSenderResult result = sms.sendSingleSms("13800000000", "hi", "A", null);
        assertEquals(0, result.result);
        assertFalse(result.sid.isEmpty());
        JSONObject message = only();
        assertEquals("【A】 hi", message.getString("msg"));
        assertEquals("86", message.getJSONObject("tel").getString("nationcode"));
        assertEquals("13800000000", message.getJSONObject("tel").getString("mobile"));
    }

    @Test
    public void sendSingleSmsWithTemplateUsesNamedTemplate() {
        // Only the template name is given; tpl_id 1234, the sign and nationcode "852" come from
        // the "verify" entry, and the params array is passed through in order.
        SmsSingleSenderResult result = sms.sendSingleSmsWithTemplate("verify", "61234567", new String[] {"1234", "5"});
        assertEquals(0, result.result);
        JSONObject message = only();
        assertEquals(1234, message.getInt("tpl_id"));
        assertEquals("测试签名", message.getString("sign"));
        assertEquals("852", message.getJSONObject("tel").getString("nationcode"));
        assertEquals("[\"1234\",\"5\"]", message.getJSONArray("params").toString());
    }

    @Test
    public void multiSendReachesEveryNumber() {
        // The server stores one message per number, so two numbers give two entries; details and
        // messages keep the order of the input array.
        SmsMultiSenderResult result = sms.multiSend(new String[] {"13800000001", "13800000002"}, "hi", "A", "1");
        assertEquals(0, result.result);
        assertEquals("13800000002", result.details.get(1).mobile);
        assertEquals(2, stub.messages().size());
        assertEquals("【A】 hi", stub.messages().get(1).getString("msg"));
        assertEquals("1", stub.messages().get(1).getJSONObject("tel").getString("nationcode"));
    }

    @Test
    public void multiSendWithTemplateUsesNamedTemplate() {
        // Whatever the two "ignored" strings are for, the assertions below show that the
        // template's sign and its region "852" reach the request, not these strings.
        SmsMultiSenderResult result = sms.multiSendWithTemplate("verify", new String[] {"61234567", "61234568"},
            "ignored", "ignored", new String[] {"42"}, null);
        assertEquals("61234568", result.details.get(1).mobile);
        JSONObject message = stub.messages().get(1);
        assertEquals(1234, message.getInt("tpl_id"));
        assertEquals("测试签名", message.getString("sign"));
        assertEquals("852", message.getJSONObject("tel").getString("nationcode"));
        assertEquals("42", message.getJSONArray("params").getString(0));
    }

    @Test
    public void smsVoiceVerifyCodeSendReadsCode() {
        // With a null nation code the call goes to "86", and playtimes 3 comes from the config's
        // voicePlayTime, not from an argument.
        SmsVoiceVerifyCodeSenderResult result = sms.smsVoiceVerifyCodeSend("13800000000", "5678", null);
        assertEquals(0, result.result);
        assertFalse(result.callid.isEmpty());
        JSONObject message = only();
        assertEquals("5678", message.getString("msg"));
        assertEquals(3, message.getInt("playtimes"));
        assertEquals("86", message.getJSONObject("tel").getString("nationcode"));
    }

    @Test
    public void smsVoicePromptSendPlaysPrompt() {
        // The prompt text goes out as promptfile, and playtimes is again the configured 3.
        SmsVoicePromptSenderResult result = sms.smsVoicePromptSend("13800000000", "您的订单已发货", "86");
        assertEquals(0, result.result);
        assertFalse(result.callid.isEmpty());
        JSONObject message = only();
        assertEquals("您的订单已发货", message.getString("promptfile"));
        assertEquals(2, message.getInt("prompttype"));
        assertEquals(3, message.getInt("playtimes"));
    }

    @Test
    public void singletonMakesEveryReferenceSendWithNewestConfig() {
        // The same instance comes back, yet its sends are now signed with "other-key". The server
        // checks against "test-key", answers 1014, and records nothing. The result is non-null, so
        // a rejection arrives as a reply, not as the caught failure.
        assertSame(sms, TencentSms.singleton(config("other-key")));
        assertNotEquals(0, sms.sendSingleSms("13800000000", "hi", "A", null).result);
        assertEquals(0, stub.messages().size());
    }

    @Test(expected = NullPointerException.class)
    public void unknownTemplateThrows() {
        // The configs map holds only "verify", so an unknown name ends in a NullPointerException
        // rather than a returned result.
        sms.sendSingleSmsWithTemplate("missing", "13800000000", new String[0]);
    }

    @Test
    public void caughtFailureReturnsNull() throws Exception {
        // With the server stopped the connection fails, and sendSingleSms catches that and returns
        // null.
        stub.stop();
        try {
            assertNull(sms.sendSingleSms("13800000000", "hi", "A", null));
        } finally {
            // Restarts the server and reassigns the static field, so that later tests and stopStub
            // act on a live instance.
            stub = SmsServiceStub.start(APPID, "test-key");
        }
    }
}
