/*
 * Logging contract for the client: level checks plus error, warn, info, debug and trace output.
 */
package cn.zalrovik.cnccq.logging;

public interface Log {

  boolean isDebugEnabled();

  boolean isTraceEnabled();

  void error(String s, Throwable e);

  void error(String s);

  void debug(String s);

  void trace(String s);

  void warn(String s);

  void info(String s);

}
