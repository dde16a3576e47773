/*
 * Builds the version-1 export payloads (the nested ExportCategoryV1, ExportQuestionV1 and
 * ExportLehrerKlasseV1, plus ExportSubQuestionV1) from category trees, questions, subquestions and
 * teacher classes. Each call fetches current data through the edit service taken from the
 * configuration. map_cat_v1 walks a category tree recursively and loads every listed question in
 * full through loadQuestion. map_lk first swaps the given teacher class for the matching entry
 * from the service's school-year tree, then adds the test contents behind its activities.
 * JSON_MAPPER is also used by ImportExportBean to write downloads and read uploads.
 */
package service.export;

import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.klasse.KlasseDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.schuljahr.SchuljahrDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.edit.restclient.EditService;
import at.letto.export.dto.ImportExportDto;
import at.letto.export.dto.questions.ExportSubQuestionV1;
import at.letto.security.LettoToken;

import beans.CategoryTreeNode;

import conf.MicroServiceConfiguration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * Bildet Kategorien, Fragen, Teilfragen und Lehrer-Klassen auf die Nutzlasten des Exports
 * (Version 1) ab. Die Methoden greifen nur auf den Edit-Service zu, nicht auf FacesContext.
 */
public class ExportMapService {

    /** JSON-Abbildung zwischen Daten- und Export-Klassen (ohne "@class" auf die Zielklasse). */
    static final ObjectMapper JSON_MAPPER = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(MapperFeature.USE_BASE_TYPE_AS_DEFAULT_IMPL)
            .build();

    /**
     * Taken once in the constructor, so every mapping in this instance talks to the same edit
     * service.
     */
    private final EditService editService;

    public ExportMapService(MicroServiceConfiguration mc) {
        this.editService = mc.getEditService();
    }

    /** Kategorie mit allen Fragen und Unterkategorien. */
    public ExportCategoryV1 map_cat_v1(CategoryTreeDto c, LettoToken token) {
        // The nested lists start empty, so questions and subcategories can be appended directly.
        ExportCategoryV1 e = new ExportCategoryV1();
        e.setId(c.getId());
        e.setName(c.getName());
        // Only the ids of the list entries are used, and each question is then loaded in full, so
        // a category with n questions costs n + 1 service calls. When the list call returns no
        // data, the category is exported without questions.
        List<QuestionListDTO> ql = editService.question.loadQuestionsInCategory(c.getId(), 0, token.getToken()).getData();
        if (ql != null)
            for (QuestionListDTO q : ql) e.getQuestions().add(loadQuestion(q.getId(), token));
        // Recursion follows the tree, so the depth of the result equals the depth of the category
        // subtree.
        for (CategoryTreeDto sub : c.getCategories()) e.getCategories().add(map_cat_v1(sub, token));
        return e;
    }

    public ExportQuestionV1 map_question_v1(QuestionListDTO q, LettoToken token) {
        // The list entry supplies only the id; the full question is fetched through loadQuestion.
        return new ExportQuestionV1(loadQuestion(q.getId(), token));
    }

    public ExportQuestionV1 map_questionDto_v1(QuestionDTO q, LettoToken token) {
        // The token is not needed here: the given DTO is wrapped as it stands, without a reload.
        return new ExportQuestionV1(q);
    }

    public ExportSubQuestionV1 map_subQuestionDto_v1(SubQuestionDTO sq, LettoToken token) {
        // convertValue writes sq to a JSON tree and binds it to the export class; properties the
        // target lacks are dropped, because FAIL_ON_UNKNOWN_PROPERTIES is off.
        return JSON_MAPPER.convertValue(sq, ExportSubQuestionV1.class);
    }

    /** Lehrer-Klasse im aktuellen Stand des Edit-Service (der Baumknoten kann älter sein), mit dem Inhalt ihrer Tests. */
    public ExportLehrerKlasseV1 map_lk(LehrerKlasseDto lk, LettoToken token) {
        // Every teacher class in every class of every school year is compared by id. The last
        // match replaces lk; with no match or no data, the passed object is used.
        List<SchuljahrDto> sj = editService.lehrerKlasse.loadLehrerSchuljahre(true, token.getToken()).getData();
        if (sj != null)
            for (SchuljahrDto j : sj) for (KlasseDto k : j.getKlassen()) for (LehrerKlasseDto l : k.getLehrerKlassen())
                if (l.getId() == lk.getId()) lk = l;
        ExportLehrerKlasseV1 e = new ExportLehrerKlasseV1(lk);
        // Only activities whose test id is above zero add an entry, so the tests list follows the
        // order of those activities. The service data is added as returned.
        for (ActivityDto a : lk.getActivities())
            if (a.getIdTest() != null && a.getIdTest() > 0) e.getTests().add(editService.tests.loadTestInhalt(a.getIdTest(), token.getToken()).getData());
        return e;
    }

    /** Kategorie eines Baumknotens samt Unterkategorien; läuft auch im Hintergrund-Thread. */
    public ImportExportDto map_v1(CategoryTreeNode node, LettoToken token) {
        // The node's category is exported together with its whole subtree.
        return map_cat_v1(node.get(), token);
    }

    private QuestionDTO loadQuestion(int id, LettoToken token) {
        QuestionDTO q = editService.question.loadQuestion(id, token.getToken()).getData();
        // An unreadable question aborts the whole export of a category instead of leaving a gap in
        // its list.
        if (q == null) throw new IllegalStateException("Frage " + id + " nicht lesbar");
        return q;
    }

    /** Export einer Kategorie: Fragen und Unterkategorien. */
    @Data @NoArgsConstructor @EqualsAndHashCode(callSuper = true)
    public static class ExportCategoryV1 extends ImportExportDto {
        private int id;
        private String name;
        /**
         * Filled with full question DTOs in the order the list call returned them.
         */
        private List<QuestionDTO> questions = new ArrayList<>();
        private List<ExportCategoryV1> categories = new ArrayList<>();
    }

    /** Export einer vollständigen Frage. */
    @Data @NoArgsConstructor @EqualsAndHashCode(callSuper = true)
    public static class ExportQuestionV1 extends ImportExportDto {
        /**
         * The complete question DTO, exported without conversion.
         */
        private QuestionDTO question;

        public ExportQuestionV1(QuestionDTO question) {
            this.question = question;
        }
    }

    /** Export einer Lehrer-Klasse mit ihren Aktivitäten und den Tests (samt Fragen) darunter. */
    @Data @NoArgsConstructor @EqualsAndHashCode(callSuper = true)
    public static class ExportLehrerKlasseV1 extends ImportExportDto {
        private LehrerKlasseDto lehrerKlasse;
        /**
         * Test contents loaded for the activities of lehrerKlasse; importActivity later matches
         * them to activities by test id.
         */
        private List<TestInhaltDto> tests = new ArrayList<>();

        public ExportLehrerKlasseV1(LehrerKlasseDto lehrerKlasse) {
            this.lehrerKlasse = lehrerKlasse;
        }
    }
}
