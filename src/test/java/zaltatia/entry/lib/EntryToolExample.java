/*
 * Drives EntryTool through the whole sign-in flow against a local EntryGateway and prints each
 * result. It sends a code, registers and logs in, then replays the login result as an encrypted
 * notification to getResultVO. Finally it carries the cookies that call set onto a later page
 * request for checkEntry, and stops the gateway in finally.
 */
package zaltatia.entry.lib;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import gateway.EntryGateway;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import zaltatia.entry.lib.enums.LoginTypeEnum;
import zaltatia.entry.lib.util.EntrySecurityUtil;
import zaltatia.entry.lib.vo.CheckParamVO;
import zaltatia.entry.lib.vo.CheckResultVO;
import zaltatia.entry.lib.vo.EntryResultVO;
import zaltatia.entry.lib.vo.GenerateCodeVO;
import zaltatia.entry.lib.vo.LoginParamVO;
import zaltatia.entry.lib.vo.LoginResultVO;
import zaltatia.entry.lib.vo.RegisterParamVO;

/**
 * The web application's part, run against the stand-in gateway in stubs/: send a code, register,
 * log in, take the login notification, then check the login.
 */
public class EntryToolExample {

    public static void main(String[] args) throws Exception {
        // The same key goes to the gateway and to entry_key. If they differ, every call fails the
        // gateway's sign check with GATEWAY_SIGN.
        String key = "example-entry-key";
        String phone = "13800001111";
        String clientIp = "127.0.0.1";
        EntryGateway gateway = new EntryGateway(key);
        try {
            EntryTool tool = EntryTool.builder()
                    .check_url(gateway.baseUrl() + "/check")
                    .login_url(gateway.baseUrl() + "/login")
                    .register_url(gateway.baseUrl() + "/register")
                    .send_code_url(gateway.baseUrl() + "/sendCode")
                    .entry_key(key)
                    .build();

            // clientIp travels with each call. The gateway echoes it back in the login result as
            // Base64.
            System.out.println("sendVerifyCode: " + tool.sendVerifyCode(GenerateCodeVO.builder().phone(phone).ip(clientIp).build()));
            // The gateway does not check verify codes, so "1234" is accepted; register is answered
            // the same way as login.
            System.out.println("register:       " + tool.register(RegisterParamVO.builder().phone(phone).verifyCode("1234").ip(clientIp).build()));
            EntryResultVO<LoginResultVO> login = tool.loginSubmit(LoginParamVO.builder().phone(phone).verifyCode("1234")
                    .openid("openid-1").deviceid("device-1").ip(clientIp).loginType(LoginTypeEnum.H5.getCode()).build());
            // EntryResultVO's own toString decides what gets printed here, including any token in
            // the result.
            System.out.println("loginSubmit:    " + login);

            // The gateway's notification, as the browser brings it back: the login result, whose ip
            // is the Base64 of the client's address.
            LoginResultVO notice = login.getResult();
            // This request has the shape the browser posts to the application. getResultVO reads
            // the sendData and biz parameters from it.
            MockHttpServletRequest request = new MockHttpServletRequest("POST", "/entry/notify");
            // This must equal the address the login was made for. With a different address,
            // getResultVO answers IP_ERROR.
            request.setRemoteAddr(clientIp);
            // The notice is sealed with the same EntrySecurityUtil key that getResultVO decrypts
            // with. Text it cannot decrypt gives PARAM_ERROR.
            request.addParameter("sendData", EntrySecurityUtil.encrypt(JSONObject.toJSONString(notice)));
            // biz is sealed separately, and getResultVO returns its decrypted text in the result's
            // biz field.
            request.addParameter("biz", EntrySecurityUtil.encrypt("order=42"));
            MockHttpServletResponse response = new MockHttpServletResponse();
            System.out.println("getResultVO:    " + tool.getResultVO(request, response, "www.example.com"));
            Arrays.stream(response.getCookies()).forEach(cookie -> System.out.println(
                    "  cookie " + cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain()));

            // A later H5 request that carries those cookies.
            MockHttpServletRequest page = new MockHttpServletRequest("GET", "/page");
            page.setRemoteAddr(clientIp);
            // Every cookie from the notification response is copied onto the new request. For an
            // H5 check, checkEntry takes the login from these cookies.
            page.setCookies(response.getCookies());
            EntryResultVO<CheckResultVO> check = tool.checkEntry(page, CheckParamVO.builder().loginType(LoginTypeEnum.H5.getCode()).build());
            System.out.println("checkEntry:     " + check);
            // A token the gateway never issued, so this line prints how a rejected check looks.
            System.out.println("checkEntry with a token never issued: "
                    + tool.checkEntry(page, CheckParamVO.builder().loginType(LoginTypeEnum.H5.getCode()).token("never-issued").build()));
        } finally {
            // Stopping here frees the port even when a step above throws.
            gateway.stop();
        }
    }
}
