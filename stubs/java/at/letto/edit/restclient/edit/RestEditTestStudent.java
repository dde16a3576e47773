// Stand-in for the outside REST client of the edit server's student test service (not available here): works on EditStore.
package at.letto.edit.restclient.edit;

import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.dashboard.DashboardAllDto;
import at.letto.data.dto.dashboard.DashboardDto;
import at.letto.data.dto.klasse.KlasseDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.data.dto.schuljahr.SchuljahrDto;
import at.letto.data.dto.tests.*;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.edit.dto.test.TestVersucheAndTest;
import at.letto.edit.restclient.EditStore;
import at.letto.math.calculate.Calculate;
import at.letto.question.dto.renderedQuestion.html.QuestionHtmlDTO;
import at.letto.tools.enums.Score;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;
import lombok.AllArgsConstructor;

import java.io.Serializable;
import java.util.*;
import java.util.stream.Collectors;

/**
 * Test attempts of students. An answer (TestAntwortDto.antwort) maps each subquestion name to the given value:
 * choice modes the chosen answer texts separated by ";", matching "left=right;…", numeric modes a number
 * (a unit after it is ignored), text modes the text. Scoring compares with the question's stored answers
 * (dataset values of dataset 0 for formulas).
 */
@AllArgsConstructor
public class RestEditTestStudent implements Serializable {
    private final String secret;

    /** The question as plain HTML: its text with the values of dataset 0 for {name}, an input for each [Qn] and the choices of choice subquestions. */
    static String html(QuestionDTO q) {
        String h = q.getMoodleTexte().isEmpty() ? "" : q.getMoodleTexte().get(0).getText();
        for (DatasetDefinitionDTO d : q.getDatasetDefinitions())
            if (!d.getDataset_items().isEmpty()) h = h.replace("{" + d.getName() + "}", d.getDataset_items().get(0));
        for (SubQuestionDTO sq : q.getSubQuestions()) {
            String in = switch (sq.getMode()) {
                case MULTICHOICE, SINGLECHOICE, BOOLSCH -> sq.getAnswers().stream().map(a -> "<li>" + a.getText() + "</li>").collect(Collectors.joining("", "<ul class='answers' data-sq='" + sq.getName() + "'>", "</ul>"));
                case ZUORDNUNG -> sq.getAnswers().stream().map(a -> "<li>" + a.getText() + " = ?</li>").collect(Collectors.joining("", "<ul class='matching' data-sq='" + sq.getName() + "'>", "</ul>"));
                case IMAGE, PLUGIN -> "";
                default -> "<input type='text' name='" + sq.getName() + "'/>";
            };
            h = h.contains("[" + sq.getName() + "]") ? h.replace("[" + sq.getName() + "]", in) : h + in;
        }
        return h;
    }

    public DtoAndMsg<QuestionHtmlDTO> loadHtmlQuestion(int idQuestion, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            QuestionDTO q = s.question(idQuestion);
            return new QuestionHtmlDTO(q.getId(), q.getName(), html(q));
        });
    }

    /** Only the user himself or a teacher may act for idUser. */
    static void self(EditStore s, EditStore.User u, int idUser) {
        if (u.getId() != idUser && !s.teacher(u)) throw EditStore.err("err.msg.noRight");
    }

    public DtoAndMsg<TestVersucheAndTest> loadTestVersucheByTestAndUser(int idTest, int idUser, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            self(s, u, idUser);
            TestInhaltDto t = s.test(idTest);
            return new TestVersucheAndTest(EditStore.copy(s.versuche.stream().filter(v -> v.getIdTest() == idTest && v.getIdUser() == idUser).collect(Collectors.toList())),
                    EditStore.copy(t.getTestEigenschaften()));
        });
    }

    /** A new attempt: one Bereich detail list per Bereich of the group (idGruppe &lt;= 0: the first), groupings drawn, questions mixed if set. */
    public DtoAndMsg<TestVersuchDto> createTestVersuch(int idTest, int idUser, int idGruppe, String password, String ip, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            self(s, u, idUser);
            TestInhaltDto t = s.test(idTest);
            TestEigenschaftsDto e = t.getTestEigenschaften();
            if (!e.isVisible()) throw EditStore.err("err.msg.test.notVisible");
            if (e.getPassword() != null && !e.getPassword().isEmpty() && !e.getPassword().equals(password)) throw EditStore.err("err.msg.test.password");
            TestGruppeDto g = EditStore.found(t.getTestGruppen().stream().filter(x -> idGruppe <= 0 || x.getId() == idGruppe).findFirst());
            TestVersuchDto v = new TestVersuchDto();
            v.setId(s.newId());
            v.setIdTest(idTest);
            v.setIdUser(idUser);
            v.setUsername(s.user(idUser).getName());
            v.setIdGruppe(g.getId());
            v.setStartDatum(new Date());
            v.setIndexStartQuestion("0");
            v.setFocusLostProtokoll("");
            v.setTest(new TestsBaseDto());
            v.getTest().setId(idTest);
            v.getTest().setName(e.getName());
            List<TestDetailDto> all = new ArrayList<>();
            for (TestBereichDto b : g.getBereiche()) {
                TestBereichDetailsDto bd = new TestBereichDetailsDto();
                bd.setId(b.getId());
                bd.setName(b.getName());
                List<TestFrageDto> l = new ArrayList<>();
                for (FragenGruppierung gr : b.getGruppierungen()) {
                    List<TestFrageDto> x = new ArrayList<>(gr.getTestFragen());
                    if (gr.getIdGruppierung() > 0) {
                        Collections.shuffle(x);
                        x = x.subList(0, Math.min(gr.getAnz(), x.size()));
                    }
                    l.addAll(x);
                }
                l.sort(Comparator.comparing(TestFrageDto::getPosInGruppe));
                if (e.isFragenMischen()) Collections.shuffle(l);
                for (TestFrageDto tf : l) {
                    QuestionDTO q = s.question(tf.getIdQuestion());
                    TestDetailDto td = new TestDetailDto();
                    td.setId(s.newId());
                    td.setIdTestFrage(tf.getId());
                    td.setIdQuestion(q.getId());
                    td.setFragenname(tf.getName());
                    td.setPoints(tf.getPoints());
                    td.setMaxPoints(tf.getPoints());
                    td.setHtml(html(q));
                    bd.getTestDetails().add(td);
                    all.add(td);
                }
                v.getBereiche().add(bd);
            }
            for (int i = 0; i < all.size(); i++) all.get(i).setNextDetailId(i + 1 < all.size() ? all.get(i + 1).getId() : 0);
            s.versuche.add(v);
            return EditStore.copy(v);
        });
    }

    /** Reopens an attempt; a running one past the test's time limit is closed and scored, and answered with err_test_time_error. */
    public DtoAndMsg<TestVersuchDto> openTestVersuchByID(int idVersuch, int idTest, String ip, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            TestVersuchDto v = s.versuche.stream().filter(x -> x.getId() == idVersuch && x.getIdTest() == idTest).findFirst()
                    .orElseThrow(() -> new MsgException("err_test_versuch_not_existing", "" + idVersuch));
            self(s, u, v.getIdUser());
            int dauer = s.test(idTest).getTestEigenschaften().getDauer();
            if (!v.isFinished() && dauer > 0 && v.getStartDatum().getTime() + dauer * 60000L < System.currentTimeMillis()) {
                close(s, v);
                throw new MsgException("err_test_time_error", "" + dauer);
            }
            return EditStore.copy(v);
        });
    }

    static void close(EditStore s, TestVersuchDto v) {
        v.setFinished(true);
        v.setEndDatum(new Date());
        s.prozent.remove(v.getId()); // the final scoring replaces the live score
        details(v).forEach(td -> score(s, td, td.getTestAntwort() == null ? new TestAntwortDto() : td.getTestAntwort()));
    }

    static List<TestDetailDto> details(TestVersuchDto v) {
        return v.getBereiche().stream().flatMap(b -> b.getTestDetails().stream()).collect(Collectors.toList());
    }

    /** Stores the attempt's state (finished, focus lost, protocol, start question); a finished one is scored. */
    public DtoAndMsg<Boolean> saveTestVersuch(TestVersuchDto in, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            TestVersuchDto v = s.versuch(in.getId());
            self(s, u, v.getIdUser());
            v.setFocusLost(in.isFocusLost());
            v.setFocusLostProtokoll(in.getFocusLostProtokoll());
            v.setIndexStartQuestion(in.getIndexStartQuestion());
            if (in.isFinished() && !v.isFinished()) close(s, v);
            return true;
        });
    }

    public DtoAndMsg<Double> storeProzentTestVersuch(int idVersuch, double proz, double ist, double soll, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            self(s, u, s.versuch(idVersuch).getIdUser());
            s.prozent.put(idVersuch, 100 * proz); // the client sends the share 0..1
            return proz;
        });
    }

    /** Scores all answers of the attempt again; with close it is finished as well. */
    public DtoAndMsg<TestVersuchDto> rescoreTestVersuch(int idVersuch, int idTest, boolean close, boolean b2, boolean b3, boolean b4, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            TestVersuchDto v = s.versuch(idVersuch);
            self(s, u, v.getIdUser());
            if (close && !v.isFinished()) close(s, v);
            else details(v).forEach(td -> score(s, td, td.getTestAntwort() == null ? new TestAntwortDto() : td.getTestAntwort()));
            return EditStore.copy(v);
        });
    }

    static TestDetailDto detail(EditStore s, EditStore.User u, int idDetail) {
        for (TestVersuchDto v : s.versuche)
            for (TestDetailDto td : details(v))
                if (td.getId() == idDetail) {
                    self(s, u, v.getIdUser());
                    if (v.isFinished() && !s.teacher(u)) throw EditStore.err("err.msg.versuch.finished");
                    return td;
                }
        throw EditStore.err("err_test_versuch_not_existing");
    }

    /** Stores the answer of a running attempt without scoring it. */
    public DtoAndMsg<TestAntwortDto> saveAnswer(TestAntwortDto a, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            TestDetailDto td = detail(s, u, a.getIdDetail());
            TestAntwortDto x = EditStore.copy(a);
            x.setMaxPoints(td.getPoints());
            td.setTestAntwort(x);
            td.setTestAntwortJson(EditStore.M.valueToTree(x).toString());
            return EditStore.copy(x);
        });
    }

    /** Stores and scores the answer against the question's correct answers. */
    public DtoAndMsg<TestAntwortDto> scoreAnswer(TestAntwortDto a, String token) {
        return EditStore.run(token, secret, (u, s) -> EditStore.copy(score(s, detail(s, u, a.getIdDetail()), EditStore.copy(a))));
    }

    /** Scores answer a of detail td and stores it there. */
    static TestAntwortDto score(EditStore s, TestDetailDto td, TestAntwortDto a) {
        QuestionDTO q = s.question(td.getIdQuestion());
        Map<String, Double> vars = new HashMap<>();
        for (DatasetDefinitionDTO d : q.getDatasetDefinitions())
            if (!d.getDataset_items().isEmpty()) vars.put(d.getName(), num(d.getDataset_items().get(0)));
        double sum = 0, grades = 0;
        boolean scored = false;
        for (SubQuestionDTO sq : q.getSubQuestions()) {
            if (sq.getGrade() <= 0) continue;
            Double f = fraction(sq, a.getAntwort().getOrDefault(sq.getName(), "").trim(), vars);
            grades += sq.getGrade();
            if (f != null) {
                scored = true;
                sum += sq.getGrade() * f;
            }
        }
        a.setIdDetail(td.getId());
        a.setMaxPoints(td.getPoints());
        a.setPoints(grades > 0 ? Math.round(td.getPoints() * sum / grades * 100) / 100.0 : 0);
        a.setBewertung(!scored ? Score.NotScored : a.getPoints() >= td.getPoints() ? Score.OK : a.getPoints() > 0 ? Score.TEILWEISE : Score.FALSCH);
        td.setTestAntwort(a);
        td.setTestAntwortJson(EditStore.M.valueToTree(a).toString());
        return a;
    }

    /** Share 0..1 of the subquestion reached by the given value; null if it cannot be scored automatically. */
    static Double fraction(SubQuestionDTO sq, String value, Map<String, Double> vars) {
        List<AnswerDTO> as = sq.getAnswers();
        switch (sq.getMode()) {
            case MULTICHOICE, SINGLECHOICE, BOOLSCH -> {
                Set<String> chosen = Arrays.stream(value.split(";")).map(String::trim).filter(x -> !x.isEmpty()).collect(Collectors.toSet());
                long right = as.stream().filter(a -> a.getFraction() > 0).count();
                long ok = as.stream().filter(a -> a.getFraction() > 0 && chosen.contains(a.getText())).count();
                long wrong = as.stream().filter(a -> a.getFraction() <= 0 && chosen.contains(a.getText())).count();
                return right == 0 ? 0 : Math.max(0, Math.min(1, (ok - wrong) / (double) right));
            }
            case ZUORDNUNG -> {
                Map<String, String> m = new HashMap<>();
                for (String p : value.split(";")) if (p.contains("=")) m.put(p.substring(0, p.indexOf('=')).trim(), p.substring(p.indexOf('=') + 1).trim());
                return as.isEmpty() ? 0 : as.stream().filter(a -> a.getAnswer().equals(m.get(a.getText()))).count() / (double) as.size();
            }
            case CALCULATED, SCHIEBER -> {
                double x;
                try {
                    x = num(value.split("\\s+")[0]);
                } catch (Exception e) {
                    return 0.0;
                }
                double best = 0;
                for (AnswerDTO a : as) {
                    try {
                        double soll = Calculate.calculate(a.getText(), vars).toDouble();
                        String tol = a.getTolerance() == null || a.getTolerance().isBlank() ? "1%" : a.getTolerance().trim();
                        double d = tol.endsWith("%") ? Math.abs(soll) * num(tol.substring(0, tol.length() - 1)) / 100 : num(tol);
                        if (Math.abs(x - soll) <= d) best = Math.max(best, a.getFraction() / 100);
                    } catch (Exception ignored) {
                    }
                }
                return best;
            }
            case TEXT, REGEXP -> {
                if (as.stream().allMatch(a -> a.getText() == null || a.getText().isBlank())) return null;
                return as.stream().filter(a -> sq.getMode() == at.letto.tools.enums.SQMODE.REGEXP ? value.matches(a.getText()) : value.equalsIgnoreCase(a.getText().trim()))
                        .mapToDouble(a -> Math.max(0, a.getFraction() / 100)).max().orElse(0);
            }
            default -> { return null; }
        }
    }

    static double num(String s) { return Double.parseDouble(s.trim().replace(',', '.')); }

    public DtoAndMsg<String> saveTestDetailFiles(int idDetail, String filesCsv, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            TestDetailDto td = detail(s, u, idDetail);
            td.setFiles(filesCsv == null || filesCsv.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(filesCsv.split(","))));
            return filesCsv;
        });
    }

    /** Visible tests of the user's classes in the school year (idSchuljahr &lt;= 0: all): running attempt → open, no attempt → not started. */
    public DtoAndMsg<DashboardAllDto> dashBoard(int idUser, int idSchuljahr, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            self(s, u, idUser);
            EditStore.User x = s.user(idUser);
            DashboardAllDto r = new DashboardAllDto();
            for (SchuljahrDto j : s.schuljahre)
                if (idSchuljahr <= 0 || j.getId() == idSchuljahr)
                    for (KlasseDto k : j.getKlassen())
                        if (x.getKlassen().contains(k.getId()))
                            for (LehrerKlasseDto lk : k.getLehrerKlassen())
                                for (ActivityDto a : lk.getActivities()) {
                                    if (a.getIdTest() <= 0 || !Boolean.TRUE.equals(a.getVisible())) continue;
                                    TestEigenschaftsDto e = s.test(a.getIdTest()).getTestEigenschaften();
                                    List<TestVersuchDto> vs = s.versuche.stream().filter(v -> v.getIdTest() == a.getIdTest() && v.getIdUser() == idUser).collect(Collectors.toList());
                                    DashboardDto d = new DashboardDto();
                                    d.setIdTest(a.getIdTest());
                                    d.setIdLk(lk.getId());
                                    d.setName(e.getName());
                                    d.setGegenstand(lk.getGegenstand());
                                    d.setKlasse(k.getName());
                                    d.setTestDatum(e.getTestDatum());
                                    d.setVersuche(vs.size());
                                    d.setProzent(vs.stream().mapToDouble(v -> RestEditBeurteilung.prozent(s, v)).max().orElse(0));
                                    if (vs.isEmpty()) r.getNotStarted().add(d);
                                    else if (vs.stream().anyMatch(v -> !v.isFinished())) r.getOpen().add(d);
                                }
            return r;
        });
    }
}
