package beans;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.tools.enums.SQMODE;

import beans.tools.QuestionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cloze texts (MoodleCloze). In the editor every gap is written with its answers,
 * e.g. "Die Hauptstadt ist [[Q0: Wien|Vienna]]." Alternatives are separated by "|", a leading "~"
 * marks a wrong choice (then the gap is a multiple choice), and a gap without a name such as
 * "[[Wien]]" becomes a new subquestion. The stored text holds only the tags "[Q0]".
 */
public class Lueckentext {

    private static final Pattern tag = Pattern.compile("\\[(Q\\d+)]");
    private static final Pattern gap = Pattern.compile("\\[\\[(?:\\s*(Q\\d+)\\s*:)?(.*?)]]", Pattern.DOTALL);

    /** The question text with every tag [Qn] of a subquestion replaced by its gap with answers. */
    public static String getTextWithAnswers(QuestionDTO q) {
        String text = q.getQuestionText().getText() == null ? "" : q.getQuestionText().getText();
        Matcher m = tag.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Optional<SubQuestionDTO> sq = find(q, m.group(1));
            String rep = sq.isEmpty() ? m.group() : "[[" + m.group(1) + ": " + answers(sq.get()) + "]]";
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Builds the subquestions from the gaps of text and returns the text with the gaps replaced by
     * their tags. Subquestions whose tag no longer occurs are removed.
     */
    public static String setSubQuestionsFromText(QuestionDTO q, String text) {
        if (text == null) text = "";
        Matcher m = gap.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            SubQuestionDTO sq = name == null ? null : find(q, name).orElse(null);
            if (sq == null) {
                sq = new SubQuestionDTO(q);
                sq.setName(name != null ? name : QuestionService.nextName(q));
                sq.setMode(SQMODE.TEXT);
                q.getSubQuestions().add(sq);
            }
            sq.getAnswers().clear();
            boolean wrong = false;
            for (String opt : m.group(2).split("\\|")) {
                opt = opt.trim();
                AnswerDTO a = new AnswerDTO(sq);
                if (opt.startsWith("~")) {
                    wrong = true;
                    opt = opt.substring(1).trim();
                } else a.setFraction(100);
                a.setText(opt);
                sq.getAnswers().add(a);
            }
            if (wrong && sq.getMode() == SQMODE.TEXT) sq.setMode(SQMODE.MULTICHOICE);
            m.appendReplacement(sb, Matcher.quoteReplacement("[" + sq.getName() + "]"));
        }
        m.appendTail(sb);
        String result = sb.toString();
        List<SubQuestionDTO> unused = new ArrayList<>();
        for (SubQuestionDTO sq : q.getSubQuestions())
            if (!result.contains("[" + sq.getName() + "]")) unused.add(sq);
        q.getSubQuestions().removeAll(unused);
        return result;
    }

    private static Optional<SubQuestionDTO> find(QuestionDTO q, String name) {
        return q.getSubQuestions().stream().filter(sq -> name.equals(sq.getName())).findFirst();
    }

    private static String answers(SubQuestionDTO sq) {
        boolean choice = sq.getMode() == SQMODE.MULTICHOICE || sq.getMode() == SQMODE.SINGLECHOICE;
        List<String> l = new ArrayList<>();
        for (AnswerDTO a : sq.getAnswers()) l.add((choice && a.getFraction() <= 0 ? "~" : "") + (a.getText() == null ? "" : a.getText()));
        return String.join("|", l);
    }
}
