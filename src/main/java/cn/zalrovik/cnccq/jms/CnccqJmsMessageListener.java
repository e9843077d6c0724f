/*
 * Implements MessageListener with an empty onMessage, so each message passed to it is ignored.
 */
package cn.zalrovik.cnccq.jms;

import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * cnccq消息监听器
 */
public class CnccqJmsMessageListener implements MessageListener{

    @Override
    public void onMessage(Message message) {
    }

}
