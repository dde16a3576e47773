// Stand-in for the outside library class at.letto.data.dto.question.DatasetDefinitionDTO (not available here).
package at.letto.data.dto.question;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A dataset (random variable) of a question: range, unit and the generated values. Equality is identity. */
@Getter @Setter @ToString @NoArgsConstructor
public class DatasetDefinitionDTO implements Serializable {
    private int id;
    private String name = "";
    /** Range definition, e.g. "[1,10]" or "import ...". */
    private String zahlenbereich = "";
    private String items = "";
    private String einheit = "";
    /** The generated values, one per dataset number. */
    private List<String> dataset_items = new ArrayList<>();
    @ToString.Exclude @JsonIgnore
    private QuestionDTO parent;
}
