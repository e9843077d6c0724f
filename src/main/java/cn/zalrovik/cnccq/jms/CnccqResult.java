/*
 * Wraps one server reply: a response code plus optional data. isSuccess compares the code with
 * CnccqResultEnum.SUCCESS's code; fail leaves data null, so read getData only once isSuccess is
 * true.
 */
package cn.zalrovik.cnccq.jms;

import cn.zalrovik.cnccq.commons.CnccqResultEnum;

/**
 * 请求结果，code为CnccqResultEnum中的响应码
 */
public class CnccqResult<T> {

    private final int code;

    private final T data;

    public CnccqResult(int code, T data) {
        this.code = code;
        this.data = data;
    }

    public static <T> CnccqResult<T> fail(int code) {
        return new CnccqResult<>(code, null);
    }

    public boolean isSuccess() {
        return code == CnccqResultEnum.SUCCESS.getCode();
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "CnccqResult{" +
                "code=" + code +
                ", data=" + data +
                '}';
    }
}
