/*
 * Text message built on CnccqMessage that keeps the text and the byte content in step: setting the
 * text also stores its bytes as the content.
 */
package cn.zalrovik.cnccq.jms;

import java.util.Objects;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class CnccqTextMessage extends CnccqMessage implements TextMessage{

    protected String text;

    /**
     * Copies the id, correlation id, content, timestamp, delivery time and priority. It then
     * decodes the content bytes with the platform default charset and re-encodes them through
     * setText, which replaces the copied content.
     */
    public CnccqTextMessage(CnccqMessage message){
        this.setJMSMessageID(message.getJMSMessageID());
        this.setJMSCorrelationID(message.getJMSCorrelationID());
        this.setContent(message.getContent());
        this.setJMSTimestamp(message.getJMSTimestamp());
        this.setJMSDeliveryTime(message.getJMSDeliveryTime());
        this.setJMSPriority(message.getJMSPriority());
        this.setText(new String(message.getContent().getData()));
    }

    public CnccqTextMessage(byte[] data){
        setText(new String(data));
    }

    public CnccqTextMessage(String text){
        setText(text);
    }

    @Override
    public void setText(String text) {
        this.text = text;
        // A null text leaves any earlier content in place.
        if(Objects.nonNull(text)) {
            this.setContent(new ByteSequence(text.getBytes()));
        }
    }

    @Override
    public String getText() throws JMSException {
        return text;
    }

    @Override
    public void clearBody() throws JMSException {
        super.clearBody();
        // The text is cleared after the base body, so getText returns null afterwards.
        text = null;
    }

    @Override
    public String toString() {
        return super.toString() + "-CnccqTextMessage{" +
                "text='" + text + '\'' +
                '}';
    }
}
