/*
 * Routes one log record to every registered Exporter by mapping its Android priority to the
 * matching level method on an internal dispatching Exporter. addExporter publishes a new array
 * snapshot under a lock on exporterList, and the level methods read that snapshot once and loop
 * over it. Because the level methods are synchronized on the dispatching Exporter, concurrent log
 * calls reach the exporters one record at a time, while registration changes never wait for a
 * dispatch.
 */
package log.dispatch;

import android.util.Log;

import com.pellarix.framework.log.Exporter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface LogDispatcher extends LogSink, ExporterRegistry {

    class Impl implements LogDispatcher {

        public final Exporter[] emptyExporters = new Exporter[0];
        // Snapshot of exporterList, read by the dispatcher without locking.
        public volatile Exporter[] exporters = emptyExporters;
        /**
         * Copy-on-write and also locked below, so each add or remove and the array rebuild that
         * follows happen as one step relative to other registrations.
         */
        public final List<Exporter> exporterList = new CopyOnWriteArrayList<>();

        @Override
        public void log(int priority, String tag, String[] message, String[] stackString, long createAt) {
            // Priorities other than the six Log constants match no case, so the record is dropped.
            // For example, WARN goes to dispatcher.w, which calls w on each exporter in
            // registration order.
            switch (priority) {
                case Log.VERBOSE: {
                    dispatcher.v(tag, message, stackString, createAt);
                    break;
                }
                case Log.DEBUG: {
                    dispatcher.d(tag, message, stackString, createAt);
                    break;
                }
                case Log.INFO: {
                    dispatcher.i(tag, message, stackString, createAt);
                    break;
                }
                case Log.WARN: {
                    dispatcher.w(tag, message, stackString, createAt);
                    break;
                }
                case Log.ERROR: {
                    dispatcher.e(tag, message, stackString, createAt);
                    break;
                }
                case Log.ASSERT: {
                    dispatcher.wtf(tag, message, stackString, createAt);
                    break;
                }
            }
        }

        /**
         * Internal fan-out Exporter; addExporter rejects it, so it never sits in the exporter list
         * and its calls cannot loop back into itself.
         */
        public final Exporter dispatcher = new Exporter() {

            @Override
            public synchronized void v(String tag, String[] message, String[] stackString, long createAt) {
                // Reading the volatile field once means the whole loop uses one snapshot, even if
                // an exporter is added or removed meanwhile.
                Exporter[] exportersArray = exporters;
                for (Exporter exporter : exportersArray) {
                    exporter.v(tag, message, stackString, createAt);
                }
            }

            @Override
            public synchronized void d(String tag, String[] message, String[] stackString, long createAt) {
                Exporter[] exportersArray = exporters;
                for (Exporter exporter : exportersArray) {
                    exporter.d(tag, message, stackString, createAt);
                }
            }

            @Override
            public synchronized void i(String tag, String[] message, String[] stackString, long createAt) {
                Exporter[] exportersArray = exporters;
                for (Exporter exporter : exportersArray) {
                    exporter.i(tag, message, stackString, createAt);
                }
            }

            @Override
            public synchronized void w(String tag, String[] message, String[] stackString, long createAt) {
                Exporter[] exportersArray = exporters;
                for (Exporter exporter : exportersArray) {
                    exporter.w(tag, message, stackString, createAt);
                }
            }

            @Override
            public synchronized void e(String tag, String[] message, String[] stackString, long createAt) {
                Exporter[] exportersArray = exporters;
                for (Exporter exporter : exportersArray) {
                    exporter.e(tag, message, stackString, createAt);
                }
            }

            @Override
            public synchronized void wtf(String tag, String[] message, String[] stackString, long createAt) {
                Exporter[] exportersArray = exporters;
                for (Exporter exporter : exportersArray) {
                    exporter.wtf(tag, message, stackString, createAt);
                }
            }

            // Only the per-level methods are supported here; this entry point always throws, so
            // records must arrive through Impl.log.
            @Override
            public synchronized void log(int priority, String tag, String[] message, String[] stackString, long createAt) {
                throw new UnsupportedOperationException("not support log(int priority, String tag, String message) method");
            }
        };

        @Override
        public void addExporter(Exporter sink) {
            if (sink == null) {
                throw new NullPointerException("exporter == null");
            }
            // Planting the dispatcher into itself would make each level method call itself again
            // until the stack overflows.
            if (sink == dispatcher) {
                throw new IllegalArgumentException("Cannot plant Exporter into itself.");
            }
            synchronized (exporterList) {
                exporterList.add(sink);
                exporters = exporterList.toArray(new Exporter[exporterList.size()]);
            }
        }

        @Override
        public void removeExporter(Exporter sink) {
            synchronized (exporterList) {
                // An exporter that is not registered leaves the snapshot as it was; for duplicates
                // only the first entry is removed.
                if (!exporterList.remove(sink)) {
                    return;
                }
                exporters = exporterList.toArray(new Exporter[exporterList.size()]);
            }
        }

        @Override
        public void clearExporters() {
            synchronized (exporterList) {
                exporterList.clear();
                exporters = emptyExporters;
            }
        }
    }

}
