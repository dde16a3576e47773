// Stand-in for the outside REST client at.letto.export.restclient.ExportService (not available here): works in-process.
package at.letto.export.restclient;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import at.letto.export.dto.ImportExportDto;

/** The export server: writes each export as a JSON file "clientID.json" into the export folder. */
public class ExportService implements Serializable {

    private static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private final String exportPath;

    public ExportService(String exportPath) { this.exportPath = exportPath; }

    /** Writes {"clientID", "params", "data"} and returns the written file. */
    public File exportData(ImportExportDto dto, String clientID, Map<String, String> params) {
        Map<String, Object> export = new LinkedHashMap<>();
        export.put("clientID", clientID);
        export.put("params", params);
        export.put("data", dto);
        File f = new File(exportPath, clientID.replaceAll("[^\\w.\\-]", "_") + ".json");
        try {
            f.getParentFile().mkdirs();
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(f, export);
        } catch (Exception e) { throw new IllegalStateException("export not written: " + f, e); }
        return f;
    }
}
