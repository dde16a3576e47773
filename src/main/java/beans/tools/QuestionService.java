package beans.tools;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.KompetenzSubquestionDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.tools.enums.Level;
import at.letto.tools.enums.SQMODE;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Operations on the subquestions and answers of a question in the editor. */
public class QuestionService {

    private static final Pattern qName = Pattern.compile("Q(\\d+)");

    /** All answers of all subquestions in order, with their back-links set. Empty without a question. */
    public static List<AnswerDTO> getNewAnswers(QuestionDTO q) {
        List<AnswerDTO> ret = new ArrayList<>();
        if (q == null) return ret;
        for (SubQuestionDTO sq : q.getSubQuestions()) {
            sq.setParent(q);
            for (AnswerDTO a : sq.getAnswers()) {
                a.setParent(sq);
                ret.add(a);
            }
        }
        return ret;
    }

    /** The points of the question are the sum of the grades of its subquestions. */
    public static void calcPunkte(QuestionDTO q) {
        q.setPunkte(q.getSubQuestions().stream().mapToInt(SubQuestionDTO::getGrade).sum());
    }

    public static void delSubQuestion(QuestionDTO q, String name) {
        q.getSubQuestions().removeIf(sq -> {
            if (!name.equals(sq.getName())) return false;
            sq.setParent(null);
            return true;
        });
    }

    /** The first answer of the subquestion; a subquestion without answers gets an empty one. */
    public static AnswerDTO getFirstAnswer(SubQuestionDTO sq) {
        if (sq.getAnswers().isEmpty()) sq.getAnswers().add(new AnswerDTO(sq));
        return sq.getAnswers().get(0);
    }

    /**
     * Inserts a subquestion with the next free name Qn at pos (-1 appends), with one answer and,
     * for idKompetenz > 0, a competence. Returns the tag "[Qn]" for the question text.
     */
    public static String insSubQuestion(QuestionDTO q, int pos, SQMODE mode, int idKompetenz, Level level,
                                        String kompetenz, String toleranz, int fraction) {
        SubQuestionDTO sq = new SubQuestionDTO(q);
        sq.setName(nextName(q));
        sq.setMode(mode);
        AnswerDTO a = new AnswerDTO(sq);
        a.setFraction(fraction);
        a.setTolerance(toleranz);
        sq.getAnswers().add(a);
        if (idKompetenz > 0) sq.getKompetenzen().add(new KompetenzSubquestionDTO(0, sq, idKompetenz, level, kompetenz));
        if (pos < 0 || pos > q.getSubQuestions().size()) q.getSubQuestions().add(sq);
        else q.getSubQuestions().add(pos, sq);
        return "[" + sq.getName() + "]";
    }

    /** Q followed by one more than the highest number used, e.g. Q3 after Q0 and Q2. */
    public static String nextName(QuestionDTO q) {
        int max = -1;
        for (SubQuestionDTO sq : q.getSubQuestions()) {
            Matcher m = qName.matcher(sq.getName() == null ? "" : sq.getName());
            if (m.matches()) max = Math.max(max, Integer.parseInt(m.group(1)));
        }
        return "Q" + (max + 1);
    }
}
