// Stand-in for the outside library class at.letto.plugins.dto.PluginQuestionDto (not available here).
package at.letto.plugins.dto;

import at.letto.math.VarHash;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The question data handed to a plugin: texts, maxima code, dataset number and the variable sets. */
@Data @NoArgsConstructor @AllArgsConstructor
public class PluginQuestionDto implements Serializable {
    private int id;
    private String name;
    private String maximadefs;
    private String moodlemac;
    private double maxPoints;
    private String questionText;
    private String maxima;
    private String nsBack;
    private String nsUser;
    private int dsNr;
    private VarHash vars;
    private VarHash cvars;
    private VarHash varsMaxima;
    private VarHash mvars;
    private List<PluginSubQuestionDto> subQuestions = new ArrayList<>();
    private List<String> images = new ArrayList<>();

    public PluginQuestionDto(int id, String name, String maximadefs, String moodlemac, double maxPoints,
                             String questionText, String maxima, String nsBack, String nsUser, int dsNr,
                             VarHash vars, VarHash cvars, VarHash varsMaxima, VarHash mvars) {
        this(id, name, maximadefs, moodlemac, maxPoints, questionText, maxima, nsBack, nsUser, dsNr,
                vars, cvars, varsMaxima, mvars, new ArrayList<>(), new ArrayList<>());
    }

    /** Copy whose variable sets and lists can be changed without touching this one. */
    @Override
    public PluginQuestionDto clone() {
        List<PluginSubQuestionDto> sqs = new ArrayList<>();
        subQuestions.forEach(sq -> sqs.add(new PluginSubQuestionDto(sq.getName(), sq.getGrade())));
        return new PluginQuestionDto(id, name, maximadefs, moodlemac, maxPoints, questionText, maxima, nsBack, nsUser, dsNr,
                copy(vars), copy(cvars), copy(varsMaxima), copy(mvars), sqs, new ArrayList<>(images));
    }

    private static VarHash copy(VarHash v) {
        return v == null ? null : new VarHash(v);
    }
}
