/*
 * Checks the rules EntryTool rests on: ParamSecurityUtil sign and verify, LoginTypeEnum lookup by
 * code, TopDomainUtil, RequestUtil's address choice and EntrySecurityUtil's rejection of altered
 * ciphertext. md5 rebuilds an expected sign independently, so the sign format is pinned and not
 * merely round-tripped.
 */
package zaltatia.entry.lib;

import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.DigestUtils;

import zaltatia.entry.lib.enums.LoginTypeEnum;
import zaltatia.entry.lib.util.EntrySecurityUtil;
import zaltatia.entry.lib.util.ParamSecurityUtil;
import zaltatia.entry.lib.util.RequestUtil;
import zaltatia.entry.lib.util.TopDomainUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules that EntryTool's calls rest on: the sign, the login types and the helpers. */
class SupportTest {

    static String md5(String text) {
        // Produces upper-case hex of the MD5 of the UTF-8 bytes, which is the form the sign is
        // compared in.
        return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8)).toUpperCase();
    }

    @Test
    void verifyAcceptsOnlyAnUnchangedSignedObject() {
        JSONObject param = new JSONObject().fluentPut("phone", "13800001111").fluentPut("loginType", 1);
        // The sign is computed before signStr is added, so signStr is not part of what it covers.
        param.put("signStr", ParamSecurityUtil.sign(param, "k"));
        // Each verify gets a clone, so the same object can be reused for the next checks whatever
        // verify does to its argument.
        assertTrue(ParamSecurityUtil.verify((JSONObject) param.clone(), "k"));
        assertFalse(ParamSecurityUtil.verify((JSONObject) param.clone(), "other"));
        param.put("phone", "13800002222");
        assertFalse(ParamSecurityUtil.verify((JSONObject) param.clone(), "k"));
        param.remove("signStr");
        // Once signStr is removed, verify must fail even with the right key.
        assertFalse(ParamSecurityUtil.verify(param, "k"));
    }

    @Test
    void signIsAnMd5OverTheSortedFieldsNestedOnesIncludedAndTheKey() {
        // a hash map would give q before c and s before d
        JSONObject nested = new JSONObject(true).fluentPut("s", 2).fluentPut("d", 1);
        // Ordered maps keep insertion order, which differs from sorted order. The expected string
        // shows names sorted at every level and the empty field dropped. Nested pairs are joined
        // by commas, arrays sit in brackets, and the key is appended last after a colon.
        JSONObject param = new JSONObject(true).fluentPut("q", new JSONArray().fluentAdd(1).fluentAdd(new JSONObject().fluentPut("z", 3)))
                .fluentPut("empty", "").fluentPut("c", nested);
        assertEquals(md5("c:d:1,s:2,q:[1,z:3]:k"), ParamSecurityUtil.sign(param, "k"));
    }

    @Test
    void loginTypeIsFoundByItsCode() {
        // APP has code 0 and H5 has code 1; any other code gives null.
        assertEquals(LoginTypeEnum.APP, LoginTypeEnum.getByValue(0));
        assertEquals(LoginTypeEnum.H5, LoginTypeEnum.getByValue(1));
        assertNull(LoginTypeEnum.getByValue(2));
    }

    @Test
    void topDomainKeepsTheRegistrableName() {
        assertEquals("example.com", TopDomainUtil.getTopDomain("www.a.example.com"));
        assertEquals("example.com.cn", TopDomainUtil.getTopDomain("www.example.com.cn"));
        // IPv4 addresses and single-label hosts come back unchanged.
        assertEquals("127.0.0.1", TopDomainUtil.getTopDomain("127.0.0.1"));
        assertEquals("localhost", TopDomainUtil.getTopDomain("localhost"));
    }

    @Test
    void realIpPrefersTheFirstForwardedAddress() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr("127.0.0.2");
        assertEquals("127.0.0.2", RequestUtil.getRealIp(request));
        request.addHeader("X-Forwarded-For", "127.0.0.3, 127.0.0.2");
        // Only the first forwarded entry counts; the remote address is ignored once the header is
        // present.
        assertEquals("127.0.0.3", RequestUtil.getRealIp(request));
    }

    @Test
    void changedCipherTextDecryptsToNull() {
        String sealed = EntrySecurityUtil.encrypt("{\"openid\":\"o\"}");
        assertEquals("{\"openid\":\"o\"}", EntrySecurityUtil.decrypt(sealed));
        char last = sealed.charAt(sealed.length() - 1);
        // The 14-character plaintext gives 12 + 14 + 16 = 42 bytes, exactly 56 characters with no
        // spare bits. Changing the last character therefore changes the tag's final byte, and
        // verification fails.
        assertNull(EntrySecurityUtil.decrypt(sealed.substring(0, sealed.length() - 1) + (last == 'A' ? 'B' : 'A')));
        // Null input returns null without any decoding.
        assertNull(EntrySecurityUtil.decrypt(null));
    }
}
