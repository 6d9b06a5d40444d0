package log.dispatch;

/**
 * Receives one log record.
 */
public interface LogSink {
    void log(int priority, String tag, String[] message, String[] stackString, long createAt);
}
