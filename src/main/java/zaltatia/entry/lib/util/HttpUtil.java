/*
 * Posts a JSON body over HttpURLConnection and returns the status together with the body text.
 * post writes the body, picks the input stream or the error stream by status, and hands it to
 * read, which drains the stream to a UTF-8 string. HTTP error statuses come back as a normal
 * Response; only transport failures escape as IOException.
 */
package zaltatia.entry.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * 描述:HTTP 工具类
 */
public class HttpUtil {

    /**
     * In milliseconds. A connect that takes longer than this throws SocketTimeoutException out of
     * post.
     */
    private static final int CONNECT_TIMEOUT = 5000;

    /**
     * In milliseconds. This limits each wait for response data, not the whole exchange.
     */
    private static final int READ_TIMEOUT = 15000;

    /**
     * 以 JSON 请求体 POST，返回状态码和响应体（错误状态也返回响应体，空响应体为 null）；传输失败抛出异常
     */
    public static Response post(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // This call is where the request is actually sent, and it blocks until the status line
            // arrives.
            int code = connection.getResponseCode();
            // For statuses of 400 and above, getInputStream throws, so the error stream is read
            // instead. It can be null when there is no body, and read maps that to null.
            InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            return new Response(code, read(in));
        } finally {
            // Runs whether the call succeeds or throws, so the connection is released in both
            // cases.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        // The try-with-resources closes the stream even when a read fails partway.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // An empty body yields null, not an empty string, which callers must handle.
            return out.size() == 0 ? null : new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * HTTP 响应：状态码和响应体；toString 不含响应体，因其可带登录令牌
     */
    @Getter
    @ToString(exclude = "content")
    @AllArgsConstructor
    public static class Response {
        private final int code;
        private final String content;
    }
}
