/*
 * Produces and checks MD5 request signatures over JSON parameters. sign copies the input, flattens
 * it with forEachObject and forEachArray into a canonical string, appends the key and hashes the
 * result with getMD5. verify takes signStr out of the parameters, re-signs the rest with the same
 * key and compares the two. Both sides must use identical flattening rules and the same key for
 * signatures to match.
 */
package zaltatia.entry.lib.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述:参数验签工具类
 */
public class ParamSecurityUtil {

    public static final Logger logger = LoggerFactory.getLogger(ParamSecurityUtil.class);



    /**
     * 排序并按规定格式拼接字符串（map）
     */
    public static StringBuilder forEachObject(JSONObject object) {
        StringBuilder value = new StringBuilder();
        // TreeMap orders keys lexicographically, so the built string does not depend on JSON field
        // order; nested values are flattened first and stored as strings.
        TreeMap<String, String> treeMap = new TreeMap<>();
        object.forEach(new BiConsumer<String, Object>() {
            @Override
            public void accept(String s, Object o) {
                if (o instanceof JSONObject) {
                    // Nested objects are inlined without braces, so their pairs read as part of
                    // the parent value.
                    treeMap.put(s, forEachObject((JSONObject) o).toString());
                } else if (o instanceof JSONArray) {
                    treeMap.put(s, new StringBuilder().append("[").append(forEachArray((JSONArray) o)).append("]").toString());
                } else {
                    // Scalars whose text is empty are dropped entirely, key included; e.g.
                    // {"b":"2","a":{"y":1,"x":""}} becomes a:y:1,b:2.
                    if (o.toString().length() > 0) {
                        treeMap.put(s, o.toString());
                    }
                }
            }
        });
        treeMap.forEach(new BiConsumer<String, String>() {
            @Override
            public void accept(String s, String s2) {
                if (value.length() > 0) {
                    value.append(",");
                }
                value.append(s).append(":").append(s2);
            }
        });
        return value;
    }

    /**
     * 按规定格式拼接字符串（list）
     */
    private static StringBuilder forEachArray(JSONArray object) {
        StringBuilder value = new StringBuilder();
        // Elements keep array order and, unlike object fields, empty values are kept, which leaves
        // an empty slot between commas.
        object.forEach(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (value.length() > 0) {
                    value.append(",");
                }
                if (o instanceof JSONObject) {
                    value.append(forEachObject((JSONObject) o));
                } else if (o instanceof JSONArray) {
                    value.append(new StringBuilder().append("[").append(forEachArray((JSONArray) o)).append("]"));
                } else {
                    value.append(o);
                }
            }
        });
        return value;
    }

    /**
     * 获取md5字符串
     */
    private static String getMD5(String value) {
        StringBuffer hexString = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(value.getBytes("utf-8"));
            byte[] hash = md.digest();
            for (int i = 0; i < hash.length; i++) {
                // Pads bytes below 0x10 with a leading zero so that every byte is two hex digits
                // and the digest is 32 characters long.
                if ((0xff & hash[i]) < 0x10) {
                    hexString.append("0" + Integer.toHexString((0xFF & hash[i])));
                } else {
                    hexString.append(Integer.toHexString(0xFF & hash[i]));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            logger.error("getMD5 ={}", e.getMessage());
        } catch (UnsupportedEncodingException e) {
            logger.error("getMD5 ={}", e.getMessage());
        }
        // Uppercased, so verify only matches signatures sent in uppercase hex; if hashing failed,
        // the error is logged, nothing is appended and an empty string is returned.
        return hexString.toString().toUpperCase();
    }

    /**
     * 参数排序，拼接字符串后签名并返回签名
     */
    public static String sign(JSONObject param, String key) {
        // Round-trips through JSON text to get a separate copy whose nested values are JSONObject
        // or JSONArray, which the instanceof checks in forEachObject rely on.
        JSONObject object = JSON.parseObject(JSON.toJSONString(param));
        // E.g. the flattened string a:y:1,b:2 becomes a:y:1,b:2:KEY before hashing.
        StringBuilder value = forEachObject(object).append(":").append(key);
        return getMD5(value.toString());
    }

    /**
     * 验签
     */
    public static boolean verify(JSONObject param, String key) {
        if (param == null) {
            logger.error("【验签失败：参数为空");
            return false;
        }

        if (param.get("signStr") == null) {
            logger.error("【验签失败：签名为空");
            return false;
        }

        String signStr = (String) param.get("signStr");
        // Removes the signature from the caller's own object, because the signature cannot cover
        // its own value; param stays without signStr afterwards.
        param.remove("signStr");
        String mySign = sign(param, key);

        // MessageDigest.isEqual compares all bytes without stopping at the first difference.
        if (MessageDigest.isEqual(mySign.getBytes(StandardCharsets.UTF_8), signStr.getBytes(StandardCharsets.UTF_8))) {
            return true;
        } else {
            logger.error("【验签失败】 sign === {}", signStr);
            return false;
        }
    }
}
