/*
 * 腾讯云短信服务的替身（stand-in），只供测试与本机试用：本机连不上 yun.tim.qq.com 与 cloud.tim.qq.com。
 * It answers the four calls that TencentSms makes through the SDK's unchanged senders, on 127.0.0.1:443
 * over HTTPS with the self-signed certificate in stubs/stub.p12. stubs/hosts maps both host names here.
 */
package smsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmsServiceStub {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final int appid;
    private final String appKey;
    private final HttpsServer server;
    // 每条被接受的消息：请求体，tel 换成一个号码，另加 path
    private final List<JSONObject> messages = new CopyOnWriteArrayList<>();

    private SmsServiceStub(int appid, String appKey) throws Exception {
        this.appid = appid;
        this.appKey = appKey;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/stub.p12")) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v5/", this::handle);
    }

    /**
     * Listens for requests signed with this appid and appKey until stop is called.
     */
    public static SmsServiceStub start(int appid, String appKey) throws Exception {
        SmsServiceStub stub = new SmsServiceStub(appid, appKey);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public List<JSONObject> messages() {
        return messages;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        // SDK 的 Content-Type 头拼错了，不看请求头，直接读 JSON
        JSONObject body = new JSONObject(new JSONTokener(exchange.getRequestBody()));
        Object tel = body.get("tel");
        JSONArray tels = tel instanceof JSONArray ? (JSONArray) tel : new JSONArray().put(tel);
        List<String> mobiles = new ArrayList<>();
        for (int i = 0; i < tels.length(); i++) {
            mobiles.add(tels.getJSONObject(i).getString("mobile"));
        }
        String sig = DigestUtils.sha256Hex("appkey=" + appKey + "&random=" + query.get("random") + "&time="
            + body.getLong("time") + "&mobile=" + String.join(",", mobiles));
        JSONObject reply = new JSONObject().put("ext", body.optString("ext"));
        // Only sdkappid and sig are checked. Any tpl_id, sign and params are accepted here, unlike
        // the Tencent Cloud service, which rejects templates and signatures that have not been
        // approved for the app.
        if (!String.valueOf(appid).equals(query.get("sdkappid")) || !sig.equals(body.optString("sig"))) {
            reply.put("result", 1014).put("errmsg", "sdkappid or sig does not match");
        } else {
            reply.put("result", 0).put("errmsg", "OK");
            JSONArray detail = new JSONArray();
            for (int i = 0; i < tels.length(); i++) {
                JSONObject message = new JSONObject(body.toString()).put("tel", tels.get(i)).put("path", path);
                messages.add(message);
                System.out.println("stand-in accepted " + message);
                String id = UUID.randomUUID().toString();
                if (path.contains("voice")) {
                    reply.put("callid", id);
                } else if (tel instanceof JSONArray) {
                    // fee is fixed at 1 here, whereas the service reports the number of billed
                    // segments, which is larger for long texts.
                    detail.put(new JSONObject(tels.get(i).toString()).put("result", 0).put("errmsg", "OK")
                        .put("sid", id).put("fee", 1));
                } else {
                    // Single sends also get fee 1 whatever the text length, unlike the service.
                    reply.put("sid", id).put("fee", 1);
                }
            }
            if (tel instanceof JSONArray) {
                reply.put("detail", detail);
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * 手动启动，供 README 的示例试用：java ... smsstub.SmsServiceStub APPID APPKEY
     */
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("stand-in listening on 127.0.0.1:443 for appid " + args[0]);
    }
}
