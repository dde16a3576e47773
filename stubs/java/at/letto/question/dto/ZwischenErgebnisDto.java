// Stand-in for the outside library class at.letto.question.dto.ZwischenErgebnisDto (not available here).
package at.letto.question.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** An intermediate result of a calculation: variable name, value and unit. */
@Data @NoArgsConstructor @AllArgsConstructor
public class ZwischenErgebnisDto implements Serializable {
    private String name;
    private String wert;
    private String einheit;
}
