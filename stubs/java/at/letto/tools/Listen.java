// Stand-in for the outside library class at.letto.tools.Listen (not available here).
package at.letto.tools;

import java.util.List;

import at.letto.data.dto.question.list.QuestionListDTO;

/** List helpers. */
public class Listen {

    /** Index of the entry with this id, or -1. */
    public static int indexOf(List<QuestionListDTO> list, int id) {
        for (int i = 0; i < list.size(); i++) if (list.get(i).getId() == id) return i;
        return -1;
    }
}
