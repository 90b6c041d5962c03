/*
 * Cuts a host name down to its last two labels. It keeps three when the host ends in a two-letter
 * country code preceded by one of the listed second levels. IPv4-like, colon-bearing and
 * single-label hosts pass through unchanged.
 */
package zaltatia.entry.lib.util;

import java.util.Arrays;
import java.util.List;

/**
 * 描述:顶级域名工具类
 */
public class TopDomainUtil {

    /**
     * 国家代码下的二级域名，如 com.cn
     */
    private static final List<String> SECOND_LEVELS = Arrays.asList("com", "net", "org", "gov", "edu");

    /**
     * 可注册的域名：www.a.example.com 为 example.com，www.example.com.cn 为 example.com.cn；
     * 没有点的主机名或 IP 地址原样返回
     */
    public static String getTopDomain(String host) {
        // A ':' marks IPv6 or host:port input. Strings of only digits and dots are treated as
        // IPv4.
        if (host == null || host.indexOf('.') < 0 || host.indexOf(':') >= 0 || host.matches("[0-9.]+")) {
            return host;
        }
        String[] labels = host.split("\\.");
        int count = labels.length;
        int keep = 2;
        if (count > 2 && labels[count - 1].length() == 2 && SECOND_LEVELS.contains(labels[count - 2])) {
            keep = 3;
        }
        // A host that is already short enough, such as example.com, is returned as given.
        if (count <= keep) {
            return host;
        }
        return String.join(".", Arrays.copyOfRange(labels, count - keep, count));
    }
}
