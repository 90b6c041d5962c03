/*
 * Contract for anything supplying an error code and message, such as EntryCode.
 */
package zaltatia.entry.lib.exceptions;

/**
 * 描述:错误码和错误信息返回标识接口
 */
public interface IExceptionCode {

    String getCode();

    String getMessage();
}
