/*
 * Runtime JMS exception that keeps its own copy of the error code so that getErrorCode returns it.
 * Only the two- and three-argument constructors set that copy; the message-only constructor leaves
 * it null.
 */
package cn.zalrovik.cnccq.exceptions;

import javax.jms.JMSRuntimeException;

/**
 * 自定义异常类
 */
public class CnccqJmsRuntimeException extends JMSRuntimeException {

    private static final long serialVersionUID = -5204332229969809982L;
    // 错误码
    private String errorCode = null;

    public CnccqJmsRuntimeException(String detailMessage, String errorCode) {
        super(detailMessage, errorCode);
        this.errorCode = errorCode;
    }

    public CnccqJmsRuntimeException(String detailMessage) {
        super(detailMessage);
    }

    public CnccqJmsRuntimeException(String detailMessage, String errorCode, Throwable cause) {
        super(detailMessage, errorCode, cause);
        this.errorCode = errorCode;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }
}
