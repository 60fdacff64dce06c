package com.draratro.snei.np.android.sso.share.logging;

/**
 * A caller's logger, handed to NpLog.setLog. NpLog passes each message on as "[tag] message" at
 * the matching level and asks the is*Enabled methods for NpLog.isLoggable.
 */
public interface Log {
    void trace(String message);
    void trace(String message, Throwable t);
    void debug(String message);
    void debug(String message, Throwable t);
    void info(String message);
    void info(String message, Throwable t);
    void warn(String message);
    void warn(String message, Throwable t);
    void error(String message);
    void error(String message, Throwable t);
    void fatal(String message);
    void fatal(String message, Throwable t);

    boolean isTraceEnabled();
    boolean isDebugEnabled();
    boolean isInfoEnabled();
    boolean isWarnEnabled();
    boolean isErrorEnabled();
}
