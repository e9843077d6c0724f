/*
 * Contract for one pooled TCP link: start it, send commands or messages to a destination, receive
 * one message, count queued messages and release it, with results wrapped in CnccqResult.
 */
package cn.zalrovik.cnccq.netty;

import cn.zalrovik.cnccq.commons.CnccqCommandEnum;
import cn.zalrovik.cnccq.jms.CnccqDestination;
import cn.zalrovik.cnccq.jms.CnccqMessage;
import cn.zalrovik.cnccq.jms.CnccqResult;

/**
 * TCP链接接口
 */
public interface TcpConnection {
    void start();
    CnccqResult sendCmd(CnccqCommandEnum command, CnccqDestination cnccqDestination);
    CnccqResult sendMessage(CnccqDestination cnccqDestination, CnccqMessage cnccqMessage);
    CnccqResult<CnccqMessage> receiveMessage(CnccqDestination cnccqDestination);
    CnccqResult<Integer> getMessageNumber(CnccqDestination cnccqDestination);
    void release();
}
