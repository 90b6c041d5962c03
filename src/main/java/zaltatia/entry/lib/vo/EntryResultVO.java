/*
 * Uniform response wrapper carrying a typed result, a success flag and an optional code and
 * message. Constructors cover three cases: failure from an IExceptionCode, an explicit code and
 * message, or success with a payload. Setters return the object so that calls can be chained.
 */
package zaltatia.entry.lib.vo;

import zaltatia.entry.lib.exceptions.IExceptionCode;

/**
 * 描述:返回对象定义
 */
public class EntryResultVO<T> extends BaseVO {

    private static final long serialVersionUID = -1222614520893986846L;

    /**
     * 返回值
     */
    private T result;


    /**
     * 是否成功
     */
    private Boolean success;

    /**
     * 错误码
     */
    private String code;

    /**
     * 错误信息
     */
    private String message;


    /**
     * Defaults to failure with no code, message or result.
     */
    public EntryResultVO(){
        this.success = false;
    }

    /**
     * Always a failure; the code and message are copied from the given source, e.g.
     * EntryCode.PARAM_ERROR gives ENTRY_3000.
     */
    public EntryResultVO(IExceptionCode type){
        this.setSuccess(false);
        this.setCode(type.getCode());
        this.setMessage(type.getMessage());
    }

    public EntryResultVO(boolean isSuccess, String code, String message){
        this.setSuccess(isSuccess);
        this.setCode(code);
        this.setMessage(message);
    }

    /**
     * Leaves code and message null, so callers relying on them must set them separately.
     */
    public EntryResultVO(boolean isSuccess, T value){
        this.setSuccess(isSuccess);
        this.setResult(value);
    }

    public EntryResultVO(boolean isSuccess){
        this.setSuccess(isSuccess);
    }

    public T getResult() {
        return result;
    }

    /**
     * Setters return the raw type, so a chain of calls loses the generic parameter T.
     */
    public EntryResultVO setResult(T result) {
        this.result = result;
        return this;
    }


    public String getCode() {
        return code;
    }

    public EntryResultVO setCode(String code) {
        this.code = code;
        return this;
    }

    /**
     * Unboxes success; every constructor and setSuccess assign it from a primitive, so it is never
     * null here.
     */
    public boolean getSuccess() {
        return success;
    }

    public EntryResultVO setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public EntryResultVO setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public String toString() {
        return "EntryResultVO{" +
                "result=" + result +
                ", success=" + success +
                ", code='" + code + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
