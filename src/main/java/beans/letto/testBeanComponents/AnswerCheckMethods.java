package beans.letto.testBeanComponents;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;

/** Prüfungen von Schülerantworten. */
public class AnswerCheckMethods {

    private AnswerCheckMethods() {
    }

    /** true, wenn keine Antwort vorliegt oder alle Teilantworten leer sind. */
    public static boolean isEmpty(TestAntwortDto a) {
        return a == null || a.getAntwort() == null
                || a.getAntwort().values().stream().allMatch(v -> v == null || v.isBlank());
    }
}
