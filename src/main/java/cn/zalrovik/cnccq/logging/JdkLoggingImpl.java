package cn.zalrovik.cnccq.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log that hands every call on to a java.util.logging Logger named after the logging class,
 * which is also given as the record's source.
 */
public class JdkLoggingImpl implements Log {

  private final Logger log;

  public JdkLoggingImpl(String name) {
    log = Logger.getLogger(name);
  }

  @Override
  public boolean isDebugEnabled() {
    return log.isLoggable(Level.FINE);
  }

  @Override
  public boolean isTraceEnabled() {
    return log.isLoggable(Level.FINER);
  }

  @Override
  public void error(String s, Throwable e) {
    log.logp(Level.SEVERE, log.getName(), null, s, e);
  }

  @Override
  public void error(String s) {
    log.logp(Level.SEVERE, log.getName(), null, s);
  }

  @Override
  public void debug(String s) {
    log.logp(Level.FINE, log.getName(), null, s);
  }

  @Override
  public void trace(String s) {
    log.logp(Level.FINER, log.getName(), null, s);
  }

  @Override
  public void warn(String s) {
    log.logp(Level.WARNING, log.getName(), null, s);
  }

  @Override
  public void info(String s) {
    log.logp(Level.INFO, log.getName(), null, s);
  }

}
