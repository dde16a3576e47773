// Stand-in for the outside library class at.letto.edit.FeedbackVersuch (not available here).
package at.letto.edit;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.tools.enums.Score;

/** Feedback colours for answers of a test attempt. */
public class FeedbackVersuch {

    /** Green for a correct answer, grey for an unscored one, orange for partial points, red for none; "" without an answer. */
    public static String getFeedbackColor(TestAntwortDto a) {
        if (a == null || a.getBewertung() == null) return "";
        if (a.getBewertung() == Score.OK) return "#9be39b";
        if (a.getBewertung() == Score.NotScored) return "#d9d9d9";
        return a.getPoints() > 0 ? "#f5c26b" : "#f08080";
    }
}
