/*
 * Exports data either as a JSON download or through the export service, and imports uploaded JSON
 * files through the edit service. An export maps the data with an ExportMapper and the login
 * token, then uses the "target" parameter to pick between download and service. An import parses
 * the upload into an ImportExportDto with the shared JSON_MAPPER. The payload's runtime class and
 * the keys "idcategory" or "idLk" then choose between category/question import and activity
 * import. After a category or activity import, the matching tree is reloaded and re-rendered.
 */
package service.export;

import at.letto.data.dto.activity.ActivityChangeDto;
import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.activity.InsertHtmlActivities;
import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.list.SaveQuestionDto;
import at.letto.edit.restclient.EditService;
import at.letto.export.dto.ExportIdV1;
import at.letto.export.dto.ImportExportDto;
import at.letto.security.LettoToken;

import beans.ErrMsg;
import beans.TestTreeBean;
import beans.TreeBean;
import beans.login.LoginEdit;

import conf.Config;

import jakarta.enterprise.context.SessionScoped;
import jakarta.enterprise.inject.Instance;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.apache.commons.io.FilenameUtils;
import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Export und Import von Kategorien, Fragen, Teilfragen, Tests und Lehrer-Klassen als JSON-Datei.
 * Die Ziele "lto" und "json" gehen als Download an den Browser, alle anderen (pdf, tex,
 * questionservice, ...) an den Export-Service.
 */
@Named("importExport")
@SessionScoped
public class ImportExportBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Supplies the token for mapping and saving, the session id for the default client id, and the
     * user id for question activities.
     */
    @Inject private LoginEdit login;
    @Inject private Config config;
    /**
     * Error and info messages go through this bean, and the service results used by the import
     * pass through its get method before their null checks.
     */
    @Inject private ErrMsg DTO;
    /**
     * Resolved with get() only when a reload is needed after an import.
     */
    @Inject private Instance<TreeBean> tree;
    @Inject private Instance<TestTreeBean> testTree;

    /** Bildet data mit fn ab und exportiert die Nutzlast je nach params "target". */
    public <C, T, R> void export(ExportMapper<C, T, R> fn, C ctx, T data, String title, Map<String, String> params) {
        // Mapping runs before the target is checked, so service exports load their data in this
        // request too.
        R payload = fn.map(ctx, data, login.getToken());
        String target = params.getOrDefault("target", "lto");
        // Both targets write the same JSON and differ only in the extension: title "Mathe" with
        // target "json" gives "Mathe.json".
        if (target.equals("lto") || target.equals("json")) {
            download(payload, title + "." + target);
        } else {
            // Without a given client id, one is built from the session id and the current time in
            // milliseconds, e.g. "abc-123".
            String clientID = params.getOrDefault("clientID", login.getSessionId() + "-" + System.currentTimeMillis());
            // Service targets need the payload to be an ImportExportDto; any other type fails on
            // this cast.
            config.getMicroServiceConfiguration().getExportService().exportData((ImportExportDto) payload, clientID, params);
            // Only the start is reported here.
            DTO.info("info.msg.export.started", title);
        }
    }

    /** Export mit Kommando (mode, z.B. "new"), Format ("lto", "json", "questionservice") und Client-Id. */
    public <C, T, R> void export(ExportMapper<C, T, R> fn, C ctx, T data, String title, String mode, String format, String clientID, Map<String, String> params) {
        // params must be mutable; existing "cmd" and "target" entries are overwritten.
        params.put("cmd", mode);
        params.put("target", format);
        // A null or empty clientID leaves any entry already in params, or the generated default.
        if (clientID != null && !clientID.isEmpty()) params.put("clientID", clientID);
        export(fn, ctx, data, title, params);
    }

    /** Export eines gespeicherten Objekts über seine Id. */
    public void export(ExportIdV1 id, String title, Map<String, String> params) {
        // The mapper returns the id object unchanged, so the ExportIdV1 itself is the payload, and
        // this bean serves only as the unused context.
        export((ImportExportBean b, ExportIdV1 d, LettoToken t) -> d, this, id, title, params);
    }

    /** Schreibt die Nutzlast als JSON-Datei in die Antwort (bei Ajax über einen Daten-Link). */
    private void download(Object payload, String fileName) {
        try {
            // Pretty-printed, so a downloaded file is readable.
            byte[] bytes = ExportMapService.JSON_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(payload);
            // Every character other than letters, digits, underscore, dot, hyphen and space
            // becomes "_": "Test 1/2.lto" gives "Test 1_2.lto".
            String name = fileName.replaceAll("[^\\w.\\- ]", "_");
            FacesContext fc = FacesContext.getCurrentInstance();
            // An Ajax response cannot carry a file, so a script builds a base64 data link and
            // clicks it in the browser.
            if (fc.getPartialViewContext().isAjaxRequest()) {
                PrimeFaces.current().executeScript("var a=document.createElement('a');"
                        + "a.href='data:application/json;base64," + Base64.getEncoder().encodeToString(bytes) + "';"
                        + "a.download='" + name.replace("'", "_") + "';document.body.appendChild(a);a.click();a.remove();");
                // Returning here leaves the Ajax response untouched; the reset below applies only
                // to full requests.
                return;
            }
            ExternalContext ec = fc.getExternalContext();
            // Anything already buffered is discarded before the headers and bytes are written.
            ec.responseReset();
            ec.setResponseContentType("application/json");
            ec.setResponseCharacterEncoding("UTF-8");
            ec.setResponseContentLength(bytes.length);
            ec.setResponseHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
            ec.getResponseOutputStream().write(bytes);
            // Stops JSF from rendering the page after the file bytes.
            fc.responseComplete();
        } catch (IOException e) {
            // Write failures surface as an unchecked exception to the caller.
            throw new UncheckedIOException(e);
        }
    }

    /** Liest eine hochgeladene Exportdatei. */
    public ImportExportDto sendImportDataAndGetData(FileUploadEvent e, Map<String, String> params) {
        try {
            // The whole upload is read in one call.
            return ExportMapService.JSON_MAPPER.readValue(e.getFile().getContent(), ImportExportDto.class);
        } catch (IOException ex) {
            // A parse error is reported with the file name, and null tells sendImportData to stop.
            DTO.err("err.msg.import.format", e.getFile().getFileName());
            return null;
        }
    }

    /**
     * Importiert eine Exportdatei: Kategorien und Fragen in die Kategorie "idcategory" (an
     * Position "pos"), die Aktivitäten einer Lehrer-Klasse in die Lehrer-Klasse "idLk".
     */
    public void sendImportData(FileUploadEvent e, Map<String, String> params) {
        ImportExportDto data = sendImportDataAndGetData(e, params);
        if (data == null) return;
        EditService es = config.getMicroServiceConfiguration().getEditService();
        String token = login.getLoginToken();
        // Without "pos" the value -1 is passed on; a non-numeric value throws
        // NumberFormatException.
        int pos = Integer.parseInt(params.getOrDefault("pos", "-1"));
        // "idcategory" is checked first, so with both keys present a teacher-class file is treated
        // as the wrong type.
        if (params.containsKey("idcategory")) {
            int idCat = Integer.parseInt(params.get("idcategory"));
            // A category file becomes a new subcategory of idCat; a question file is saved into
            // idCat directly.
            if (data instanceof ExportMapService.ExportCategoryV1 c) importCategory(es, c, idCat, pos, token);
            else if (data instanceof ExportMapService.ExportQuestionV1 q) importQuestion(es, q.getQuestion(), idCat, token);
            else DTO.err("err.msg.import.wrongType");
            // The tree is reloaded even after a wrong-type message.
            tree.get().reloadTree();
            PrimeFaces.current().ajax().update("tree");
        } else if (params.containsKey("idLk") && data instanceof ExportMapService.ExportLehrerKlasseV1 lk) {
            int idLk = Integer.parseInt(params.get("idLk"));
            List<ActivityDto> acts = lk.getLehrerKlasse().getActivities();
            // Top-level activities have no parent or a parent outside the file; children are
            // created by the recursion in importActivity. Example: folder 5 holding activities 6
            // and 7 starts only from 5.
            Set<Integer> ids = acts.stream().map(ActivityDto::getId).collect(Collectors.toSet());
            // die obersten Aktivitäten aus der Datei neu anlegen, Ordner mit ihrem Inhalt
            for (ActivityDto a : acts)
                if (a.getIdParentFolder() == null || !ids.contains(a.getIdParentFolder()))
                    importActivity(es, lk, a, idLk, 0, token);
            // The test tree is reloaded after the import.
            testTree.get().reloadTree(true);
            PrimeFaces.current().ajax().update("treeTests");
        } else {
            DTO.err("err.msg.import.wrongType");
        }
    }

    /** Legt eine Aktivität der Datei im Ordner idFolder an: Dokument, Frage, Link, Test mit seinen Fragen oder Ordner samt Inhalt. */
    private void importActivity(EditService es, ExportMapService.ExportLehrerKlasseV1 lk, ActivityDto a, int idLk, int idFolder, String token) {
        // A missing visibility counts as hidden.
        boolean visible = Boolean.TRUE.equals(a.getVisible());
        ActivityDto neu;
        // The kind is checked in order: document, question, then link, test or folder. The
        // document's extension comes from its name.
        if (a.getDokument() != null) {
            ActivityChangeDto d = DTO.get(es.lehrerKlasse.saveDocument(0, visible, idLk, idFolder, a.getName(), a.getDokument(),
                    FilenameUtils.getExtension(a.getDokument()), 0, token));
            neu = d == null ? null : d.getRetVal();
        } else if (a.getIdQuestion() != null && a.getIdQuestion() > 0) {
            // The first activity returned for the single question is used as the new activity.
            List<ActivityDto> l = DTO.get(es.lehrerKlasse.insHtmlQuestion(new InsertHtmlActivities(List.of(a.getIdQuestion()), idLk, idFolder, login.getToken().getIdUser()), token));
            neu = l == null ? null : l.get(0);
        } else {
            ActivityChangeDto ch = new ActivityChangeDto();
            ch.setIdLk(idLk);
            ch.setIdParentFolder(idFolder);
            ch.setName(a.getName());
            ch.setVisible(visible);
            // A link wins over a test id; without both, a folder is created.
            ch.setMode(a.getLink() != null ? ActivityChangeDto.CHANGE_MODE.LINK : a.getIdTest() != null && a.getIdTest() > 0 ? ActivityChangeDto.CHANGE_MODE.TEST : ActivityChangeDto.CHANGE_MODE.FOLDER);
            if (a.getLink() != null) ch.setLink(a.getLink().getLinkAdress());
            // der Test der Datei wird als neuer Test (Id 0) mit seinen Fragen gespeichert
            lk.getTests().stream().filter(t -> t.getIdTest() == a.getIdTest()).findFirst().ifPresent(t -> {
                t.setIdTest(0);
                ch.setTestInhalt(t);
            });
            ActivityChangeDto ret = DTO.get(es.lehrerKlasse.saveChangeTest(ch, token));
            neu = ret == null ? null : ret.getRetVal();
        }
        // When creation fails, the activity's children are skipped as well.
        if (neu == null) return;
        // Children are all file activities whose parent is a's id; they are created under the new
        // activity's id, and the full list is scanned once per activity.
        for (ActivityDto k : lk.getLehrerKlasse().getActivities())
            if (a.getId().equals(k.getIdParentFolder())) importActivity(es, lk, k, idLk, neu.getId(), token);
    }

    private void importCategory(EditService es, ExportMapService.ExportCategoryV1 c, int idParent, int pos, String token) {
        // Only the top category uses pos; subcategories below pass -1.
        CategoryTreeDto neu = DTO.get(es.category.insertCategory(idParent, c.getName(), pos, false, false, "", token));
        if (neu == null) return;
        // Questions are saved before subcategories are created.
        for (QuestionDTO q : c.getQuestions()) importQuestion(es, q, neu.getId(), token);
        for (ExportMapService.ExportCategoryV1 sub : c.getCategories()) importCategory(es, sub, neu.getId(), -1, token);
    }

    private void importQuestion(EditService es, QuestionDTO q, int idCat, String token) {
        // The ids are cleared on the file's DTO itself, so the question is stored as a new one in
        // idCat.
        QuestionDTO.clearIDs(q);
        q.setIdCategory(idCat);
        DTO.get(es.question.saveQuestion(new SaveQuestionDto(q, 0, -1), token));
    }
}
