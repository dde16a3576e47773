// Stand-in for the outside library class at.letto.edit.fremdservice.FremdServices (not available here).
package at.letto.edit.fremdservice;

import java.io.Serializable;

import at.letto.edit.restclient.EditService;
import at.letto.question.restclient.QuestionRestService;
import lombok.AllArgsConstructor;
import lombok.Getter;

/** The clients for another school's server, with the token valid there. */
@Getter @AllArgsConstructor
public class FremdServices implements Serializable {
    private String ip;
    private String school;
    private String token;
    private EditService editService;
    private QuestionRestService questionService;
}
