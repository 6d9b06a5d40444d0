package log.dispatch;

import com.pellarix.framework.log.Exporter;

public interface ExporterRegistry {
    void addExporter(Exporter exporter);

    void removeExporter(Exporter exporter);

    void clearExporters();
}
