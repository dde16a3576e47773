/*
 * Shows a preview of one question's computed results for a chosen dataset number. Either
 * loadQuestion overload sets the current question, and loadResults then asks the question
 * microservice for that question and dataset. It keeps one QuestionPreviewResult for each
 * subquestion name that matches a result key. changeDataset steps through the datasets and reloads
 * the same question, so a question must be loaded first.
 */
package beans;

import at.letto.data.dto.question.QuestionDTO;
import at.letto.question.dto.datasetResults.DatasetItem;
import at.letto.question.restclient.QuestionRestService;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.html.HTMLtool;

import conf.MicroServiceConfiguration;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.io.Serial;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Named("qprev")
@ViewScoped
@Data
@EqualsAndHashCode(callSuper = true)
public class QuestionPreviewBean extends EditBase implements Serializable {

    @Serial
    private static final long serialVersionUID = -1;

    /** QuestionService: auf QuestionServiceMicroservice geladen */
    private QuestionRestService questionService;
    /** Vorschau der Aktuellen Frage */
    private QuestionDTO q;
    /**
     * The dataset index, held between 0 and 39 by changeDataset and kept when another question is
     * loaded.
     */
    private int dsNr = 0;
    private Map<String, QuestionPreviewResult> previewResults;

    @PostConstruct
    public void init() {
        MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
        questionService = mc.getQuestionService();
    }

    public void changeDataset(int d) {
        // For example, dsNr 38 with d 5 becomes 43, which is then clamped to 39.
        dsNr += d;
        if (dsNr>39) dsNr = 39;
        if (dsNr<0)  dsNr = 0;
        loadResults(q.getId(), dsNr, login.getLoginToken());
    }

    public void loadQuestion(int id) {
        q = DTO.get(getEditService().question.loadQuestion(id, login.getLoginToken()));
        loadResults(q.getId(), dsNr, login.getLoginToken());
    }
    public void loadQuestion(QuestionDTO q) {
        this.q = q;
        loadResults(q.getId(), dsNr, login.getLoginToken());
    }

    private void loadResults(int id, int dsNr, String token) {
        // A new insertion-ordered map is made for each load, so entries from an earlier dataset
        // never remain. Entries follow the iteration order of the returned map.
        previewResults = new LinkedHashMap<>();
        Map<String, DatasetItem> res = DTO.get(getQuestionService().loadResult(id, dsNr, token));
        res.keySet().forEach(k-> {
            // Result keys with no subquestion of the same name in q are skipped, so q must be the
            // question whose id was requested.
            q.getSubQuestions().stream().filter(sq->sq.getName().equals(k)).findFirst().ifPresent(sq-> {
                SQMODE m = sq.getMode();
                // Choice, assignment, text, free-text, boolean and image subquestions are marked
                // not to show TeX. A null mode, or any other mode, gets showTex true.
                boolean showText = (m != null && (m.equals(SQMODE.MULTICHOICE) || m.equals(SQMODE.SINGLECHOICE) ||
                        m.equals(SQMODE.ZUORDNUNG) || m.equals(SQMODE.TEXT) ||
                        m.equals(SQMODE.FREITEXT) || m.equals(SQMODE.BOOLSCH) || m.equals(SQMODE.IMAGE)));
                DatasetItem ds = res.get(k);
                // The value is converted in place with HTMLtool.XMLToString, and that same item is
                // stored in the result.
                ds.setWert(HTMLtool.XMLToString(ds.getWert()));
                QuestionPreviewResult r = new QuestionPreviewResult(m, res.get(k), !showText, k);
                previewResults.put(k, r);
            });
        });
    }
}
