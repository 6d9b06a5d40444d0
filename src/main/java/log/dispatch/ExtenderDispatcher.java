/*
 * Fans each onExtend call out to every registered Extender in registration order. Registration
 * changes update a list under its own lock and then publish a fresh array copy, so dispatch reads
 * that array without locking and a change made during a dispatch affects only later calls.
 */
package log.dispatch;

import java.util.ArrayList;
import java.util.List;

public interface ExtenderDispatcher extends Extender, ExtenderRegistry {

    class Impl implements ExtenderDispatcher {

        /**
         * Guarded by its own monitor; extenderArray is rebuilt from it after every change.
         */
        public final List<Extender> extenders = new ArrayList<>();

        public final Extender[] emptyExtenders = new Extender[0];
        // Snapshot of extenders, read by the dispatcher without locking.
        public volatile Extender[] extenderArray = emptyExtenders;

        @Override
        public void addExtender(Extender extender) {
            if (extender == null) {
                throw new NullPointerException("extender == null");
            }
            synchronized (extenders) {
                extenders.add(extender);
                // Publishing a new array instead of mutating the old one keeps any dispatch
                // already in progress on its original snapshot.
                extenderArray = extenders.toArray(new Extender[extenders.size()]);
            }
        }

        @Override
        public void removeExtender(Extender extender) {
            synchronized (extenders) {
                // Only the first equal entry is removed, so an extender added twice stays
                // registered once; an absent one changes nothing.
                if (!extenders.remove(extender)) {
                    return;
                }
                extenderArray = extenders.toArray(new Extender[extenders.size()]);
            }
        }

        @Override
        public void clearExtenders() {
            synchronized (extenders) {
                extenders.clear();
                extenderArray = emptyExtenders;
            }
        }

        public final Extender dispatcher = new Extender() {

            @Override
            public void onExtend(List<String> stack, Thread thread) {
                Extender[] extendersArray = extenderArray;
                for (Extender extender : extendersArray) {
                    extender.onExtend(stack, thread);
                }
            }

        };

        @Override
        public void onExtend(List<String> stack, Thread thread) {
            dispatcher.onExtend(stack, thread);
        }

    }

}
