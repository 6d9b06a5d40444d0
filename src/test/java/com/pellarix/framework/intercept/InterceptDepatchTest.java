/*
 * Checks InterceptDepatch's chain: steps registered with a priority and a stop-on-error flag run
 * in ascending priority, equal priorities in registration order, each receiving the previous
 * step's result. A failed step passes null onward unless its flag is true, which ends the chain
 * with that error. The steps list gathers a trace of "name<input" entries that each test compares
 * whole.
 */
package com.pellarix.framework.intercept;

import static org.junit.Assert.assertEquals;

import com.pellarix.framework.callback.OptCallBack;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class InterceptDepatchTest {

    private final List<String> steps = new ArrayList<>();

    /**
     * Each step records its input, then answers with its own name or fails with an Exception whose
     * message is that name.
     */
    private ILifecycleIntercept step(String name, boolean fails) {
        return (context, data, back) -> {
            steps.add(name + "<" + data);
            if (fails) {
                back.onError(new Exception(name));
            } else {
                back.onComplete(name);
            }
        };
    }

    /**
     * End of the chain: records the last step's data, or the message of the error that stopped the
     * chain.
     */
    private OptCallBack end() {
        return new OptCallBack() {
            @Override
            public void onComplete(Object data, Object... args) {
                steps.add("done<" + data);
            }

            @Override
            public void onError(Throwable e) {
                steps.add("error<" + e.getMessage());
            }
        };
    }

    @Test
    public void stepsRunByPriorityAndPassTheirData() {
        InterceptDepatch depatch = new InterceptDepatch();
        depatch.register(5, false, step("five", false));
        depatch.register(1, false, step("one", false));
        depatch.register(1, false, step("oneAgain", false));
        depatch.depatch(null, "start", end());
        assertEquals(List.of("one<start", "oneAgain<one", "five<oneAgain", "done<five"), steps);
    }

    @Test
    public void errorGoesOnWithNullDataUnlessStopOnError() {
        InterceptDepatch depatch = new InterceptDepatch();
        depatch.register(0, false, step("soft", true));
        // "hard" has the stop flag, so its failure goes straight to the end callback and "never"
        // does not run; "soft" failed without it, so "hard" got null.
        depatch.register(1, true, step("hard", true));
        depatch.register(2, false, step("never", false));
        depatch.depatch(null, "start", end());
        assertEquals(List.of("soft<start", "hard<null", "error<hard"), steps);
    }

    @Test
    public void emptyChainCompletesWithItsData() {
        new InterceptDepatch().depatch(null, "start", end());
        assertEquals(List.of("done<start"), steps);
    }
}
