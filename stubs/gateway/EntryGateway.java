/*
 * Stand-in for the unified entry (sign-in) gateway, which can't be had here. It is not the real
 * service: it serves the four paths that EntryTool posts to, on 127.0.0.1, checks each request's
 * signature with the library's own ParamSecurityUtil and answers from what the request carries and
 * the tokens it issued, so that the library's code runs end to end in the example and the tests.
 */
package gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import zaltatia.entry.lib.util.ParamSecurityUtil;

public class EntryGateway {

    private final HttpServer server;

    private final String key;

    /**
     * token -> the member it was issued for (memberId, phone); used only on the server's one thread
     */
    private final Map<String, JSONObject> issued = new HashMap<>();

    public EntryGateway(String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> send(exchange, 404, "not found"));
        server.createContext("/sendCode", exchange -> answer(exchange, body -> success(null)));
        server.createContext("/login", exchange -> answer(exchange, this::login));
        server.createContext("/register", exchange -> answer(exchange, this::login));
        server.createContext("/check", exchange -> answer(exchange, this::check));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, Function<JSONObject, JSONObject> handler) throws IOException {
        JSONObject body = JSON.parseObject(exchange.getRequestBody(), JSONObject.class);
        JSONObject answer = ParamSecurityUtil.verify(body, key) ? handler.apply(body) : failure("GATEWAY_SIGN", "签名校验失败");
        send(exchange, 200, answer.toJSONString());
    }

    private JSONObject login(JSONObject body) {
        String phone = body.getString("phone");
        JSONObject member = new JSONObject().fluentPut("memberId", "M" + phone).fluentPut("phone", phone);
        String token = UUID.randomUUID().toString();
        issued.put(token, member);
        String ip = body.getString("ip");
        return success(((JSONObject) member.clone()).fluentPut("token", token)
                .fluentPut("openid", body.getString("openid"))
                .fluentPut("deviceid", body.getString("deviceid"))
                .fluentPut("ip", ip == null ? null : Base64.getEncoder().encodeToString(ip.getBytes(StandardCharsets.UTF_8))));
    }

    private JSONObject check(JSONObject body) {
        JSONObject member = issued.get(body.getString("token"));
        if (member == null) {
            return failure("GATEWAY_TOKEN", "登录已失效");
        }
        return success(((JSONObject) member.clone()).fluentPut("loginType", body.getInteger("loginType")));
    }

    private static JSONObject success(JSONObject result) {
        return new JSONObject().fluentPut("success", true).fluentPut("result", result);
    }

    private static JSONObject failure(String code, String message) {
        return new JSONObject().fluentPut("success", false).fluentPut("code", code).fluentPut("message", message);
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
