// Stand-in for the outside library class at.letto.edit.fremdservice.CreatePluginDto (not available here).
package at.letto.edit.fremdservice;

import java.util.Collection;
import java.util.stream.Collectors;

import at.letto.config.LeTToProperties;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.globalinterfaces.ImageService;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.dto.PluginSubQuestionDto;
import at.letto.question.dto.VarHashes;
import at.letto.question.restclient.QuestionRestService;

/** Builds the data that plugins of a question get. */
public class CreatePluginDto {

    /**
     * The variable sets of dataset dsNr come from the question service (of the other school when fr is
     * given). The math form carries the variable sets, the text form the question text instead.
     */
    public static PluginQuestionDTOs loadPluginQuestionDto(int dsNr, QuestionDTO q, QuestionRestService qs, ImageService img,
                                                           FremdServices fr, String token, LeTToProperties props) {
        VarHashes v = fr != null ? fr.getQuestionService().loadVarhashes(q.getId(), dsNr, fr.getToken()).getData()
                : qs.loadVarhashes(q.getId(), dsNr, token).getData();
        if (v == null) v = new VarHashes();
        PluginQuestionDto math = new PluginQuestionDto(q.getId(), q.getName(), props.propertyString("maximadefs"), props.propertyString("moodlemac"),
                q.getPunkte(), null, q.getMaxima(), null, null, dsNr, v.getVars(), v.getCvars(), v.getVarsMaxima(), v.getMvars());
        math.setSubQuestions(q.getSubQuestions().stream().map(sq -> new PluginSubQuestionDto(sq.getName(), sq.getGrade())).collect(Collectors.toList()));
        math.setImages(q.getMoodleTexte().stream().map(t -> t.getFiles()).flatMap(Collection::stream)
                .map(f -> f.getMd5() + "." + f.getExtension()).collect(Collectors.toList()));
        PluginQuestionDto txt = math.clone();
        txt.setQuestionText(q.getQuestionText().getText());
        txt.setVars(null);
        txt.setCvars(null);
        txt.setVarsMaxima(null);
        txt.setMvars(null);
        return new PluginQuestionDTOs(math, txt);
    }
}
