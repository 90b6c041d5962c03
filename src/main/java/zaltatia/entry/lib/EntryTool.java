/*
 * Client for a remote unified login gateway. It signs request objects with a shared key, posts
 * them as JSON to the configured URLs, and turns network, HTTP and gateway failures into EntryCode
 * results. Each outbound call runs in the same order: serialize the object, sign it, store
 * signStr, serialize again, post, check the HTTP status, parse the body, then re-parse the inner
 * result. getResultVO handles the gateway's login callback: it checks the caller's IP and writes
 * the "accessToken" and "e" cookies. checkEntry reads those same cookies back for H5 logins.
 */
package zaltatia.entry.lib;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Builder;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zaltatia.entry.lib.enums.LoginTypeEnum;
import zaltatia.entry.lib.exceptions.EntryCode;
import zaltatia.entry.lib.util.EntrySecurityUtil;
import zaltatia.entry.lib.util.HttpUtil;
import zaltatia.entry.lib.util.ParamSecurityUtil;
import zaltatia.entry.lib.util.RequestUtil;
import zaltatia.entry.lib.util.StringUtil;
import zaltatia.entry.lib.util.TopDomainUtil;
import zaltatia.entry.lib.vo.CheckParamVO;
import zaltatia.entry.lib.vo.CheckResultVO;
import zaltatia.entry.lib.vo.EntryResultVO;
import zaltatia.entry.lib.vo.GenerateCodeVO;
import zaltatia.entry.lib.vo.LoginParamVO;
import zaltatia.entry.lib.vo.LoginResultVO;
import zaltatia.entry.lib.vo.RegisterParamVO;

public class EntryTool {

    public final static Logger logger = LoggerFactory.getLogger(EntryTool.class);

    /**
     *
     * 统一登录校验地址
     */
    private String check_url;


    /**
     * 统一登录地址
     */
    private String login_url;

    /**
     * 统一注册地址
     */
    private String register_url;

    /**
     * 统一发送验证码地址
     */
    private String send_code_url;

    /**
     * 签名秘钥
     */
    private String entry_key;


    /**
     * Logs only cookie names, never values, then returns the value of the first cookie whose name
     * equals cookieName. Returns null when the request has no cookies or none match. cookieName
     * must not be null, because equals is called on it.
     */
    public String getCookie(HttpServletRequest request, String cookieName) {
        Cookie[] cookies = request.getCookies();
        if (ArrayUtils.isEmpty(cookies)) {
            return null;
        }
        // For cookies named e and accessToken, the log line reads "【 [ e ]  [ accessToken ]  】".
        StringBuffer stringBuffer = new StringBuffer().append("【");
        for (int i = 0; i < cookies.length; i++){
            stringBuffer.append(" [ ").append(cookies[i].getName()).append(" ] ");
        }
        stringBuffer.append(" 】");
        logger.info("【Cookie】 == {}", stringBuffer.toString());
        for (int i = 0; i < cookies.length; i++){
            if (cookieName.equals(cookies[i].getName())){
                return cookies[i].getValue();
            }
        }
        return null;
    }

    /**
     *
     * @param request http 请求
     * @return 统一授权校验信息，有 Error ，没有就是成功
     */
    public EntryResultVO<CheckResultVO> checkEntry(HttpServletRequest request, CheckParamVO paramVO){
        // Overwrites any ip the caller put in paramVO; the ip becomes part of the signed payload
        // below.
        String ip = RequestUtil.getRealIp(request);
        paramVO.setIp(ip);

        // Only the H5 login type fills missing identity fields from cookies; other types are sent
        // exactly as the caller built them.
        if (LoginTypeEnum.H5.getCode().equals(paramVO.getLoginType())){
            String eCookie = this.getCookie(request, "e");
            // The cookie is URL-decoded before it is trimmed and decrypted; the null check covers
            // a missing cookie.
            eCookie = StringUtil.urldecoder(eCookie, "UTF-8");
            if (eCookie != null) {
                eCookie = eCookie.trim();
            }
            // Expected to yield the JSON with openid and deviceid that getResultVO encrypts into
            // the "e" cookie. If the result is empty, the caller's deviceid and openid stay
            // unchanged.
            String e = EntrySecurityUtil.decrypt(eCookie);
            logger.info("【 E 】 == {}", StringUtil.isNotEmpty(e));
            if (StringUtil.isNotEmpty(e)){
                JSONObject infoCheck = JSONObject.parseObject(e);
                paramVO.setDeviceid(infoCheck.getString("deviceid"));
                paramVO.setOpenid(infoCheck.getString("openid"));
            }
            // The token falls back to the accessToken cookie when it is null or the literal
            // "undefined", compared ignoring case.
            if (paramVO.getToken() == null || paramVO.getToken().equalsIgnoreCase("undefined")){
                paramVO.setToken(this.getCookie(request, "accessToken"));
            }
        }

        HttpUtil.Response response = null;
        // Signs a JSONObject copy of the current fields, so ip, deviceid, openid and token must be
        // set before this line to be covered. signStr is assigned only afterwards, so the posted
        // JSON carries both the signed fields and the signature.
        String signStr = ParamSecurityUtil.sign(JSONObject.parseObject(JSONObject.toJSONString(paramVO)), entry_key);
        paramVO.setSignStr(signStr);

        try{
            // The filter limits the log to ip, loginType and signStr, which keeps the token and
            // device identifiers out of the log.
            logger.info("【统一校验参数】 == {}", JSONObject.toJSONString(paramVO, new SimplePropertyPreFilter("ip", "loginType", "signStr")));
            response = HttpUtil.post(check_url, JSONObject.toJSONString(paramVO));
            logger.info("【统一校验结果】 == {}", response);
        }catch (Exception e){
            // Any exception from the post, such as a timeout or a bad URL, ends the call as
            // ENTRY_FAIL.
            logger.error("请求网关异常... {} 请求地址 == {}", e, check_url);
            logger.error("{}", e);
            return new EntryResultVO<>(EntryCode.ENTRY_FAIL);
        }


        if (response == null ){
            return new EntryResultVO<>(EntryCode.ENTRY_FAIL);
        }

        // The numeric status is compared as text; for example, 200 becomes "200" before it is
        // matched against HTTP_SUCCESS's code.
        if (!EntryCode.HTTP_SUCCESS.getCode().equals(String.valueOf(response.getCode()))){
            return new EntryResultVO<>(EntryCode.ENTRY_FAIL);
        }

        String content = response.getContent();
        // Parsed with the raw type, so result is a generic JSON value; it is re-parsed below
        // through its String.valueOf form into CheckResultVO.
        EntryResultVO entryResultVO = JSONObject.parseObject(content, EntryResultVO.class);

        if (entryResultVO == null){
            return new EntryResultVO<>(EntryCode.ENTRY_FAIL);
        }

        // A gateway-reported failure is passed on as success, code and message only, without any
        // result payload.
        if (!entryResultVO.getSuccess()){
            return new EntryResultVO<>(entryResultVO.getSuccess(), entryResultVO.getCode(), entryResultVO.getMessage());
        }

        CheckResultVO checkResultVO = null;

        // A successful response with no result keeps success but returns a null result.
        if (entryResultVO.getResult() != null){
            checkResultVO = JSONObject.parseObject(String.valueOf(entryResultVO.getResult()), CheckResultVO.class);
        }

        entryResultVO.setResult(checkResultVO);

        return entryResultVO;
    }

    public static void main(String[] args) {
        // Prints 2147483647, the same value the cookies below use as their max age in seconds.
        System.err.println(Integer.MAX_VALUE);
    }

    /**
     *
     * 统一登录调用方（服务端）
     */
    public EntryResultVO<LoginResultVO> getResultVO(HttpServletRequest request, HttpServletResponse response, String domain){
        // Address of the party calling this callback; it must match the IP carried inside the
        // payload.
        String ipStr = RequestUtil.getRealIp(request);

        String sendData = request.getParameter("sendData");
        logger.info("【统一登录异步通知参数】 == {}", sendData);

        if (StringUtil.isEmpty(sendData)){
            return new EntryResultVO<>(EntryCode.PARAM_NOT_EXIST);
        }

        String resultStr = null;
        try {
            // Decryption throwing gives PARAM_EXCEPTION; decryption returning null gives
            // PARAM_ERROR, as does JSON that parses to null.
            resultStr = EntrySecurityUtil.decrypt(sendData);
        }catch (Exception e){
            logger.error("{}", e);
            return new EntryResultVO<>(EntryCode.PARAM_EXCEPTION);
        }

        if(resultStr == null){
            return new EntryResultVO<>(EntryCode.PARAM_ERROR);
        }

        // Logs only the length of the decrypted payload, not its content.
        logger.info("【统一登录异步通知解析结果】 == {} 字符", resultStr.length());
        LoginResultVO loginResultVO = JSONObject.parseObject(resultStr, LoginResultVO.class);

        if (loginResultVO == null){
            return new EntryResultVO<>(EntryCode.PARAM_ERROR);
        }

        String biz = EntrySecurityUtil.decrypt(request.getParameter("biz"));
        loginResultVO.setBiz(biz);

        logger.info("【IP参数】 == {}", loginResultVO.getIp());

        // The payload IP is Base64-encoded. After decoding it must equal the request IP exactly,
        // otherwise the call returns IP_ERROR before any cookie is set. ipStr must be non-null,
        // since equals is called on it.
        String decodeIp = StringUtil.decodeBASE64(loginResultVO.getIp());

        if (!ipStr.equals(decodeIp)){
            return new EntryResultVO<>(EntryCode.IP_ERROR);
        }

        response.setHeader("P3P", "CP=CAO PSA OUR");
        Cookie accessToken = null,memberId=null,phone = null;

        // Reduced to the top domain and prefixed with a dot so the cookies cover subdomains. For
        // example, if getTopDomain returns "example.com", the cookie domain is ".example.com".
        domain = TopDomainUtil.getTopDomain(domain);
        domain = "." + domain;
        logger.info("【设置domain】 == {}", domain);

        // accessToken is HttpOnly and Secure only when the incoming request was secure. A max age
        // of Integer.MAX_VALUE seconds is about 68 years.
        accessToken = new Cookie("accessToken", loginResultVO.getToken());
        accessToken.setPath("/");
        accessToken.setDomain(domain);
        accessToken.setSecure(request.isSecure());
        accessToken.setHttpOnly(true);
        accessToken.setMaxAge(Integer.MAX_VALUE);

        // Unlike accessToken and e, the memberId and phone cookies are not HttpOnly, so page
        // scripts can read them.
        memberId = new Cookie("memberId",loginResultVO.getMemberId());
        memberId.setPath("/");
        memberId.setDomain(domain);
        memberId.setSecure(request.isSecure());
        memberId.setMaxAge(Integer.MAX_VALUE);

        phone = new Cookie("phone", loginResultVO.getPhone());
        phone.setPath("/");
        phone.setDomain(domain);
        phone.setSecure(request.isSecure());
        phone.setMaxAge(Integer.MAX_VALUE);

        // Only openid and deviceid go into the encrypted "e" cookie; checkEntry decrypts it to
        // fill those fields on later H5 checks.
        JSONObject ejson = new JSONObject();
        ejson.put("openid", loginResultVO.getOpenid());
        ejson.put("deviceid", loginResultVO.getDeviceid());

        Cookie e = new Cookie("e", EntrySecurityUtil.encrypt(ejson.toJSONString()));
        e.setPath("/");
        e.setDomain(domain);
        e.setSecure(request.isSecure());
        e.setHttpOnly(true);
        e.setMaxAge(Integer.MAX_VALUE);

        // Cookies are attached only after the IP check has passed.
        response.addCookie(accessToken);
        response.addCookie(memberId);
        response.addCookie(phone);
        response.addCookie(e);

        return new EntryResultVO<>(true).setResult(loginResultVO);
    }


    /**
     *
     * @param paramVO, 授权请求参数
     * @return 统一登录校验响应
     */
    public EntryResultVO<LoginResultVO> loginSubmit(LoginParamVO paramVO){

        HttpUtil.Response response = null;
        // Same order as checkEntry: the signature covers every field set before this line, then
        // signStr is added to the posted body.
        String signStr = ParamSecurityUtil.sign(JSONObject.parseObject(JSONObject.toJSONString(paramVO)), entry_key);
        paramVO.setSignStr(signStr);

        try{
            // Logs the whole paramVO through its toString, unlike checkEntry's filtered log.
            logger.info("【统一登录参数】 == {}", paramVO);
            response = HttpUtil.post(login_url, JSONObject.toJSONString(paramVO));
            logger.info("【统一登录结果】 == {}", response);
        }catch (Exception e){
            logger.error("请求网关异常... {} 请求地址 == {}", e, login_url);
            logger.error("{}", e);
            return new EntryResultVO<>(EntryCode.ENTRY_FAIL);
        }

        if (response == null){
            return new EntryResultVO<>(EntryCode.ENTRY_FAIL);
        }

        if (!EntryCode.HTTP_SUCCESS.getCode().equals(String.valueOf(response.getCode()))){
            return new EntryResultVO<>(EntryCode.ENTRY_FAIL);
        }

        String content = response.getContent();

        // A null body falls through to ENTRY_FAIL at the end.
        if (content != null){

            EntryResultVO entryResultVO = JSONObject.parseObject(content, EntryResultVO.class);

            if (!entryResultVO.getSuccess()){
                return new EntryResultVO<>(entryResultVO.getSuccess(), entryResultVO.getCode(), entryResultVO.getMessage());
            }

            // The generic result is turned back into its JSON text and parsed as LoginResultVO.
            LoginResultVO loginResultVO = JSONObject.parseObject(String.valueOf(entryResultVO.getResult()), LoginResultVO.class);
            return entryResultVO.setResult(loginResultVO);
        }

        return new EntryResultVO<>(EntryCode.ENTRY_FAIL);

    }

    /**
     *
     * @param paramVO, 发送短信验证码请求参数
     * @return 统一发送短信验证码响应参数
     */
    public EntryResultVO sendVerifyCode(GenerateCodeVO paramVO){
        // Follows the same sign-and-post order as loginSubmit. An exception still maps to
        // ENTRY_FAIL, but a null response, a non-success status or an unparsable body map to
        // SEND_CODE_FAIL.
        HttpUtil.Response response = null;
        String signStr = ParamSecurityUtil.sign(JSONObject.parseObject(JSONObject.toJSONString(paramVO)), entry_key);
        paramVO.setSignStr(signStr);

        try{
            logger.info("【统一发送短信验证码参数】 == {}", paramVO);
            response = HttpUtil.post(send_code_url, JSONObject.toJSONString(paramVO));
            logger.info("【统一发送短信验证码结果】 == {}", response);
        }catch (Exception e){
            logger.error("请求网关异常... {} 请求地址 == {}", e, send_code_url);
            logger.error("{}", e);
            return new EntryResultVO<>(EntryCode.ENTRY_FAIL);
        }

        if (response == null ){
            return new EntryResultVO<>(EntryCode.SEND_CODE_FAIL);
        }

        if (!EntryCode.HTTP_SUCCESS.getCode().equals(String.valueOf(response.getCode()))){
            return new EntryResultVO<>(EntryCode.SEND_CODE_FAIL);
        }

        String content = response.getContent();
        // The TypeReference makes fastjson build the result directly as LoginResultVO, so no
        // second parse is needed.
        EntryResultVO<LoginResultVO> entryResultVO = JSONObject.parseObject(content, new TypeReference<EntryResultVO<LoginResultVO>>(){});

        if (entryResultVO == null){
            return new EntryResultVO<>(EntryCode.SEND_CODE_FAIL);
        }

        if (!entryResultVO.getSuccess()){
            return new EntryResultVO<>(entryResultVO.getSuccess(), entryResultVO.getCode(), entryResultVO.getMessage());
        }

        return entryResultVO;
    }

    /**
     *
     * @param paramVO， 统一注册参数
     * @return 统一注册结果
     */
    public EntryResultVO register(RegisterParamVO paramVO){
        // Same sign-and-post order as loginSubmit, but a null response makes this method return
        // null rather than an EntryResultVO, so callers must handle null.
        HttpUtil.Response response = null;
        String signStr = ParamSecurityUtil.sign(JSONObject.parseObject(JSONObject.toJSONString(paramVO)), entry_key);
        paramVO.setSignStr(signStr);

        try{
            logger.info("【统一注册参数】 == {}", paramVO);
            response = HttpUtil.post(register_url, JSONObject.toJSONString(paramVO));
            logger.info("【统一注册结果】 == {}", response);
        }catch (Exception e){
            logger.error("请求网关异常... {} 请求地址 == {}", e, register_url);
            logger.error("{}", e);
            return new EntryResultVO<>(EntryCode.ENTRY_FAIL);
        }

        if (response == null ){
            return null;
        }

        if (!EntryCode.HTTP_SUCCESS.getCode().equals(String.valueOf(response.getCode()))){
            return new EntryResultVO<>(EntryCode.ENTRY_FAIL);
        }

        String content = response.getContent();

        if (content != null){
            EntryResultVO entryResultVO = JSONObject.parseObject(content, EntryResultVO.class);
            if (!entryResultVO.getSuccess()){
                return new EntryResultVO<>(entryResultVO.getSuccess(), entryResultVO.getCode(), entryResultVO.getMessage());
            }
            LoginResultVO loginResultVO = JSONObject.parseObject(String.valueOf(entryResultVO.getResult()), LoginResultVO.class);
            return entryResultVO.setResult(loginResultVO);
        }

        // A null body maps to REGISTRY_FAIL, not ENTRY_FAIL.
        return new EntryResultVO<>(EntryCode.REGISTRY_FAIL);
    }

    @Builder
    EntryTool(String check_url, String login_url, String register_url, String send_code_url, String entry_key){
        this.check_url = check_url;
        this.login_url = login_url;
        this.register_url = register_url;
        this.send_code_url = send_code_url;
        this.entry_key = entry_key;
    }
}
