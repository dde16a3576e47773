/*
 * Edits the warning comment attached to a question in the question list. loadMsg picks the list
 * entry and copies its comment text and icon into the bean, and the page then edits message.
 * saveMsg or delMsg write the change through the edit service and update the list entry, plus the
 * editor's copy when the same question is open there. Both then re-render the questionList
 * component by its client id.
 */
package beans;

import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.list.QuestionCommentDTO;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.question.list.SaveQuestionDto;
import at.letto.tools.enums.IconType;

import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.primefaces.PrimeFaces;

@Named("warning")
@ViewScoped
@Data
@EqualsAndHashCode(callSuper = true)
public class QuestionWarningBean extends EditBase implements Serializable {

    @Serial
    private static final long serialVersionUID = -1;

    @Inject
    private QuestionListBean questionListBean;

    /** Text der Warnmeldung */
    private String message = "";
    private QuestionListDTO qu;
    private IconType icon;

    /** die zu bearbeitende Frage für die Warnung übergeben */
    public void loadMsg(QuestionListDTO qu) {
        // message is cleared first so that an entry without a comment shows empty text; icon is
        // replaced only when a comment exists.
        message = "";
        this.qu = qu;
        if (qu!=null && qu.getQuestionComment()!=null) {
            message = qu.getQuestionComment().getMessage();
            icon = qu.getQuestionComment().getIcon();
        }
    }

    /** Speichern der Warnmeldung */
    public void saveMsg(IconType icon) {
        this.icon = icon;
        // The comment is built with id 0 from the current message and the chosen icon. The list
        // entry takes it only when the service returned a question.
        QuestionCommentDTO c = new QuestionCommentDTO(0, qu.getId(), message, icon);
        QuestionDTO q = DTO.get(editService.question.saveQuestionComment(c, login.getLoginToken()));
        if (q!=null) qu.setQuestionComment(c);
        // die im Editor offene Frage behält den neuen Kommentar beim nächsten Speichern
        if (q!=null && editQuestion.getQ()!=null && editQuestion.getQ().getId()==qu.getId()) editQuestion.getQ().setQuestionComment(q.getQuestionComment());
        // Re-renders questionListForm:questionList so the list shows the changed warning.
        PrimeFaces.current().ajax().update("questionListForm:questionList");
    }

    /** Löschen der Warnmeldung */
    public void delMsg() {
        // Removal goes through a full question save: the stored question is loaded, its comment is
        // cleared and the question is saved again through SaveQuestionDto.
        QuestionDTO q = DTO.get(editService.question.loadQuestion(qu.getId(), login.getLoginToken()));
        q.setQuestionComment(null);
        SaveQuestionDto save = new SaveQuestionDto(q, 0, 0);
        q = DTO.get(editService.question.saveQuestion(save, login.getLoginToken()));
        // aktuelle Frage aktualisieren
        if (q!=null) {
            // The editor gets the saved copy only when it shows this same question, so other open
            // questions are left unchanged.
            if (editQuestion.getQ()!=null && editQuestion.getQ().getId()==qu.getId()) editQuestion.setQ(q);
            qu.setQuestionComment(null);
        }
        PrimeFaces.current().ajax().update("questionListForm:questionList");
    }

    public String buttonClass(IconType type) {
        // The selected icon's button gets no extra class and every other button is outlined; with
        // no icon set, all buttons are outlined.
        if (icon!=null && icon.equals(type)) return "";
        return "ui-button-outlined";
    }


}
