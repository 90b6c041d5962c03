/*
 * Fixed result codes with Chinese messages for the entry module, exposed through IExceptionCode so
 * EntryResultVO can copy the code and message into a failed result.
 */
package zaltatia.entry.lib.exceptions;

/**
 *描述:捕获错误异常
 * @NAME EntryCode
 **/
public enum EntryCode implements IExceptionCode {

    /**
     * Only this constant uses a bare HTTP-style code; every failure code carries the ENTRY_
     * prefix.
     */
    HTTP_SUCCESS("200","成功"),

    ENTRY_FAIL("ENTRY_1000", "网络异常"),
    IP_ERROR("ENTRY_2000", "参数解析失败，IP地址有误"),
    PARAM_ERROR("ENTRY_3000", "参数解析错误"),
    PARAM_NOT_EXIST("ENTRY_8000", "参数为空"),
    PARAM_EXCEPTION("ENTRY_4000", "参数解析异常"),
    SEND_CODE_FAIL("ENTRY_5000", "发送验证码失败"),
    REGISTRY_FAIL("ENTRY_6000", "注册失败"),
    SET_COOKIE_FAIL("ENTRY_7000","Cookie设置失败");

    private String code;
    private String message;

    EntryCode(String code, String message){
        this.code=code;
        this.message=message;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
