// Stand-in for the outside library class at.letto.export.dto.questions.ExportSubQuestionV1 (not available here).
package at.letto.export.dto.questions;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.KompetenzSubquestionDTO;
import at.letto.export.dto.ImportExportDto;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schwierigkeit;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/** Export format (version 1) of a single subquestion; property names as in SubQuestionDTO. */
@Data @NoArgsConstructor @EqualsAndHashCode(callSuper = true)
public class ExportSubQuestionV1 extends ImportExportDto {
    private long id;
    private String name;
    private SQMODE mode;
    private int grade;
    private String pluginInfo;
    private Schwierigkeit schwierigkeit;
    private AntwortenMischen antwortenMischen;
    private List<AnswerDTO> answers = new ArrayList<>();
    private List<KompetenzSubquestionDTO> kompetenzen = new ArrayList<>();
}
