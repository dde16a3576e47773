// Stand-in for the outside library enum at.letto.tools.enums.QuestionType (not available here).
package at.letto.tools.enums;

public enum QuestionType {
    LinkedQuestion, MoodleCalculated, MoodleCalculated_Multi, MoodleCalculated_Simple, MoodleCloze, MoodleClozeCalc,
    MoodleDescription, MoodleEssay, MoodleMatching, MoodleMultichoice, MoodleNumerical, MoodleRandomsMatch,
    MoodleShortAnswer, MoodleTrueFalse;

    /** The type with this name (case ignored), or null for an unknown name. */
    public static QuestionType getType(String name) {
        if (name == null) return null;
        for (QuestionType t : values())
            if (t.name().equalsIgnoreCase(name.trim())) return t;
        return null;
    }
}
