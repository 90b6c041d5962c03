/*
 * Tests EntryTool against one EntryGateway shared by the whole class. Each call must reach its own
 * URL and pass the gateway's result or failure through. Transport and HTTP errors must map to
 * EntryCode values, a notice must set the login cookies, and those cookies must later yield the
 * login. Helpers build parameters, make freshly sealed login notices and capture logging, so tests
 * can check that tokens and phone numbers stay out of the log.
 */
package zaltatia.entry.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;

import com.alibaba.fastjson.JSONObject;
import gateway.EntryGateway;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import zaltatia.entry.lib.enums.LoginTypeEnum;
import zaltatia.entry.lib.exceptions.EntryCode;
import zaltatia.entry.lib.util.EntrySecurityUtil;
import zaltatia.entry.lib.vo.CheckParamVO;
import zaltatia.entry.lib.vo.CheckResultVO;
import zaltatia.entry.lib.vo.EntryResultVO;
import zaltatia.entry.lib.vo.GenerateCodeVO;
import zaltatia.entry.lib.vo.LoginParamVO;
import zaltatia.entry.lib.vo.LoginResultVO;
import zaltatia.entry.lib.vo.RegisterParamVO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EntryToolTest {

    /**
     * The gateway and the default client share this key, so their signatures match. The failure
     * test swaps in another key.
     */
    static final String KEY = "test-entry-key";
    static final String PHONE = "13800001111";
    static final String CLIENT_IP = "127.0.0.1";

    /**
     * These are shared by all tests. The gateway keeps every token it issues, so each login adds a
     * token without disturbing the other tests.
     */
    static EntryGateway gateway;
    static EntryTool tool;

    @BeforeAll
    static void start() throws IOException {
        gateway = new EntryGateway(KEY);
        tool = client(gateway.baseUrl(), KEY, "/register");
    }

    @AfterAll
    static void stop() {
        gateway.stop();
    }

    /**
     * registerPath is the only URL a test can vary, so register can point at an unserved path
     * while the other calls still work.
     */
    static EntryTool client(String base, String key, String registerPath) {
        return EntryTool.builder().check_url(base + "/check").login_url(base + "/login")
                .register_url(base + registerPath).send_code_url(base + "/sendCode").entry_key(key).build();
    }

    static LoginParamVO login() {
        return LoginParamVO.builder().phone(PHONE).verifyCode("1234").openid("openid-1").deviceid("device-1")
                .ip(CLIENT_IP).loginType(LoginTypeEnum.H5.getCode()).build();
    }

    static RegisterParamVO register() {
        return RegisterParamVO.builder().phone(PHONE).verifyCode("1234").ip(CLIENT_IP).build();
    }

    /** The gateway's login notification, as the browser brings it from fromIp. */
    static EntryResultVO<LoginResultVO> notifyLogin(String fromIp, String sendData, MockHttpServletResponse response) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/notify");
        request.setRemoteAddr(fromIp);
        // Passing null leaves sendData out entirely, which is the missing-parameter case.
        if (sendData != null) {
            request.addParameter("sendData", sendData);
        }
        // biz is sealed on every call, so only sendData varies between the notice tests.
        request.addParameter("biz", EntrySecurityUtil.encrypt("order=42"));
        return tool.getResultVO(request, response, "www.example.com");
    }

    /**
     * Logs in afresh, runs a successful notification and returns the cookies that getResultVO set
     * on the response.
     */
    static Cookie[] loginCookies() {
        MockHttpServletResponse response = new MockHttpServletResponse();
        notifyLogin(CLIENT_IP, loginNotice(), response);
        return response.getCookies();
    }

    static String loginNotice() {
        // Each call logs in anew, so every notice carries a new token.
        return EntrySecurityUtil.encrypt(JSONObject.toJSONString(tool.loginSubmit(login()).getResult()));
    }

    /** Runs the call and keeps what it logs (slf4j-simple writes to System.err) in log. */
    static <T> T logged(StringBuilder log, Supplier<T> call) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // slf4j-simple writes to System.err, so swapping the stream captures whatever the call
        // logs.
        System.setErr(new PrintStream(out, true));
        try {
            return call.get();
        } finally {
            // Restored in finally, so a throwing call does not leave System.err redirected for
            // later tests.
            System.setErr(err);
            log.append(out);
        }
    }

    static MockHttpServletRequest pageWith(Cookie... cookies) {
        MockHttpServletRequest page = new MockHttpServletRequest("GET", "/page");
        page.setRemoteAddr(CLIENT_IP);
        page.setCookies(cookies);
        return page;
    }

    // the builder's URLs each reach their own call (login and register are not mixed)
    @Test
    void builtClientPostsEachCallToItsOwnUrl() {
        // /none has no context of its own, so the gateway's "/" context answers 404. register then
        // gives ENTRY_FAIL while login, on its own URL, still succeeds.
        EntryTool noRegister = client(gateway.baseUrl(), KEY, "/none");
        assertTrue(noRegister.loginSubmit(login()).getSuccess());
        assertEquals(EntryCode.ENTRY_FAIL.getCode(), noRegister.register(register()).getCode());
    }

    @Test
    void sendVerifyCodeGivesTheGatewaysAnswer() {
        assertTrue(tool.sendVerifyCode(GenerateCodeVO.builder().phone(PHONE).ip(CLIENT_IP).build()).getSuccess());
    }

    @Test
    void registerGivesALoginResult() {
        EntryResultVO result = tool.register(register());
        assertTrue(result.getSuccess());
        LoginResultVO login = (LoginResultVO) result.getResult();
        assertEquals("M" + PHONE, login.getMemberId());
        assertNotNull(login.getToken());
    }

    @Test
    void loginSubmitGivesALoginResult() {
        LoginResultVO login = tool.loginSubmit(login()).getResult();
        assertEquals(PHONE, login.getPhone());
        assertEquals("device-1", login.getDeviceid());
        assertNotNull(login.getToken());
    }

    @Test
    void aGatewayFailureIsPassedOnWithItsCodeAndMessage() {
        // The other key breaks the sign. The gateway still answers 200, with success false, and
        // its code and message come through unchanged.
        EntryResultVO result = client(gateway.baseUrl(), "other-key", "/register").register(register());
        assertFalse(result.getSuccess());
        assertEquals("GATEWAY_SIGN", result.getCode());
        assertEquals("签名校验失败", result.getMessage());
    }

    @Test
    void anUnreachableGatewayGivesEntryFail() throws IOException {
        int port;
        // Opening and closing a socket on port 0 yields a free port, most likely still unbound
        // when the calls run, so connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        EntryTool unreachable = client("http://127.0.0.1:" + port, KEY, "/register");
        assertEquals(EntryCode.ENTRY_FAIL.getCode(), unreachable.sendVerifyCode(new GenerateCodeVO()).getCode());
        assertEquals(EntryCode.ENTRY_FAIL.getCode(), unreachable.loginSubmit(login()).getCode());
        assertEquals(EntryCode.ENTRY_FAIL.getCode(), unreachable.register(register()).getCode());
        // pageWith() with no cookies gives a page that carries no login at all.
        assertEquals(EntryCode.ENTRY_FAIL.getCode(), unreachable.checkEntry(pageWith(), new CheckParamVO()).getCode());
    }

    @Test
    void anHttpErrorStatusGivesEntryFailAndSendCodeFail() {
        // The prefix sends every path, such as /none/sendCode, to the "/" context's 404.
        // sendVerifyCode reports that as SEND_CODE_FAIL and the other calls as ENTRY_FAIL.
        EntryTool notServed = client(gateway.baseUrl() + "/none", KEY, "/register");
        assertEquals(EntryCode.SEND_CODE_FAIL.getCode(), notServed.sendVerifyCode(new GenerateCodeVO()).getCode());
        assertEquals(EntryCode.ENTRY_FAIL.getCode(), notServed.loginSubmit(login()).getCode());
        assertEquals(EntryCode.ENTRY_FAIL.getCode(), notServed.checkEntry(pageWith(), new CheckParamVO()).getCode());
    }

    @Test
    void getResultVOSetsTheLoginCookiesOnTheTopDomain() {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The notice is built outside logged, so the captured log holds only what handling the
        // notification writes.
        String notice = loginNotice();
        StringBuilder log = new StringBuilder();
        EntryResultVO<LoginResultVO> result = logged(log, () -> notifyLogin(CLIENT_IP, notice, response));
        assertTrue(result.getSuccess());
        assertTrue(log.indexOf("【统一登录异步通知") >= 0);
        // The log must contain neither the token nor the phone number.
        assertFalse(log.indexOf(result.getResult().getToken()) >= 0 || log.indexOf(PHONE) >= 0);
        assertEquals("order=42", result.getResult().getBiz());
        for (Cookie cookie : response.getCookies()) {
            assertEquals(".example.com", cookie.getDomain());
        }
        assertEquals("M" + PHONE, response.getCookie("memberId").getValue());
        assertEquals(PHONE, response.getCookie("phone").getValue());
        // Exactly accessToken and e are HttpOnly, in that order; the other cookies stay readable
        // to page scripts.
        assertEquals(Arrays.asList("accessToken", "e"), Arrays.stream(response.getCookies())
                .filter(Cookie::isHttpOnly).map(Cookie::getName).collect(Collectors.toList()));
    }

    @Test
    void getResultVORejectsAMissingOrBadNoticeAndAnotherIp() {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The missing-notice case is matched by message, the other two by code.
        assertEquals(EntryCode.PARAM_NOT_EXIST.getMessage(), notifyLogin(CLIENT_IP, null, response).getMessage());
        assertEquals(EntryCode.PARAM_ERROR.getCode(), notifyLogin(CLIENT_IP, "not-a-notice", response).getCode());
        assertEquals(EntryCode.IP_ERROR.getCode(), notifyLogin("127.0.0.2", loginNotice(), response).getCode());
        // One response is shared by all three calls, so this proves none of the rejected notices
        // set any cookie.
        assertEquals(0, response.getCookies().length);
    }

    @Test
    void checkEntryFindsAnH5LoginFromItsCookies() {
        MockHttpServletRequest page = pageWith(loginCookies());
        CheckParamVO param = CheckParamVO.builder().loginType(LoginTypeEnum.H5.getCode()).build();
        StringBuilder log = new StringBuilder();
        // Only the checkEntry call itself is captured. The cookies were obtained before logging
        // began.
        CheckResultVO member = logged(log, () -> tool.checkEntry(page, param)).getResult();
        assertTrue(log.indexOf("【统一校验参数】") >= 0);
        // param.getToken() is read after the call, so it holds the token that checkEntry copied
        // from the cookies into param.
        for (String secret : new String[] {param.getToken(), "device-1", "openid-1", PHONE}) {
            assertFalse(log.indexOf(secret) >= 0, secret);
        }
        assertEquals("M" + PHONE, member.getMemberId());
        assertEquals(LoginTypeEnum.H5.getCode(), member.getLoginType());
        // For H5, checkEntry writes the deviceid and openid from the cookies into the caller's
        // param object.
        assertEquals("device-1", param.getDeviceid());
        assertEquals("openid-1", param.getOpenid());
    }

    @Test
    void checkEntryTakesCookiesOnlyForH5AndPassesOnTheGatewaysFailure() {
        MockHttpServletRequest page = pageWith(loginCookies());
        CheckParamVO undefinedToken = CheckParamVO.builder().loginType(LoginTypeEnum.H5.getCode()).token("undefined").build();
        // A token of "undefined" still succeeds here, because the cookies on the page supply the
        // login.
        assertTrue(tool.checkEntry(page, undefinedToken).getSuccess());

        String appToken = tool.loginSubmit(login()).getResult().getToken();
        CheckParamVO app = CheckParamVO.builder().loginType(LoginTypeEnum.APP.getCode()).token(appToken).deviceid("app-device").build();
        assertEquals(LoginTypeEnum.APP.getCode(), tool.checkEntry(page, app).getResult().getLoginType());
        // For APP, the param's own deviceid and token are kept even though the page carries login
        // cookies.
        assertEquals("app-device", app.getDeviceid());
        assertEquals(appToken, app.getToken());

        CheckParamVO unknown = CheckParamVO.builder().loginType(LoginTypeEnum.APP.getCode()).token("never-issued").build();
        // The gateway's failure code for an unknown token is passed back unchanged.
        assertEquals("GATEWAY_TOKEN", tool.checkEntry(page, unknown).getCode());
    }

    @Test
    void getCookieGivesTheFirstValueOfThatName() {
        MockHttpServletRequest page = pageWith(new Cookie("a", "1"), new Cookie("a", "2"), new Cookie("b", "3"));
        // With duplicate names, the first cookie wins. A missing name, or a request with no
        // cookies at all, gives null.
        assertEquals("1", tool.getCookie(page, "a"));
        assertNull(tool.getCookie(page, "c"));
        assertNull(tool.getCookie(new MockHttpServletRequest(), "a"));
    }
}
