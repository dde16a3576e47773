// Stand-in for the outside REST client of the edit server's questions (not available here): works on EditStore.
package at.letto.edit.restclient.edit;

import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.category.rechte.RechteCategoryDto;
import at.letto.data.dto.question.*;
import at.letto.data.dto.question.list.*;
import at.letto.data.dto.question.search.Logik;
import at.letto.data.dto.question.search.QuestionSearchDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.edit.restclient.EditStore;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.rest.DtoAndMsg;
import lombok.AllArgsConstructor;

import java.io.Serializable;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Questions of the category tree. saveQuestion answers "dialogSave" when the question is used in a test
 * that has finished attempts; the next save of the same question by the same user counts as confirmed.
 */
@AllArgsConstructor
public class RestEditQuestion implements Serializable {
    private final String secret;

    /** One row of the question list, with its competences and the tests (all, or only idTest if > 0) that use it. */
    static QuestionListDTO row(EditStore s, QuestionDTO q, int idTest) {
        QuestionListDTO r = EditStore.M.convertValue(q, QuestionListDTO.class);
        q.getSubQuestions().forEach(sq -> sq.getKompetenzen().forEach(k ->
                r.getKompetenzen().add(new QuestionKompetenzDTO(0, q.getId(), k.getIdKompetenz(), k.getKompetenz(), k.getLevel()))));
        r.setUsedInTests(used(s, q.getId()).stream().filter(t -> idTest <= 0 || t.getIdTest() == idTest).collect(Collectors.toList()));
        return r;
    }

    static List<QuestionUsedInTestsDTO> used(EditStore s, int idQuestion) {
        List<QuestionUsedInTestsDTO> l = new ArrayList<>();
        for (TestInhaltDto t : s.tests)
            t.getTestGruppen().forEach(g -> {
                if (g.getBereiche().stream().flatMap(b -> b.getGruppierungen().stream()).flatMap(gr -> gr.getTestFragen().stream())
                        .anyMatch(tf -> tf.getIdQuestion() == idQuestion))
                    l.add(new QuestionUsedInTestsDTO(t.getIdTest(), g.getId(), idQuestion, t.getTestEigenschaften().getName()));
            });
        return l;
    }

    public DtoAndMsg<List<QuestionListDTO>> loadQuestionsInCategory(int idCat, int idTest, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            s.cat(idCat);
            return s.questionsIn(idCat).stream().map(q -> row(s, q, idTest)).collect(Collectors.toList());
        });
    }

    /** A new question of the type with one subquestion and a correct answer; a LinkedQuestion keeps the source id in idUser. */
    public DtoAndMsg<QuestionDTO> insertQuestion(QuestionType typ, int idCat, String name, int pos, int idLink, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            s.right(u, s.cat(idCat), RechteCategoryDto::isInsert);
            QuestionDTO q = new QuestionDTO();
            q.setId(s.newId());
            q.setName(name);
            q.setQuestionType(typ);
            q.setIdUser(typ == QuestionType.LinkedQuestion ? s.question(idLink).getId() : u.getId());
            q.setPunkte(1);
            for (int i = 0; i < 6; i++) q.getMoodleTexte().add(new MoodleTextDTO());
            SubQuestionDTO sq = new SubQuestionDTO(null, new AnswerDTO[]{new AnswerDTO()});
            sq.getAnswers().get(0).setFraction(100);
            sq.setMode(switch (typ) {
                case MoodleMatching, MoodleRandomsMatch -> SQMODE.ZUORDNUNG;
                case MoodleEssay, MoodleDescription, MoodleShortAnswer -> SQMODE.TEXT;
                case MoodleMultichoice, MoodleTrueFalse, LinkedQuestion -> SQMODE.MULTICHOICE;
                default -> SQMODE.CALCULATED;
            });
            if (typ == QuestionType.MoodleCloze || typ == QuestionType.MoodleClozeCalc) q.getMoodleTexte().get(0).setText("[Q0]");
            q.getSubQuestions().add(sq);
            s.place(q, idCat, pos);
            return EditStore.copy(q);
        });
    }

    /** Orders the questions of the list's category as in the list. */
    public DtoAndMsg<Boolean> sortInDatabase(List<QuestionListDTO> list, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            for (QuestionListDTO ql : list) {
                QuestionDTO q = s.question(ql.getId());
                s.place(q, q.getIdCategory(), -1);
            }
            return true;
        });
    }

    public DtoAndMsg<QuestionDTO> cloneQuestion(int idQuestion, int idCat, int pos, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            s.right(u, s.cat(idCat), RechteCategoryDto::isInsert);
            QuestionDTO q = EditStore.copy(s.question(idQuestion));
            QuestionDTO.clearIDs(q);
            q.setId(s.newId());
            q.setIdUser(q.getQuestionType() == QuestionType.LinkedQuestion ? q.getIdUser() : u.getId());
            s.place(q, idCat, pos);
            return EditStore.copy(q);
        });
    }

    public DtoAndMsg<QuestionDTO> loadQuestion(int idQuestion, String token) {
        return EditStore.run(token, secret, (u, s) -> EditStore.copy(s.question(idQuestion)));
    }

    public DtoAndMsg<QuestionDTO> saveQuestion(SaveQuestionDto dto, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            QuestionDTO q = EditStore.copy(dto.getQuestionDto());
            CategoryTreeDto c = s.cat(q.getIdCategory());
            QuestionDTO old = s.questions.stream().filter(x -> x.getId() == q.getId()).findFirst().orElse(null);
            if (old == null) {
                s.right(u, c, RechteCategoryDto::isInsert);
                if (q.getId() <= 0) q.setId(s.newId());
                s.place(q, c.getId(), -1);
            } else {
                s.right(u, s.cat(old.getIdCategory()), RechteCategoryDto::isChange);
                Integer confirmed = s.dialogSave.remove(u.getName());
                boolean solved = used(s, q.getId()).stream().anyMatch(t -> s.versuche.stream().anyMatch(v -> v.getIdTest() == t.getIdTest() && v.isFinished()));
                if (solved && !Objects.equals(confirmed, q.getId())) {
                    s.dialogSave.put(u.getName(), q.getId());
                    throw EditStore.err("dialogSave");
                }
                String oldText = old.getMoodleTexte().isEmpty() ? "" : old.getMoodleTexte().get(0).getText();
                if (!q.getMoodleTexte().isEmpty() && !Objects.equals(oldText, q.getMoodleTexte().get(0).getText()))
                    s.history.computeIfAbsent(q.getId(), k -> new ArrayList<>()).add(0, new QuestionTextHistoryDTO(s.newId(), q.getId(), System.currentTimeMillis(), oldText));
                s.questions.set(s.questions.indexOf(old), q);
                if (old.getIdCategory() != q.getIdCategory()) s.place(q, q.getIdCategory(), -1);
            }
            if (dto.getIdTestfrage() > 0)
                s.tests.stream().flatMap(s::testFragen).filter(tf -> tf.getId() == dto.getIdTestfrage()).forEach(tf -> {
                    tf.setIdQuestion(q.getId());
                    tf.setName(q.getName());
                    tf.setIdCategory(q.getIdCategory());
                });
            return EditStore.copy(q);
        });
    }

    public DtoAndMsg<QuestionDTO> moveQuestion(int idQuestion, int idCat, int pos, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            QuestionDTO q = s.question(idQuestion);
            s.right(u, s.cat(q.getIdCategory()), RechteCategoryDto::isChange);
            s.right(u, s.cat(idCat), RechteCategoryDto::isInsert);
            s.place(q, idCat, pos);
            return EditStore.copy(q);
        });
    }

    /** Sorts the category's questions: x &lt; 0 by name, otherwise by type and name. */
    public DtoAndMsg<List<QuestionListDTO>> sortQuestions(int idCat, int x, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            s.right(u, s.cat(idCat), RechteCategoryDto::isChange);
            Comparator<QuestionDTO> byName = Comparator.comparing(q -> q.getName().toLowerCase());
            List<QuestionDTO> l = s.questionsIn(idCat);
            l.sort(x < 0 ? byName : Comparator.comparing((QuestionDTO q) -> String.valueOf(q.getQuestionType())).thenComparing(byName));
            l.forEach(q -> s.place(q, idCat, -1));
            return l.stream().map(q -> row(s, q, -1)).collect(Collectors.toList());
        });
    }

    /** Deletes the question and returns it (the caller keeps it in its bin); refused while a test uses it. */
    public DtoAndMsg<QuestionDTO> deleteQuestion(int idQuestion, int idCat, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            QuestionDTO q = s.question(idQuestion);
            s.right(u, s.cat(q.getIdCategory()), RechteCategoryDto::isDelete);
            if (!used(s, idQuestion).isEmpty()) throw EditStore.err("err.msg.q.usedInTest");
            s.questions.remove(q);
            // Here the caller gets the removed store object itself, not a JSON copy as the other
            // methods return. A REST client would hand back a freshly deserialized object.
            return q;
        });
    }

    public DtoAndMsg<Integer> changePenalty(List<Integer> ids, double penalty, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            ids.forEach(id -> s.question(id).setUnitPenalty(penalty));
            return ids.size();
        });
    }

    public DtoAndMsg<List<QuestionUsedInTestsDTO>> loadUsedTestsForQuestion(int idQuestion, String token) {
        return EditStore.run(token, secret, (u, s) -> used(s, s.question(idQuestion).getId()));
    }

    /** Search by text, title, category name, owner's name, competence and marking; UND needs all given criteria, ODER one. */
    public DtoAndMsg<List<QuestionListDTO>> searchQuestion(QuestionSearchDto f, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            List<Predicate<QuestionDTO>> p = new ArrayList<>();
            if (!f.getText().isEmpty()) p.add(q -> q.getMoodleTexte().stream().anyMatch(t -> has(t.getText(), f.getText())));
            if (!f.getTitle().isEmpty()) p.add(q -> has(q.getName(), f.getTitle()));
            if (!f.getCategory().isEmpty()) p.add(q -> has(s.cat(q.getIdCategory()).getName(), f.getCategory()));
            if (!f.getUser().isEmpty()) p.add(q -> s.users.stream().anyMatch(x -> x.getId() == q.getIdUser() && has(x.getName(), f.getUser())));
            if (!f.getKompetenz().isEmpty()) p.add(q -> q.getSubQuestions().stream().flatMap(sq -> sq.getKompetenzen().stream()).anyMatch(k -> has(k.getKompetenz(), f.getKompetenz())));
            if (!f.getMarkierung().equals("Keine Einschränkung"))
                p.add(q -> q.getQuestionComment() != null && String.valueOf(q.getQuestionComment().getIcon()).equalsIgnoreCase(f.getMarkierung()));
            return s.questions.stream()
                    .filter(q -> p.isEmpty() || (f.getLogik() == Logik.ODER ? p.stream().anyMatch(x -> x.test(q)) : p.stream().allMatch(x -> x.test(q))))
                    .map(q -> row(s, q, -1)).collect(Collectors.toList());
        });
    }

    static boolean has(String text, String part) {
        return text != null && text.toLowerCase().contains(part.toLowerCase());
    }

    public DtoAndMsg<List<QuestionTextHistoryDTO>> loadHistory(int idQuestion, String token) {
        return EditStore.run(token, secret, (u, s) -> EditStore.copy(s.history.getOrDefault(s.question(idQuestion).getId(), new ArrayList<>())));
    }

    /** Sets the question's warning or lock comment; an empty message without icon removes it. */
    public DtoAndMsg<QuestionDTO> saveQuestionComment(QuestionCommentDTO c, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            QuestionDTO q = s.question(c.getIdQuestion());
            s.right(u, s.cat(q.getIdCategory()), RechteCategoryDto::isChange);
            QuestionCommentDTO x = EditStore.copy(c);
            if (x.getId() == 0) x.setId(s.newId());
            q.setQuestionComment(x.getIcon() == null && (x.getMessage() == null || x.getMessage().isEmpty()) ? null : x);
            return EditStore.copy(q);
        });
    }
}
