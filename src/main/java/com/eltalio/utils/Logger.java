package com.eltalio.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * A simple logging utility class.
 * This Logger class does not require threads and uses synchronized blocks
 * for thread-safe logger lookup.
 * 
 */
public class Logger {
    
    // Global log levels
    public static final int LEVEL_TRACE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARN = 3;
    public static final int LEVEL_ERROR = 4;
    public static final int LEVEL_FATAL = 5;
    
    // Global log level: default INFO
    private static int currentLevel = LEVEL_INFO;
    
    // Global Log level names
    private static final String[] LEVEL_NAMES = {
        "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"
    };
    
    // Store for different module loggers
    private static Hashtable loggers = new Hashtable();
    
    // Synchronization lock for thread-safe access
    private static Object lock = new Object();
    
    private String module;
    
    public static Logger getLogger(String module) {
        synchronized (lock) {
            Logger log = (Logger) loggers.get(module);
            if (log == null) {
            	return new Logger(null);
            }
            return log;
        }
    }
         
    /**
     * Create Logger instance for a specific module
     */
    public Logger(String module) {
        this.module = module;
    }
    
    // Static method - global log level control
    
    /**
     * Set global log level
     */
    public static void setLevel(int level) {
        // Values outside TRACE..FATAL are ignored, and the previous level stays in effect.
        if (level >= LEVEL_TRACE && level <= LEVEL_FATAL) {
            currentLevel = level;
        }
    }
    
    /**
     * Get global log level
     */
    public static int getLevel() {
        return currentLevel;
    }
    // Static log methods - use global level
    
    
    public static boolean isTrace() {
        // A level passes when it is at or above the global level. With the level at WARN (3), only
        // WARN, ERROR and FATAL pass.
        return LEVEL_TRACE >= currentLevel;
    }

    /**
     * Log trace message (most detailed)
     */
    public static void trace(String message) {
        if (LEVEL_TRACE >= currentLevel) {
            // Plain messages go to standard output with no timestamp or level name, whatever their
            // severity.
            System.out.println(message);
        }
    }
    
    public static boolean isDebug() {
        return LEVEL_DEBUG >= currentLevel;
    }
    
    /**
     * Log debug message
     */
    public static void debug(String message) {
        if (LEVEL_DEBUG >= currentLevel) {
            System.out.println(message);
        }
    }
    
    public static boolean isInfo() {
        return LEVEL_INFO >= currentLevel;
    }
    
    /**
     * Log info message
     */
    public static void info(String message) {
        if (LEVEL_INFO >= currentLevel) {
            System.out.println(message);
        }
    }
    
    public static boolean isWarn() {
        return LEVEL_WARN >= currentLevel;
    }
    
    /**
     * Log warning message
     */
    public static void warn(String message) {
        if (LEVEL_WARN >= currentLevel) {
            System.out.println(message);
        }
    }
    
    public static boolean isError() {
        return LEVEL_ERROR >= currentLevel;
    }
    
    /**
     * Log error message
     */
    public static void error(String message) {
        if (LEVEL_ERROR >= currentLevel) {
            System.out.println(message);
        }
    }
    
    public static boolean isFatal() {
        return LEVEL_FATAL >= currentLevel;
    }
    
    /**
     * Log fatal error message (most severe)
     */
    public static void fatal(String message) {
        if (LEVEL_FATAL >= currentLevel) {
            System.out.println(message);
        }
    }
    
    // Convenience methods with exception handling
    
    /**
     * Log error with exception details
     */
    public static void error(String message, Throwable throwable) {
        if (LEVEL_ERROR >= currentLevel) {
            // Only the throwable's message is appended, not its type or stack trace.
            logTimestamp(LEVEL_ERROR, message + ": " + throwable.getMessage());
        }
    }
        
    /**
     * Core logging method with timestamp
     */
    private static void logTimestamp(int level, String message) {
        // Checks the level again, so callers that skip the check still respect the global level.
        if (level >= currentLevel) {
            // Get current timestamp
            long time = System.currentTimeMillis();
            // Splits epoch milliseconds into whole seconds and the remaining millisecond count,
            // from 0 to 999.
            long seconds = time / 1000L;
            long milliseconds = time % 1000L;
            
            // Format: seconds.milliseconds:message
            String logMessage = seconds + "." + milliseconds + ":" + message;
            
            // Output to appropriate stream
            if (level >= LEVEL_ERROR) {
                // ERROR and FATAL go to standard error, and lower levels go to standard output.
                System.err.println(logMessage);
            } else {
                System.out.println(logMessage);
            }
        }
    }
    
    /**
     * Get current timestamp in seconds.milliseconds format
     */
    private static String getCurrentTimestamp() {
        long time = System.currentTimeMillis();
        long seconds = time / 1000L;
        long milliseconds = time % 1000L;
        return seconds + "." + milliseconds;
    }
    
    /**
     * Return the current time in the default timezone as a formatted string;
     * the zone argument is not used
     */
    public static String getTimeStr(String zone) {

        Calendar cld = Calendar.getInstance();
        cld.setTime(new Date());
        // Fields below are read for the same instant, expressed in the default zone.
        cld.setTimeZone(TimeZone.getDefault());
        int y = cld.get(Calendar.YEAR);
        // Calendar months start at zero, so January becomes 1.
        int m = cld.get(Calendar.MONTH) + 1;
        int d = cld.get(Calendar.DATE);
        int h = cld.get(Calendar.HOUR_OF_DAY);
        int min = cld.get(Calendar.MINUTE);
        int s = cld.get(Calendar.SECOND);
        int sss = cld.get(Calendar.MILLISECOND);

        // The output "yyyy-mm-dd hh:mm:ss.fff " is 24 characters, so a capacity of 25 never needs
        // to grow.
        StringBuffer sb = new StringBuffer(25);

        // output yyyy-mm-dd hh:mm:ss.fff
        if (y >= 0 && y < 1000) {
            // Pads years below 1000 to four digits, so 987 becomes "0987".
            sb.append('0');
            if (y <  100) { sb.append('0'); }
            if (y <   10) { sb.append('0'); }
        }
        sb.append(y).append("-");
        if (m <   10) { sb.append('0'); }
        sb.append(m).append("-");
        if (d <   10) { sb.append('0'); }
        sb.append(d).append(" ");
        if (h <   10) { sb.append('0'); }
        sb.append(h).append(":");
        if (min < 10) { sb.append('0'); }
        sb.append(min).append(":");
        if (s <   10) { sb.append('0'); }
        sb.append(s).append(".");
        if (sss >= 0 && sss < 100) {
            // Pads milliseconds to three digits, so 7 becomes "007".
            sb.append('0');
            if (sss < 10) { sb.append('0'); }
        }
        // The returned string ends with a trailing space.
        sb.append(sss).append(" ");

        return sb.toString();
    }
    
    // Utility methods
    
    /**
     * Log method entry (useful for debugging)
     */
    public static void logMethodCall(String className, String methodName, String parameters) {
        // Goes through debug(), so nothing is printed unless the global level is DEBUG or TRACE.
        debug("Calling method: " + className + "." + methodName + "(" + parameters + ")");
    }
    
    /**
     * Log method exit with return value
     */
    public static void logMethodReturn(String className, String methodName, String returnValue) {
        debug("Method return: " + className + "." + methodName + " = " + returnValue);
    }
    
    /**
     * Log performance metrics
     */
    public static void logPerformance(String operation, long startTime, long endTime) {
        // Both times are taken as milliseconds. An end before the start gives a negative duration.
        long duration = endTime - startTime;
        info("Performance statistics: " + operation + " spend " + duration + "ms");
    }
}
