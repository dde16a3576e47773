package beans.tools.dto;

/** The kind of element selected last; its name is also the help key. */
public enum SelTree {
    Kategorie, Test, Question, TestQuestion, SubQuestion
}
