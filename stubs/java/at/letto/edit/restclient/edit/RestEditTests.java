// Stand-in for the outside REST client of the edit server's tests (not available here): works on EditStore.
package at.letto.edit.restclient.edit;

import at.letto.data.dto.PairIntString;
import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.gruppierung.InitTestInfoDto;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.testFrage.InsertTestFrageDto;
import at.letto.data.dto.tests.*;
import at.letto.edit.dto.testresult.*;
import at.letto.edit.restclient.EditStore;
import at.letto.tools.rest.DtoAndMsg;
import lombok.AllArgsConstructor;

import java.io.Serializable;
import java.util.*;
import java.util.stream.Collectors;

/**
 * Test content: groups (TestGruppe) → Bereiche → groupings → test questions. In a Bereich the grouping with
 * idGruppierung 0 holds the single questions; a grouping with a positive id draws anz of its questions.
 */
@AllArgsConstructor
public class RestEditTests implements Serializable {
    private final String secret;

    /** Stores test t (new when its id is 0) as the content of activity a; missing ids, and all ids of a new test, are assigned. */
    public static TestInhaltDto storeTest(EditStore s, TestInhaltDto in, ActivityDto a) {
        TestInhaltDto t = in == null ? newTest() : EditStore.copy(in);
        boolean neu = t.getIdTest() <= 0;
        if (neu) t.setIdTest(s.newId());
        if (t.getTestEigenschaften() == null) t.setTestEigenschaften(new TestEigenschaftsDto());
        TestEigenschaftsDto e = t.getTestEigenschaften();
        e.setId(t.getIdTest());
        e.setIdLk(a.getIDLK());
        e.setIdAcitiviy(a.getId());
        if (e.getName() == null || e.getName().isEmpty()) e.setName(a.getName());
        for (TestGruppeDto g : t.getTestGruppen()) {
            if (neu || g.getId() <= 0) g.setId(s.newId());
            g.setIdTest(t.getIdTest());
            for (TestBereichDto b : g.getBereiche()) {
                if (neu || b.getId() <= 0) b.setId(s.newId());
                b.setIdGruppe(g.getId());
                b.getGruppierungen().stream().flatMap(gr -> gr.getTestFragen().stream()).filter(tf -> neu || tf.getId() <= 0).forEach(tf -> tf.setId(s.newId()));
            }
        }
        s.tests.removeIf(x -> x.getIdTest() == t.getIdTest());
        s.tests.add(t);
        a.setIdTest(t.getIdTest());
        a.setTest(new TestsBaseDto());
        a.getTest().setId(t.getIdTest());
        a.getTest().setName(e.getName());
        return t;
    }

    /** A new test: one group with one Bereich, no questions. */
    static TestInhaltDto newTest() {
        TestInhaltDto t = new TestInhaltDto();
        t.setTestEigenschaften(new TestEigenschaftsDto());
        t.getTestEigenschaften().setTestDatum(new Date());
        t.getTestEigenschaften().setVisible(true);
        TestGruppeDto g = new TestGruppeDto();
        g.setGruppenName("Gruppe A");
        TestBereichDto b = new TestBereichDto();
        b.setName("Bereich 1");
        b.setProzentBereich(100);
        g.getBereiche().add(b);
        t.getTestGruppen().add(g);
        return t;
    }

    static TestBereichDto bereich(TestInhaltDto t, int idBereich) {
        return EditStore.found(t.getTestGruppen().stream().flatMap(g -> g.getBereiche().stream()).filter(b -> b.getId() == idBereich).findFirst());
    }

    static List<TestFrageDto> fragen(TestBereichDto b) {
        return b.getGruppierungen().stream().flatMap(g -> g.getTestFragen().stream())
                .sorted(Comparator.comparing(TestFrageDto::getPosInGruppe)).collect(Collectors.toList());
    }

    /** Rebuilds the groupings of b from the question list (order and tf.gruppierung), keeping anz and points of existing groupings. */
    static void rebuild(TestBereichDto b, List<TestFrageDto> l) {
        Map<Integer, FragenGruppierung> old = b.getGruppierungen().stream().collect(Collectors.toMap(FragenGruppierung::getIdGruppierung, g -> g, (x, y) -> x));
        Map<Integer, FragenGruppierung> neu = new LinkedHashMap<>();
        neu.put(0, new FragenGruppierung());
        for (int i = 0; i < l.size(); i++) {
            TestFrageDto tf = l.get(i);
            tf.setPosInGruppe(i);
            FragenGruppierung g = neu.computeIfAbsent(tf.getGruppierung(), id -> {
                FragenGruppierung x = new FragenGruppierung();
                x.setIdGruppierung(id);
                x.setAnz(old.containsKey(id) ? old.get(id).getAnz() : tf.getAnzahlInGruppe());
                x.setPoints(old.containsKey(id) ? old.get(id).getPoints() : tf.getPoints());
                return x;
            });
            g.getTestFragen().add(tf);
            if (tf.getGruppierung() > 0) tf.setAnzahlInGruppe(g.getAnz());
        }
        neu.values().forEach(g -> g.setAnz(g.getIdGruppierung() > 0 ? Math.min(g.getAnz(), g.getTestFragen().size()) : g.getTestFragen().size()));
        b.setGruppierungen(new ArrayList<>(neu.values()));
    }

    /** The Bereich holding test question idTestFrage. */
    static TestBereichDto bereichOf(TestInhaltDto t, int idTestFrage) {
        return EditStore.found(t.getTestGruppen().stream().flatMap(g -> g.getBereiche().stream())
                .filter(b -> fragen(b).stream().anyMatch(tf -> tf.getId() == idTestFrage)).findFirst());
    }

    /** The test, if the user is the teacher of its teacher-class (or an admin). */
    static TestInhaltDto own(EditStore s, EditStore.User u, int idTest) {
        TestInhaltDto t = s.test(idTest);
        if (!s.admin(u) && !u.getName().equals(s.lk(t.getTestEigenschaften().getIdLk()).getUser())) throw EditStore.err("err.msg.noRight");
        return t;
    }

    public DtoAndMsg<TestInhaltDto> loadTestInhalt(int idTest, String token) {
        return EditStore.run(token, secret, (u, s) -> EditStore.copy(s.test(idTest)));
    }

    /** Choices for the test dialog, the tests of the folder and the test itself (a new one for idTest 0). */
    public DtoAndMsg<InitTestInfoDto> loadInitTestInfo(int idTest, int idParentFolder, int idLk, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            InitTestInfoDto i = EditStore.copy(s.initTestInfo);
            if (idLk > 0) s.lk(idLk).getActivities().stream().filter(a -> a.getIdParentFolder() == idParentFolder && a.getIdTest() > 0)
                    .forEach(a -> i.getTestsInFolder().add(EditStore.copy(a.getTest())));
            // per online test: how many tests of that mode the teacher-class already has
            i.setTestTypes(i.getOnlineTests().stream().map(o -> new PairIntString((int) s.tests.stream()
                    .filter(t -> t.getTestEigenschaften().getIdLk() == idLk && o.getName().equals(t.getTestEigenschaften().getMode())).count(), o.getName()))
                    .collect(Collectors.toList()));
            i.setTest(idTest > 0 ? EditStore.copy(s.test(idTest)) : newTest());
            if (idTest <= 0 && !i.getOnlineTests().isEmpty()) i.getTest().getTestEigenschaften().setMode(i.getOnlineTests().get(0).getName());
            if (i.getSchema() == null) i.setSchema(EditStore.copy(i.getDefaultSchema()));
            return i;
        });
    }

    public DtoAndMsg<Boolean> changeActivityVisibility(int idActivity, boolean visible, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            ActivityDto a = s.activity(idActivity);
            a.setVisible(visible);
            if (a.getIdTest() > 0) own(s, u, a.getIdTest()).getTestEigenschaften().setVisible(visible);
            return visible;
        });
    }

    public DtoAndMsg<Boolean> moveTestfrage(int fromIndex, int toIndex, int idBereich, int idTest, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            TestBereichDto b = bereich(own(s, u, idTest), idBereich);
            List<TestFrageDto> l = fragen(b);
            l.add(Math.min(toIndex, l.size() - 1), l.remove(fromIndex));
            rebuild(b, l);
            return true;
        });
    }

    public DtoAndMsg<Boolean> delTestFrage(int idTest, int idTestFrage, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            TestBereichDto b = bereichOf(own(s, u, idTest), idTestFrage);
            List<TestFrageDto> l = fragen(b);
            l.removeIf(tf -> tf.getId() == idTestFrage);
            rebuild(b, l);
            return true;
        });
    }

    /** Takes the given questions out of their groupings and gives each its own copy of its question, in no category. */
    public DtoAndMsg<Boolean> isolateTestFrage(int idTest, List<TestFrageDto> fragen, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            TestInhaltDto t = own(s, u, idTest);
            for (TestFrageDto f : fragen) {
                TestBereichDto b = bereichOf(t, f.getId());
                List<TestFrageDto> l = fragen(b);
                l.stream().filter(tf -> tf.getId() == f.getId()).forEach(tf -> {
                    tf.setGruppierung(0);
                    tf.setAnzahlInGruppe(0);
                    QuestionDTO q = EditStore.copy(s.question(tf.getIdQuestion()));
                    QuestionDTO.clearIDs(q);
                    q.setId(s.newId());
                    q.setIdCategory(0);
                    s.questions.add(q);
                    tf.setIdQuestion(q.getId());
                    tf.setIdCategory(0);
                });
                rebuild(b, l);
            }
            return true;
        });
    }

    /** Points of a test question; in a grouping all its questions and the grouping get them. */
    public DtoAndMsg<Double> updateTestFragePoints(int idTestFrage, int idTest, double points, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            TestBereichDto b = bereichOf(own(s, u, idTest), idTestFrage);
            TestFrageDto tf = EditStore.found(fragen(b).stream().filter(x -> x.getId() == idTestFrage).findFirst());
            for (FragenGruppierung g : b.getGruppierungen())
                if (tf.getGruppierung() > 0 && g.getIdGruppierung() == tf.getGruppierung()) {
                    g.setPoints(points);
                    g.getTestFragen().forEach(x -> x.setPoints(points));
                }
            tf.setPoints(points);
            return points;
        });
    }

    public DtoAndMsg<Integer> changeGroupingAnzahl(int idTest, int idGruppierung, int anzahl, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            FragenGruppierung g = EditStore.found(own(s, u, idTest).getTestGruppen().stream().flatMap(x -> x.getBereiche().stream())
                    .flatMap(b -> b.getGruppierungen().stream()).filter(x -> idGruppierung > 0 && x.getIdGruppierung() == idGruppierung).findFirst());
            g.setAnz(Math.max(1, Math.min(anzahl, g.getTestFragen().size())));
            g.getTestFragen().forEach(tf -> tf.setAnzahlInGruppe(g.getAnz()));
            return g.getAnz();
        });
    }

    /** Makes a new grouping of the given test questions (all in one Bereich), of which anzahl are drawn. */
    public DtoAndMsg<TestInhaltDto> groupingTestFragen(int idTest, List<Integer> idTestFragen, int anzahl, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            TestInhaltDto t = own(s, u, idTest);
            TestBereichDto b = bereichOf(t, idTestFragen.get(0));
            int id = s.newId();
            List<TestFrageDto> l = fragen(b);
            List<TestFrageDto> sel = l.stream().filter(tf -> idTestFragen.contains(tf.getId())).collect(Collectors.toList());
            sel.forEach(tf -> { tf.setGruppierung(id); tf.setAnzahlInGruppe(Math.max(1, Math.min(anzahl, sel.size()))); tf.setPoints(sel.get(0).getPoints()); });
            l.removeAll(sel);
            l.addAll(Math.min(l.size(), sel.get(0).getPosInGruppe()), sel);
            rebuild(b, l);
            return EditStore.copy(t);
        });
    }

    public DtoAndMsg<TestInhaltDto> removeGruppierung(int idTest, int idGruppierung, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            TestInhaltDto t = own(s, u, idTest);
            for (TestBereichDto b : t.getTestGruppen().stream().flatMap(g -> g.getBereiche().stream()).collect(Collectors.toList())) {
                List<TestFrageDto> l = fragen(b);
                l.stream().filter(tf -> tf.getGruppierung() == idGruppierung).forEach(tf -> { tf.setGruppierung(0); tf.setAnzahlInGruppe(0); });
                rebuild(b, l);
            }
            return EditStore.copy(t);
        });
    }

    /** Appends the questions to the Bereich; answers with a text for the user. */
    public DtoAndMsg<String> insertTestQuestion(InsertTestFrageDto ins, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            TestBereichDto b = bereich(own(s, u, ins.getIdTest()), ins.getIdBereich());
            List<TestFrageDto> l = fragen(b);
            for (int idQ : ins.getIdQuestions()) {
                QuestionDTO q = s.question(idQ);
                TestFrageDto tf = new TestFrageDto();
                tf.setId(s.newId());
                tf.setIdQuestion(idQ);
                tf.setIdCategory(q.getIdCategory());
                tf.setName(q.getName());
                tf.setPoints(q.getPunkte() > 0 ? q.getPunkte() : 1);
                l.add(tf);
            }
            rebuild(b, l);
            return ins.getIdQuestions().size() + " Frage(n) in den Test eingefügt";
        });
    }

    /** Results per group: the attempts (only finished ones unless withOpen) with their points per test question. */
    public DtoAndMsg<TestResultsDto> loadTestResults(int idTest, boolean withOpen, boolean b, boolean c, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            TestInhaltDto t = own(s, u, idTest);
            TestResultsDto r = new TestResultsDto(idTest, t.getTestEigenschaften().getName(), new ArrayList<>());
            for (TestGruppeDto g : t.getTestGruppen()) {
                TestResultGruppeDto rg = new TestResultGruppeDto(g.getId(), g.getGruppenName(), new ArrayList<>());
                s.versuche.stream().filter(v -> v.getIdTest() == idTest && v.getIdGruppe() == g.getId() && (withOpen || v.isFinished())).forEach(v -> {
                    EditStore.User x = s.user(v.getIdUser());
                    List<VersuchDetailResultDto> d = v.getBereiche().stream().flatMap(bd -> bd.getTestDetails().stream())
                            .map(td -> new VersuchDetailResultDto(td.getId(), td.getIdTestFrage(), td.getTestAntwort() == null ? 0 : td.getTestAntwort().getPoints()))
                            .collect(Collectors.toList());
                    rg.getVersuche().add(new VersuchResultDto(v.getId(), g.getId(), x.getId(), x.getVorname() + " " + x.getNachname(), v.getStartDatum(),
                            d.stream().mapToDouble(VersuchDetailResultDto::getPoints).sum(), d));
                });
                r.getGruppen().add(rg);
            }
            return r;
        });
    }
}
