package beans;

import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.QuestionDTO;

import beans.tools.DatasetService;

import jakarta.enterprise.context.SessionScoped;
import jakarta.inject.Inject;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

/** Adds datasets to the question open in the editor. */
@SessionScoped
@Getter
@Setter
public class DatasetBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Range of a dataset created by name only. */
    public static final String DEFAULT_BEREICH = "[1,10]";

    @Inject private EditQuestionBean editQuestion;
    @Inject private ErrMsg DTO;

    private final DatasetService dsService = new DatasetService();

    private DatasetDefinitionDTO selectedDataset;
    /** Name of the dataset to insert. */
    private String insNewDS = "";

    /** Starts editing: the name field shows the selected dataset, or is empty for a new one. */
    public void editDatasetStart() {
        insNewDS = selectedDataset == null ? "" : selectedDataset.getName();
    }

    /** Adds a dataset named insNewDS with the default range to the question and selects it. */
    public void insertDataset() {
        QuestionDTO q = editQuestion.getQ();
        if (q == null || insNewDS == null || insNewDS.isBlank()) return;
        String name = insNewDS.trim();
        if (q.getDatasetDefinitions().stream().anyMatch(d -> name.equals(d.getName()))) {
            DTO.err("err.msg.ds.exists", name);
            return;
        }
        selectedDataset = dsService.newDatasetDefinitionDTO(q, name, DEFAULT_BEREICH, "");
        q.getDatasetDefinitions().add(selectedDataset);
        insNewDS = "";
    }
}
