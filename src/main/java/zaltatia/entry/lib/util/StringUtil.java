/*
 * Null-tolerant string helpers: emptiness checks delegate to commons-lang, plus URL decoding with
 * a named charset and standard Base64 decoding to UTF-8. For both decoders, null in gives null
 * out.
 */
package zaltatia.entry.lib.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang.StringUtils;

/**
 * 描述:字符串工具类
 */
public class StringUtil {

    /**
     * Returns true for null and for zero length; a string of only whitespace counts as not empty.
     */
    public static boolean isEmpty(String value) {
        return StringUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return StringUtils.isNotEmpty(value);
    }

    /**
     * URL 解码，null 返回 null
     */
    public static String urldecoder(String value, String charset) {
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value, charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name becomes an unchecked exception. Malformed percent escapes
            // also throw IllegalArgumentException from URLDecoder itself.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Base64 解码为 UTF-8 字符串，null 或非 Base64 返回 null
     */
    public static String decodeBASE64(String value) {
        if (value == null) {
            return null;
        }
        try {
            // This uses the standard alphabet, so input containing '-' or '_', such as URL-safe
            // output, fails to decode and returns null.
            return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
