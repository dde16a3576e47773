// Stand-in for the outside REST client at.letto.edit.restclient.edit.category.RestEditLehrerKlasse (not available here): works on EditStore.
package at.letto.edit.restclient.edit.category;

import at.letto.data.dto.activity.ActivityChangeDto;
import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.activity.InsertHtmlActivities;
import at.letto.data.dto.activitytype.ActivitytypeBaseDto;
import at.letto.data.dto.inetlinks.InetlinksBaseDto;
import at.letto.data.dto.klasse.KlasseDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.schuljahr.SchuljahrDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.TestsBaseDto;
import at.letto.data.dto.user.UserDto;
import at.letto.edit.dto.conf.SchoolLoginDto;
import at.letto.edit.restclient.EditStore;
import at.letto.edit.restclient.edit.RestEditTests;
import at.letto.tools.rest.DtoAndMsg;
import lombok.AllArgsConstructor;

import java.io.Serializable;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Schools, school years with classes, teacher-classes (LehrerKlasse) and their activities: folders, links, tests, documents, HTML questions. */
@AllArgsConstructor
public class RestEditLehrerKlasse implements Serializable {
    private final String secret;

    /** The school list of the login page; needs no token. */
    public DtoAndMsg<List<SchoolLoginDto>> loadSchulen() {
        EditStore s = EditStore.get();
        synchronized (s) {
            List<SchoolLoginDto> l = EditStore.copy(s.schulen);
            l.forEach(x -> x.setDataUri("data:image/png;base64," + x.getImage()));
            return DtoAndMsg.ok(l);
        }
    }

    /** Copies of the school years, keeping the classes and teacher-classes that pass the filters; empty years are left out. */
    static List<SchuljahrDto> jahre(EditStore s, Predicate<KlasseDto> k, Predicate<LehrerKlasseDto> lk, boolean onlyVisible) {
        List<SchuljahrDto> l = EditStore.copy(s.schuljahre);
        for (SchuljahrDto j : l) {
            j.getKlassen().removeIf(k.negate());
            j.getKlassen().forEach(x -> x.getLehrerKlassen().removeIf(lk.negate()));
            if (onlyVisible) j.getKlassen().forEach(x -> x.getLehrerKlassen().forEach(y -> y.getActivities().removeIf(a -> !Boolean.TRUE.equals(a.getVisible()))));
        }
        l.removeIf(j -> j.getKlassen().isEmpty());
        return l;
    }

    public DtoAndMsg<List<SchuljahrDto>> loadStudentSchuljahre(String token) {
        return EditStore.run(token, secret, (u, s) -> jahre(s, k -> u.getKlassen().contains(k.getId()), lk -> true, true));
    }

    /** The teacher's own teacher-classes (an admin sees all) in their classes and school years. */
    public DtoAndMsg<List<SchuljahrDto>> loadLehrerSchuljahre(boolean reloadFromDB, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            s.teacherOnly(u);
            Predicate<LehrerKlasseDto> own = lk -> s.admin(u) || u.getName().equals(lk.getUser());
            return jahre(s, k -> k.getLehrerKlassen().stream().anyMatch(own), own, false);
        });
    }

    static UserDto userDto(EditStore.User x) {
        UserDto d = new UserDto();
        d.setId(x.getId());
        d.setUsername(x.getName());
        d.setVorname(x.getVorname());
        d.setNachname(x.getNachname());
        d.setEmail(x.getEmail());
        return d;
    }

    public DtoAndMsg<UserDto> loadUserByName(String username, String token) {
        return EditStore.run(token, secret, (u, s) -> userDto(EditStore.found(s.users.stream().filter(x -> x.getName().equals(username)).findFirst())));
    }

    public DtoAndMsg<List<UserDto>> loadStudentsInKlasse(int idKlasse, String token) {
        return EditStore.run(token, secret, (u, s) -> s.users.stream().filter(x -> x.getKlassen().contains(idKlasse))
                .sorted(Comparator.comparing(EditStore.User::getNachname)).map(RestEditLehrerKlasse::userDto).collect(Collectors.toList()));
    }

    public DtoAndMsg<List<ActivitytypeBaseDto>> loadActivityTypes(String token) {
        return EditStore.run(token, secret, (u, s) -> EditStore.copy(s.activityTypes));
    }

    public DtoAndMsg<InetlinksBaseDto> loadInetLink(int idLink, String token) {
        return EditStore.run(token, secret, (u, s) -> EditStore.copy(EditStore.found(Optional.ofNullable(s.links.get(idLink)))));
    }

    /** The teacher-class of the activity, if the user may change it. */
    static LehrerKlasseDto own(EditStore s, EditStore.User u, int idLk) {
        LehrerKlasseDto lk = s.lk(idLk);
        if (!s.admin(u) && !u.getName().equals(lk.getUser())) throw EditStore.err("err.msg.noRight");
        return lk;
    }

    /** Puts a into teacher-class idLk, folder idFolder, at position pos among its siblings (-1: at the end). */
    static void place(EditStore s, ActivityDto a, int idLk, int idFolder, int pos) {
        s.lks().forEach(l -> l.getActivities().remove(a));
        List<ActivityDto> acts = s.lk(idLk).getActivities();
        a.setIDLK(idLk);
        a.setIdParentFolder(idFolder);
        List<ActivityDto> sib = acts.stream().filter(x -> x.getIdParentFolder() == idFolder).collect(Collectors.toList());
        acts.add(pos < 0 || pos >= sib.size() ? acts.size() : acts.indexOf(sib.get(pos)), a);
        sib = acts.stream().filter(x -> x.getIdParentFolder() == idFolder).collect(Collectors.toList());
        for (int i = 0; i < sib.size(); i++) sib.get(i).setPosition(i);
    }

    /** Creates (idAct 0/null) or changes a folder, link or test activity; the result carries the stored activity. */
    public DtoAndMsg<ActivityChangeDto> saveChangeTest(ActivityChangeDto ch, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            own(s, u, ch.getIdLk());
            boolean neu = ch.getIdAct() == null || ch.getIdAct() <= 0;
            ActivityDto a = neu ? new ActivityDto() : s.activity(ch.getIdAct());
            if (neu) {
                a.setId(s.newId());
                a.setTyp(switch (ch.getMode()) { case FOLDER -> "Folder"; case LINK -> "InetLink"; case TEST -> "Test"; });
                place(s, a, ch.getIdLk(), ch.getIdParentFolder(), -1);
            }
            if (ch.getName() != null) a.setName(ch.getName());
            a.setVisible(ch.isVisible());
            switch (ch.getMode()) {
                case LINK -> {
                    int id = a.getIdLink() > 0 ? a.getIdLink() : s.newId();
                    InetlinksBaseDto l = s.links.computeIfAbsent(id, k -> new InetlinksBaseDto());
                    l.setId(id);
                    l.setName(ch.getName());
                    l.setLinkAdress(ch.getLink());
                    a.setIdLink(l.getId());
                    a.setLink(EditStore.copy(l));
                }
                case TEST -> {
                    TestInhaltDto t = RestEditTests.storeTest(s, ch.getTestInhalt(), a);
                    a.setName(t.getTestEigenschaften().getName());
                    a.setVisible(t.getTestEigenschaften().isVisible());
                }
                default -> { }
            }
            ch.setIdAct(a.getId());
            ch.setRetVal(EditStore.copy(a));
            return ch;
        });
    }

    public DtoAndMsg<String> changeName(int idActivity, String name, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            ActivityDto a = s.activity(idActivity);
            own(s, u, a.getIDLK());
            a.setName(name);
            if (a.getIdTest() > 0) {
                s.test(a.getIdTest()).getTestEigenschaften().setName(name);
                a.getTest().setName(name);
            }
            return name;
        });
    }

    /** Deletes an activity; a folder with content or a test with attempts only with force (then with all it holds). */
    public DtoAndMsg<Boolean> deleteActivity(int idActivity, boolean force, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            ActivityDto a = s.activity(idActivity);
            LehrerKlasseDto lk = own(s, u, a.getIDLK());
            List<ActivityDto> sub = lk.getActivities().stream().filter(x -> x.getIdParentFolder().equals(a.getId())).collect(Collectors.toList());
            if (!force && !sub.isEmpty()) throw EditStore.err("err.msg.act.folderNotEmpty");
            if (!force && s.versuche.stream().anyMatch(v -> v.getIdTest() == a.getIdTest())) throw EditStore.err("err.msg.act.testHasVersuche");
            sub.forEach(x -> deleteActivity(x.getId(), true, token));
            lk.getActivities().remove(a);
            s.tests.removeIf(t -> t.getIdTest() == a.getIdTest());
            s.versuche.removeIf(v -> v.getIdTest() == a.getIdTest());
            return true;
        });
    }

    /** One HTML-question activity per question, in the given folder. */
    public DtoAndMsg<List<ActivityDto>> insHtmlQuestion(InsertHtmlActivities ins, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            own(s, u, ins.getIdLk());
            List<ActivityDto> l = new ArrayList<>();
            for (int idQ : ins.getIdQuestions()) {
                ActivityDto a = new ActivityDto();
                a.setId(s.newId());
                a.setTyp("HtmlQuestion");
                a.setName(s.question(idQ).getName());
                a.setIdQuestion(idQ);
                a.setVisible(true);
                place(s, a, ins.getIdLk(), ins.getIdParentFolder(), -1);
                l.add(EditStore.copy(a));
            }
            return l;
        });
    }

    /** A document activity for an uploaded file (storedName is the name under which the image service keeps it). */
    public DtoAndMsg<ActivityChangeDto> saveDocument(int idDoc, boolean visible, int idLk, int idParentFolder, String fileName, String storedName, String ext, long size, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            own(s, u, idLk);
            ActivityDto a = idDoc > 0 ? s.activity(idDoc) : new ActivityDto();
            if (idDoc <= 0) {
                a.setId(s.newId());
                place(s, a, idLk, idParentFolder, -1);
            }
            a.setTyp("Document");
            a.setName(fileName);
            a.setDokument(storedName);
            a.setVisible(visible);
            ActivityChangeDto ch = new ActivityChangeDto();
            ch.setIdLk(idLk);
            ch.setIdParentFolder(idParentFolder);
            ch.setIdAct(a.getId());
            ch.setName(fileName);
            ch.setVisible(visible);
            ch.setRetVal(EditStore.copy(a));
            return ch;
        });
    }

    public DtoAndMsg<ActivityDto> cutCopyActivity(int idAct, int idLk, int idFolder, int pos, boolean copy, String token) {
        return cutCopyActivity(idAct, idLk, idFolder, pos, copy, null, null, null, token);
    }

    /** Moves an activity, or copies it (a folder with its content, a test with its questions); name, visibility and test mode are changed when given (a null or empty mode keeps it). */
    public DtoAndMsg<ActivityDto> cutCopyActivity(int idAct, int idLk, int idFolder, int pos, boolean copy, String name, Boolean visible, String mode, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            ActivityDto a = s.activity(idAct);
            own(s, u, a.getIDLK());
            own(s, u, idLk);
            ActivityDto x = copy ? copyAct(s, a, idLk) : a;
            place(s, x, idLk, idFolder, pos);
            if (name != null) x.setName(name);
            if (visible != null) x.setVisible(visible);
            if (x.getIdTest() > 0) {
                TestInhaltDto t = s.test(x.getIdTest());
                t.getTestEigenschaften().setName(x.getName());
                t.getTestEigenschaften().setVisible(Boolean.TRUE.equals(x.getVisible()));
                t.getTestEigenschaften().setIdLk(idLk);
                if (mode != null && !mode.isEmpty()) t.getTestEigenschaften().setMode(mode);
                x.setTest(new TestsBaseDto());
                x.getTest().setId(t.getIdTest());
                x.getTest().setName(x.getName());
            }
            return EditStore.copy(x);
        });
    }

    static ActivityDto copyAct(EditStore s, ActivityDto a, int idLk) {
        ActivityDto c = EditStore.copy(a);
        c.setId(s.newId());
        if (a.getIdTest() > 0) {
            TestInhaltDto t = EditStore.copy(s.test(a.getIdTest()));
            t.setIdTest(0);
            RestEditTests.storeTest(s, t, c);
        }
        for (ActivityDto k : new ArrayList<>(s.lk(a.getIDLK()).getActivities()))
            if (k.getIdParentFolder().equals(a.getId())) place(s, copyAct(s, k, idLk), idLk, c.getId(), -1);
        return c;
    }
}
