// Stand-in for Confluence's logger factory; the plug-in only holds the logger it returns.
package com.atlassian.extras.common.log;

public class Logger {
    public static Log getInstance(Class<?> type) {
        return new Log();
    }

    public static class Log {
    }
}
