/*
 * Sets up logback in code. setInstance keeps the processor and starts it. Starting resets the
 * context and attaches a file appender and a console appender to the root logger. shutdown stops
 * the context.
 */
package quarivia.core.jvm.logging

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.filter.ThresholdFilter
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.ConsoleAppender
import ch.qos.logback.core.FileAppender
import ch.qos.logback.core.OutputStreamAppender
import java.nio.file.Path
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Sends every slf4j event to a log file in logDir and to the console; the simplified console
 * (command-line mode) shows only the message text of warnings and errors.
 */
class JvmLogEventProcessor(private val logDir: Path, private val simplifiedCliOutput: Boolean) {
    /**
     * This cast only works when slf4j is backed by logback.
     */
    private val context = LoggerFactory.getILoggerFactory() as LoggerContext

    private fun start() {
        // The reset drops any earlier configuration, so appenders are not added twice.
        context.reset()
        val file = FileAppender<ILoggingEvent>().apply { file = logDir.resolve("quarivia.log").toString() }
        val console = ConsoleAppender<ILoggingEvent>()
        if (simplifiedCliOutput) {
            console.target = "System.err"
            // The filter must be started before it takes effect; in simplified mode the console
            // shows only WARN and above, on stderr.
            console.addFilter(ThresholdFilter().apply { setLevel("WARN"); start() })
        }
        val root = context.getLogger(Logger.ROOT_LOGGER_NAME)
        // The file receives DEBUG and above.
        root.level = Level.DEBUG
        // %nopex keeps stack traces off the simplified console; the file still gets them.
        for ((appender, pattern) in listOf(file to DETAILED, console to if (simplifiedCliOutput) "%msg%n%nopex" else DETAILED)) {
            appender.configure(pattern)
            root.addAppender(appender)
        }
    }

    private fun OutputStreamAppender<ILoggingEvent>.configure(pattern: String) {
        // The appender and its encoder both need the context before they are started.
        context = this@JvmLogEventProcessor.context
        encoder = PatternLayoutEncoder().apply {
            context = this@JvmLogEventProcessor.context
            this.pattern = pattern
            start()
        }
        start()
    }

    companion object {
        private const val DETAILED = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %logger - %msg%n"
        private var instance: JvmLogEventProcessor? = null

        fun setInstance(p: JvmLogEventProcessor) {
            instance = p
            p.start()
        }

        /**
         * Flushes and stops the logging set up by the instance.
         */
        fun shutdown() {
            // Does nothing when setInstance was never called.
            instance?.context?.stop()
        }
    }
}
