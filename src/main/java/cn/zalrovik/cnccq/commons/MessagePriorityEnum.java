/*
 * Maps three priority levels to the integers 10, 5 and 1, read through getValue.
 */
package cn.zalrovik.cnccq.commons;

/**
 * 消息优先级枚举
 */
public enum  MessagePriorityEnum {

    HIGH(10),
    MIDDLE(5),
    LOW(1),
    ;

    private int value;

    MessagePriorityEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
