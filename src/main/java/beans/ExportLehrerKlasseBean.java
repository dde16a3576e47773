/*
 * Exports one teacher class (LehrerKlasseDto) through ImportExportBean, for the current view.
 * Three checkboxes, all true by default, become string entries in the parameter map sent with the
 * export.
 */
package beans;

import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;

import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import service.export.ExportMapService;
import service.export.ImportExportBean;

@Named("exportLk")
@ViewScoped
public class ExportLehrerKlasseBean extends EditBase implements Serializable {
    private static final long serialVersionUID = -1L;

    @Inject private ImportExportBean export;
    private boolean onlineTests = true;
    private boolean klassenweiseBeurteilungen = true;
    private boolean onlyQuestionIDs = true;
    private LehrerKlasseDto lk;


    /**
     * lk must be set first, since its name is read for the title. A new ExportMapService is built
     * from the microservice configuration on each call. Each flag is sent as "true" or "false",
     * together with mode "exp_activities" and target "lto". ExportMapService::map_lk is the
     * mapping function applied to lk.
     */
    public void exportLk() {
        ExportMapService exportMapService = new ExportMapService(config.getMicroServiceConfiguration());
        Map<String,String> print_params = new HashMap<>();
        print_params.put("modus","exp_activities");
        print_params.put("onlineTests",""+onlineTests);
        print_params.put("klassenweiseBeurteilungen",""+klassenweiseBeurteilungen);
        print_params.put("onlyQuestionIDs",""+onlyQuestionIDs);
        print_params.put("target","lto");
        export.export(ExportMapService::map_lk,exportMapService,lk,"Druck "+lk.getName(),print_params);
    }

    public ImportExportBean getExport() {
        return export;
    }

    public boolean isOnlineTests() {
        return onlineTests;
    }

    public boolean isKlassenweiseBeurteilungen() {
        return klassenweiseBeurteilungen;
    }

    public boolean isOnlyQuestionIDs() {
        return onlyQuestionIDs;
    }

    public LehrerKlasseDto getLk() {
        return lk;
    }

    public void setExport(ImportExportBean export) {
        this.export = export;
    }

    public void setOnlineTests(boolean onlineTests) {
        this.onlineTests = onlineTests;
    }

    public void setKlassenweiseBeurteilungen(boolean klassenweiseBeurteilungen) {
        this.klassenweiseBeurteilungen = klassenweiseBeurteilungen;
    }

    public void setOnlyQuestionIDs(boolean onlyQuestionIDs) {
        this.onlyQuestionIDs = onlyQuestionIDs;
    }

    public void setLk(LehrerKlasseDto lk) {
        this.lk = lk;
    }
}
