// Stand-in for the outside library class at.letto.edit.dto.conf.UserLettoConfigDto (not available here).
package at.letto.edit.dto.conf;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** Personal settings of a user: design, language and the LaTeX parameters for printouts. */
@Data @NoArgsConstructor
public class UserLettoConfigDto implements Serializable {
    private boolean darkDesign;
    private String lang = "de";
    private String docInitParameter = "";
    private String docStartParameter = "";
    private String docEndParameter = "";
    private String docInitQuestionParameter = "";
    private String docStartQuestionParameter = "";
    private String docInitTestParameter = "";
    private String docStartTestParameter = "";
    private String rdpFragen_sty = "";
}
