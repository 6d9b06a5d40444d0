package log.dispatch;

import java.util.List;

/**
 * Adds lines to a record's stack before it is dispatched.
 */
public interface Extender {
    void onExtend(List<String> stack, Thread thread);
}
