package cn.zalrovik.cnccq.logging;

/**
 * Hands out Log instances backed by java.util.logging.
 */
public class LogFactory {

  public static Log getLog(Class<?> clazz) {
    return new JdkLoggingImpl(clazz.getName());
  }

}
