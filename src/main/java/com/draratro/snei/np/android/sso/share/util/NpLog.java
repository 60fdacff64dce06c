/*
 * Routes Android-style logging calls to one pluggable Log backend and builds the text it receives.
 * The single-level methods (d, e, i, v, w, wtf) turn the tag into a "[tag] " prefix and forward to
 * the matching backend level. They do nothing until setLog has stored a non-null backend. The
 * formatting methods (debug, error, info, trace, warn) find the calling stack frame, derive a tag,
 * prepend the caller's line and method, and apply String.format. They then hand the text through a
 * LogSink back into the single-level methods, so both paths share one null check and one message
 * layout.
 */
package com.draratro.snei.np.android.sso.share.util;

import android.text.TextUtils;

import com.draratro.snei.np.android.sso.share.logging.Log;

public class NpLog {
    /**
     * Shared by every call in the process; while it is null every logging method is a no-op and
     * isLoggable returns false.
     */
    private static Log logger = null;

    private NpLog() {
    }

	/**
	 * Replaces the backend for all callers at once; passing null switches logging off again.
	 */
	public static void setLog(Log log) {
		logger = log;
	}

    public static void d(String tag, String msg) {
        if (logger != null) {
        	logger.debug( buildMessage(tag, msg) );
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (logger != null) {
        	logger.debug( buildMessage(tag, msg), tr );
        }
    }

    public static void e(String tag, String msg) {
        if (logger != null) {
        	logger.error( buildMessage(tag, msg) );
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (logger != null) {
        	logger.error( buildMessage(tag, msg), tr );
        }
    }

    public static void i(String tag, String msg) {
        if (logger != null) {
        	logger.info( buildMessage(tag, msg) );
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (logger != null) {
        	logger.info(buildMessage(tag, msg), tr);
        }
    }

    public static void v(String tag, String msg) {
        if (logger != null) {
        	logger.trace( buildMessage(tag, msg) );
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (logger != null) {
        	logger.trace(buildMessage(tag, msg), tr);
        }
    }

    public static void w(String tag, String msg) {
        if (logger != null) {
        	logger.warn( buildMessage(tag, msg) );
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (logger != null) {
        	logger.warn(buildMessage(tag, msg), tr);
        }
    }

    public static void wtf(String tag, String msg) {
        if (logger != null) {
        	logger.fatal( buildMessage(tag, msg) );
        }
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        if (logger != null) {
        	logger.fatal(buildMessage(tag, msg), tr);
        }
    }

    /**
     * Maps an android.util.Log level constant to the backend's enabled check; the tag plays no
     * part. A level outside the listed constants, or no backend, yields false.
     */
    public static boolean isLoggable(String tag, int level) {
    	boolean isLoggable = false;
    	
    	if (logger != null) {
    		switch (level) {
    		case android.util.Log.VERBOSE:
    			isLoggable = logger.isTraceEnabled();
    			break;
    		case android.util.Log.DEBUG:
    			isLoggable = logger.isDebugEnabled();
    			break;
    		case android.util.Log.INFO:
    			isLoggable = logger.isInfoEnabled();
    			break;
    		case android.util.Log.WARN:
    			isLoggable = logger.isWarnEnabled();
    			break;
    		case android.util.Log.ERROR:
    			isLoggable = logger.isErrorEnabled();
    			break;
    		case android.util.Log.ASSERT:
    			isLoggable = logger.isWarnEnabled();
    			break;
    		}
    	}
    	
    	return isLoggable;
    }

    /**
     * Example: tag "Auth" and msg "ok" give "[Auth] ok"; a null or empty tag still keeps the
     * brackets, giving "[] ok", and a null msg is appended as the text "null".
     */
    private static String buildMessage(String tag, String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (!TextUtils.isEmpty(tag)) {
            sb.append(tag);
        }
        sb.append("] ").append(msg);

        return sb.toString();
    }

    /**
     * Lets emit build a message once and hand it to whichever single-level method matches the
     * requested level.
     */
    private interface LogSink {
        void write(String tag, String message);
    }

    // Returns the first stack frame after the NpLog frames, i.e. the caller of NpLog
    private static StackTraceElement callerElement() {
        StackTraceElement[] elems = Thread.currentThread().getStackTrace();
        if (elems == null) {
            return null;
        }

        // Frames are skipped until the first NpLog frame, then all consecutive NpLog frames are
        // skipped, so helper frames such as this method and the public overload are not reported.
        // Null is returned when no outside frame follows.
        String thisClassName = NpLog.class.getName();
        boolean afterThis = false;
        for (StackTraceElement e : elems) {
            String className = e.getClassName();
            if (afterThis) {
                if (!thisClassName.equals(className)) {
                    return e;
                }
            } else if (thisClassName.equals(className)) {
                afterThis = true;
            }
        }

        return null;
    }

    private static String locationPrefix(StackTraceElement caller) {
        if (caller == null) {
            return "";
        }
        return "[L" + caller.getLineNumber() + "] " + caller.getMethodName() + ": ";
    }

    /**
     * Keeps the text after the last dot: "com.x.Foo" gives "Foo", a name without dots is returned
     * whole, and a nested "a.B$C" stays "B$C".
     */
    private static String simpleName(String className) {
        if (className == null) {
            return null;
        }

        int lastDot = className.lastIndexOf(".");
        return className.substring(lastDot < 0 ? 0 : lastDot + 1);
    }

    /**
     * The tag source is chosen in this order: a String is used as is, a Class gives its simple
     * name, any other object gives its runtime class's simple name. A null falls back to the
     * caller frame's class.
     */
    private static String tagOf(Object clazz, StackTraceElement caller) {
        if (clazz instanceof String) {
            return (String) clazz;
        } else if (clazz instanceof Class<?>) {
            return ((Class<?>) clazz).getSimpleName();
        } else if (clazz != null) {
            return clazz.getClass().getSimpleName();
        } else {
            if (caller == null) {
                return "";
            } else {
                return simpleName(caller.getClassName());
            }
        }
    }

    /**
     * A null format logs only the location prefix. A null args array appends format unformatted,
     * so any '%' in it is kept literally. A call with no extra arguments passes an empty array,
     * not null, and so still goes through String.format.
     */
    private static void emit(LogSink sink, Object clazz, StackTraceElement caller, String format,
            Object... args) {
        String tag = tagOf(clazz, caller);

        if (format == null) {
            sink.write(tag, locationPrefix(caller));
        } else if (args == null) {
            sink.write(tag, locationPrefix(caller) + format);
        } else {
            sink.write(tag, locationPrefix(caller) + String.format(format, args));
        }
    }

    /**
     * Each sink forwards to one single-level method; fatal has no sink, so the formatting methods
     * cannot reach wtf.
     */
    private static final LogSink debugSink = new LogSink() {
        @Override
        public void write(String tag, String message) {
            d(tag, message);
        }
    };

    private static final LogSink errorSink = new LogSink() {
        @Override
        public void write(String tag, String message) {
        	e(tag, message);
        }
    };

    private static final LogSink infoSink = new LogSink() {
        @Override
        public void write(String tag, String message) {
            i(tag, message);
        }
    };

    private static final LogSink traceSink = new LogSink() {
        @Override
        public void write(String tag, String message) {
            v(tag, message);
        }
    };

    private static final LogSink warnSink = new LogSink() {
        @Override
        public void write(String tag, String message) {
            w(tag, message);
        }
    };

    // Debug

    public static void debug(String tag, String format, Object... args) {
        // callerElement is evaluated here, inside the public method, so the first frame after the
        // NpLog frames is the code that called debug.
        emit(debugSink, tag, callerElement(), format, args);
    }

    public static void debug(Object clazz, String format, Object... args) {
        emit(debugSink, clazz, callerElement(), format, args);
    }

    // Error

    public static void error(String tag, String format, Object... args) {
    	emit(errorSink, tag, callerElement(), format, args);
    }

    public static void error(Object clazz, String format, Object... args) {
    	emit(errorSink, clazz, callerElement(), format, args);
    }

    // Info

    public static void info(String tag, String format, Object... args) {
    	emit(infoSink, tag, callerElement(), format, args);
    }

    public static void info(Object clazz, String format, Object... args) {
    	emit(infoSink, clazz, callerElement(), format, args);
    }

    // Trace

    public static void trace(String tag, String format, Object... args) {
        emit(traceSink, tag, callerElement(), format, args);
    }

    public static void trace(Object clazz, String format, Object... args) {
    	emit(traceSink, clazz, callerElement(), format, args);
    }

    // Warn

    public static void warn(String tag, String format, Object... args) {
        emit(warnSink, tag, callerElement(), format, args);
    }

    public static void warn(Object clazz, String format, Object... args) {
    	emit(warnSink, clazz, callerElement(), format, args);
    }

    // Allows to format a log message pattern without logging it
    public static String format(String format, Object... args) {
        // Applies the same String.format step that emit uses, so a pattern that does not match its
        // arguments fails here just as it would when logged.
        return String.format(format, args);
    }

}
