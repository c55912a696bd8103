/*
 * Writes log events to a daily rolling file, but only when their level is ERROR or more severe;
 * lower levels are dropped.
 */
package com.eltevel.utils.lang;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

public class Log4jErrorAppender extends DailyRollingFileAppender {
    public void append(LoggingEvent loggingEvent) {
        // Events below ERROR, such as WARN or INFO, are ignored here.
        if (loggingEvent.getLevel().isGreaterOrEqual(Level.ERROR)) {
            super.append(loggingEvent);
        }
    }
}
