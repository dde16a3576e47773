package beans.tools;

/** What a clipboard entry holds. */
public enum CopyType {
    QuestionList, TestQuestionList, Category, Test, Aktivitaet
}
