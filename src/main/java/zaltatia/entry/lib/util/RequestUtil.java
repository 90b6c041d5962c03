/*
 * Chooses the client address for a request: the first entry of X-Forwarded-For when the header is
 * present, otherwise the socket peer address.
 */
package zaltatia.entry.lib.util;

import javax.servlet.http.HttpServletRequest;

/**
 * 描述:请求工具类
 */
public class RequestUtil {

    /**
     * 客户端真实 IP：代理设置的 X-Forwarded-For 的第一项，否则为 remoteAddr
     */
    public static String getRealIp(HttpServletRequest request) {
        String forwardedFor = request.getHeader("X-Forwarded-For");
        if (StringUtil.isNotEmpty(forwardedFor)) {
            return forwardedFor.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
