/*
 * Immutable pair of a queue name and its queue manager; the context also builds one with a null
 * queue name for COMMIT and ROLLBACK.
 */
package cn.zalrovik.cnccq.jms;

/**
 * 目的地：队列名及其所属的队列管理器
 */
public class CnccqDestination {

    private final String queueName;

    private final String queueManager;

    public CnccqDestination(String queueName, String queueManager) {
        this.queueName = queueName;
        this.queueManager = queueManager;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getQueueManager() {
        return queueManager;
    }
}
