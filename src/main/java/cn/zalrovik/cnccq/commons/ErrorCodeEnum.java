/*
 * Defines string error codes, unlike the integer codes of CnccqResultEnum. The string form matches
 * the error code that CnccqJmsRuntimeException stores.
 */
package cn.zalrovik.cnccq.commons;

public enum ErrorCodeEnum {

    LOG_GET_ERROR("10001"),
    LOG_SET_IMPLE_ERROR("10002"),
    NETTY_CONNECT_ERROR("20001")
    ;

    private String errorCode;

    ErrorCodeEnum(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
