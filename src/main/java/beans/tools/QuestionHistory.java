package beans.tools;

import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.question.list.QuestionListDTO;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.io.Serializable;

/** An entry of the list of recently opened questions; equal when the question id is equal. */
@Getter
@AllArgsConstructor
public class QuestionHistory implements Serializable {
    private QuestionListDTO q;
    private CategoryTreeDto cat;

    @Override
    public boolean equals(Object o) {
        return o instanceof QuestionHistory h && h.q.getId() == q.getId();
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(q.getId());
    }
}
