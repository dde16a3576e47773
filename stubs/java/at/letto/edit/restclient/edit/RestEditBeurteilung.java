// Stand-in for the outside REST client of the edit server's assessments (not available here): works on EditStore.
package at.letto.edit.restclient.edit;

import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.beurteilung.StudentDto;
import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.edit.restclient.EditStore;
import at.letto.tools.enums.Semestrierung;
import at.letto.tools.rest.DtoAndMsg;
import lombok.AllArgsConstructor;

import java.io.Serializable;
import java.util.*;
import java.util.stream.Collectors;

/** Assessments of a student from his finished test attempts (best attempt per test). */
@AllArgsConstructor
public class RestEditBeurteilung implements Serializable {
    private final String secret;

    /** Percentage of an attempt: the stored live score (a percentage, see storeProzentTestVersuch), else points reached / points possible. */
    static double prozent(EditStore s, TestVersuchDto v) {
        if (s.prozent.containsKey(v.getId())) return s.prozent.get(v.getId());
        List<TestDetailDto> d = v.getBereiche().stream().flatMap(b -> b.getTestDetails().stream()).collect(Collectors.toList());
        double soll = d.stream().mapToDouble(TestDetailDto::getPoints).sum();
        double ist = d.stream().mapToDouble(td -> td.getTestAntwort() == null ? 0 : td.getTestAntwort().getPoints()).sum();
        return soll > 0 ? 100 * ist / soll : 0;
    }

    /** Ids of the teacher-classes in which the user has finished attempts (the school-year filter x is not used in memory). */
    public DtoAndMsg<List<Integer>> loadLkIdsWithBeurteilungen(int x, int idUser, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            Set<Integer> tests = s.versuche.stream().filter(v -> v.getIdUser() == idUser && v.isFinished()).map(TestVersuchDto::getIdTest).collect(Collectors.toSet());
            return s.lks().filter(lk -> lk.getActivities().stream().anyMatch(a -> tests.contains(a.getIdTest())))
                    .map(lk -> lk.getId()).distinct().collect(Collectors.toCollection(ArrayList::new));
        });
    }

    /**
     * The student's results in a teacher-class: best percentage per test (tests of the semester; only the
     * test modes listed in angezeigte, if given), their mean and the grade 1-5 from it.
     */
    public DtoAndMsg<StudentDto> loadBeurteilungenStudent(int idLk, int idUser, boolean b, Semestrierung sem, String angezeigte, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            if (u.getId() != idUser && !s.teacher(u)) throw EditStore.err("err.msg.noRight");
            EditStore.User x = s.user(idUser);
            StudentDto r = new StudentDto();
            r.setIdUser(x.getId());
            r.setUsername(x.getName());
            r.setVorname(x.getVorname());
            r.setNachname(x.getNachname());
            List<Double> werte = new ArrayList<>();
            for (ActivityDto a : s.lk(idLk).getActivities()) {
                if (a.getIdTest() <= 0) continue;
                TestEigenschaftsDto e = s.test(a.getIdTest()).getTestEigenschaften();
                Calendar c = Calendar.getInstance();
                c.setTime(e.getTestDatum() == null ? new Date() : e.getTestDatum());
                boolean winter = c.get(Calendar.MONTH) >= Calendar.SEPTEMBER || c.get(Calendar.MONTH) <= Calendar.JANUARY;
                if (sem == Semestrierung.WinterSemester && !winter || sem == Semestrierung.SommerSemester && winter) continue;
                if (angezeigte != null && !angezeigte.isBlank() && !Arrays.asList(angezeigte.split(",")).contains(e.getMode())) continue;
                s.versuche.stream().filter(v -> v.getIdTest() == a.getIdTest() && v.getIdUser() == idUser && v.isFinished())
                        .mapToDouble(v -> prozent(s, v)).max().ifPresent(p -> {
                            werte.add(p);
                            r.getBeurteilungen().put(e.getName(), Math.round(p) + " %");
                        });
            }
            r.setProzent(werte.stream().mapToDouble(Double::doubleValue).average().orElse(0));
            double p = r.getProzent();
            r.setNote(werte.isEmpty() ? "" : p >= 87.5 ? "1" : p >= 75 ? "2" : p >= 62.5 ? "3" : p >= 50 ? "4" : "5");
            return r;
        });
    }
}
