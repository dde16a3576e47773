// Stand-in for the data store of the outside edit server (not available here): one in-memory store per JVM, seeded from seed.json.
package at.letto.edit.restclient;

import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.activitytype.ActivitytypeBaseDto;
import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.category.kompetenzen.CategoryKompetenzDto;
import at.letto.data.dto.category.rechte.RechteCategoryDto;
import at.letto.data.dto.gruppierung.InitTestInfoDto;
import at.letto.data.dto.inetlinks.InetlinksBaseDto;
import at.letto.data.dto.klasse.KlasseDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.QuestionTextHistoryDTO;
import at.letto.data.dto.schuljahr.SchuljahrDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.edit.dto.conf.SchoolLoginDto;
import at.letto.security.LettoToken;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import lombok.Data;

import java.util.*;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * All data of the edit and sign-in server stand-ins. Objects handed out or taken in are deep copies
 * (field-based JSON), as a REST server would do. All access runs synchronized on the one instance.
 */
public class EditStore {
    /** Field-based JSON: only real state is copied, computed getters are left out. */
    public static final ObjectMapper M = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    /**
     * One store per JVM, read once from the seed.json resource on the first get(). Every
     * EditService built here, whatever its secret, reads and writes this same data, and no change
     * outlives the JVM. A REST client instead works on the data kept by the server it calls.
     */
    private static EditStore store;

    @Data
    public static class User {
        private int id;
        private String name, pwd, school, vorname, nachname, email, sprache = "de";
        private List<String> roles = new ArrayList<>();
        private List<Integer> klassen = new ArrayList<>();
        /** The password is a temporary one: sign-in only through tempLogin, then setPassword. */
        private boolean tempPwd;
    }

    public int nextId = 1000;
    public List<SchoolLoginDto> schulen = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public Map<String, String> global = new HashMap<>();
    /** username → key → value */
    public Map<String, Map<String, String>> userConf = new HashMap<>();
    public List<SchuljahrDto> schuljahre = new ArrayList<>();
    public CategoryTreeDto tree = new CategoryTreeDto();
    public List<RechteCategoryDto> rechte = new ArrayList<>();
    public List<QuestionDTO> questions = new ArrayList<>();
    public Map<Integer, List<QuestionTextHistoryDTO>> history = new HashMap<>();
    public Map<Integer, List<CategoryKompetenzDto>> kompetenzen = new HashMap<>();
    public Map<String, List<String>> kennlinien = new HashMap<>();
    public List<TestInhaltDto> tests = new ArrayList<>();
    public List<TestVersuchDto> versuche = new ArrayList<>();
    /** Percentage of an attempt as last stored by the client (idVersuch → %). */
    public Map<Integer, Double> prozent = new HashMap<>();
    public Map<Integer, InetlinksBaseDto> links = new HashMap<>();
    public List<ActivitytypeBaseDto> activityTypes = new ArrayList<>();
    /** Template of loadInitTestInfo (test types, online tests, groupings, schemas). */
    public InitTestInfoDto initTestInfo = new InitTestInfoDto();
    /** Signing secrets seen by the sign-in stand-in, temporary tokens (token → secret), confirmed saves (user → question). */
    public transient Set<String> secrets = new HashSet<>();
    public transient Map<String, String> tempTokens = new HashMap<>();
    public transient Map<String, Integer> dialogSave = new HashMap<>();

    public static synchronized EditStore get() {
        if (store == null) {
            try (var in = EditStore.class.getResourceAsStream("/seed.json")) {
                store = M.readValue(in, EditStore.class);
                store.secrets = new HashSet<>();
                store.tempTokens = new HashMap<>();
                store.dialogSave = new HashMap<>();
            } catch (Exception e) {
                throw new IllegalStateException("seed.json", e);
            }
        }
        return store;
    }

    /** Checks the token, then runs f on the store for the token's user; a MsgException becomes an error Msg. */
    public interface Op<T> { T apply(User u, EditStore s); }

    public static <T> DtoAndMsg<T> run(String token, String secret, Op<T> f) {
        LettoToken t = new LettoToken(token == null ? "" : token, secret);
        EditStore s = get();
        // All operations of all sub-clients run one at a time on this lock, and each sees the
        // others' changes at once. A server reached over REST handles each request on its own.
        synchronized (s) {
            User u = t.isValid() ? s.users.stream().filter(x -> x.id == t.getIdUser()).findFirst().orElse(null) : null;
            if (u == null) return DtoAndMsg.error("auth.error");
            try {
                return DtoAndMsg.ok(f.apply(u, s));
            } catch (MsgException e) {
                return DtoAndMsg.error(e.getMessage(), e.getDetails().toArray(new String[0]));
            }
        }
    }

    /** Deep copy; lists and maps are copied element by element. */
    @SuppressWarnings("unchecked")
    public static <T> T copy(T o) {
        if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Enum) return o;
        if (o instanceof List<?> l) return (T) l.stream().map(EditStore::copy).collect(Collectors.toCollection(ArrayList::new));
        if (o instanceof Map<?, ?> m) {
            Map<Object, Object> r = new LinkedHashMap<>();
            m.forEach((k, v) -> r.put(k, copy(v)));
            return (T) r;
        }
        try {
            return (T) M.readValue(M.writeValueAsBytes(o), o.getClass());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static MsgException err(String key) { return new MsgException(key); }

    public static <T> T found(Optional<T> o) { return o.orElseThrow(() -> err("err.msg.notFound")); }

    public int newId() { return ++nextId; }

    public boolean admin(User u) { return u.roles.contains("admin"); }

    public boolean teacher(User u) { return u.roles.contains("teacher") || admin(u); }

    public void teacherOnly(User u) { if (!teacher(u)) throw err("err.msg.noRight"); }

    // ---------------------------------------------------------------- categories

    public Stream<CategoryTreeDto> cats(CategoryTreeDto c) {
        return Stream.concat(Stream.of(c), c.getCategories().stream().flatMap(this::cats));
    }

    public CategoryTreeDto cat(int id) { return found(cats(tree).filter(c -> c.getId() == id).findFirst()); }

    public CategoryTreeDto parentOf(CategoryTreeDto c) {
        return cats(tree).filter(p -> p.getCategories().contains(c)).findFirst().orElse(null);
    }

    /** The rights entry of the user on the category or its nearest ancestor; admins may do everything. */
    public RechteCategoryDto rights(User u, CategoryTreeDto c) {
        if (admin(u)) return new RechteCategoryDto(0, u.id, c.getId(), true, true, true, u.name);
        for (CategoryTreeDto x = c; x != null; x = parentOf(x)) {
            int id = x.getId();
            Optional<RechteCategoryDto> r = rechte.stream().filter(e -> e.getIdUser() == u.id && e.getIdCategory() == id).findFirst();
            if (r.isPresent()) return r.get();
        }
        return new RechteCategoryDto(0, u.id, c.getId(), false, false, false, u.name);
    }

    public void right(User u, CategoryTreeDto c, Function<RechteCategoryDto, Boolean> which) {
        if (!which.apply(rights(u, c))) throw err("err.msg.noRight");
    }

    public List<QuestionDTO> questionsIn(int idCat) {
        return questions.stream().filter(q -> q.getIdCategory() == idCat).collect(Collectors.toList());
    }

    public QuestionDTO question(int id) { return found(questions.stream().filter(q -> q.getId() == id).findFirst()); }

    /** Puts q among the questions of category idCat at position pos (-1 or too large: at the end). */
    public void place(QuestionDTO q, int idCat, int pos) {
        questions.remove(q);
        q.setIdCategory(idCat);
        List<QuestionDTO> in = questionsIn(idCat);
        if (pos < 0 || pos >= in.size()) {
            int last = in.isEmpty() ? questions.size() - 1 : questions.indexOf(in.get(in.size() - 1));
            questions.add(last + 1, q);
        } else questions.add(questions.indexOf(in.get(pos)), q);
    }

    // ---------------------------------------------------------------- classes, activities, tests

    public Stream<KlasseDto> klassen() { return schuljahre.stream().flatMap(s -> s.getKlassen().stream()); }

    public Stream<LehrerKlasseDto> lks() { return klassen().flatMap(k -> k.getLehrerKlassen().stream()); }

    public LehrerKlasseDto lk(int id) { return found(lks().filter(l -> l.getId() == id).findFirst()); }

    public ActivityDto activity(int id) {
        return found(lks().flatMap(l -> l.getActivities().stream()).filter(a -> a.getId() == id).findFirst());
    }

    public LehrerKlasseDto lkOf(ActivityDto a) { return lk(a.getIDLK()); }

    public TestInhaltDto test(int idTest) { return found(tests.stream().filter(t -> t.getIdTest() == idTest).findFirst()); }

    public Stream<TestFrageDto> testFragen(TestInhaltDto t) {
        return t.getTestGruppen().stream().flatMap(g -> g.getBereiche().stream())
                .flatMap(b -> b.getGruppierungen().stream()).flatMap(g -> g.getTestFragen().stream());
    }

    public TestVersuchDto versuch(int id) {
        return versuche.stream().filter(v -> v.getId() == id).findFirst().orElseThrow(() -> err("err_test_versuch_not_existing"));
    }

    public User user(int id) { return found(users.stream().filter(u -> u.id == id).findFirst()); }
}
