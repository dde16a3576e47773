/*
 * Tests two page beans against the configuration's in-process services. A dashboard bean is wired
 * by hand with a login, a main bean that holds the school year, and a view manager. A file
 * download view reads from the folder named by the pathProjekte property. Inherited private fields
 * are filled through set, because the beans are built without a container. The dashboard test
 * calls init twice and changes only the year in between, so the second run shows what the
 * dashboard holds for a year without a class.
 */
package beans.letto;

import at.letto.data.dto.dashboard.DashboardDto;
import at.letto.security.LettoToken;
import beans.EditBase;
import beans.ErrMsg;
import beans.letto.viewManagement.ViewMangement;
import beans.login.LoginEdit;
import conf.Config;
import org.junit.jupiter.api.Test;
import org.primefaces.model.StreamedContent;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** The dashboard of the current year (it leaves the shown view alone) and the guarded download of handed-in files. */
class LettoPagesBeanTest {

    final Config config = new Config();

    /**
     * Looks up field f on class c rather than on o's own class, so a field inherited from EditBase
     * can be reached. It then writes v into that field on o, bypassing access checks.
     * getDeclaredField throws NoSuchFieldException when c itself does not declare f.
     */
    static void set(Object o, Class<?> c, String f, Object v) throws Exception {
        Field fd = c.getDeclaredField(f);
        fd.setAccessible(true);
        fd.set(o, v);
    }

    @Test
    void dashboardLoadsTheYearsTestsWithoutChangingTheView() throws Exception {
        var mc = config.getMicroServiceConfiguration();
        LettoToken t = mc.getLoginService().jwtLogin("max.beispiel", "schueler1", "schule", mc.getJwtSecret());
        LoginEdit login = new LoginEdit() {
            @Override public LettoToken getToken() { return t; }
            @Override public String getLoginToken() { return t.getToken(); }
        };
        ViewMangement vm = new ViewMangement();
        set(vm, EditBase.class, "DTO", new ErrMsg());
        // The view is put on "dashboard" before init so that the two assertions after init can
        // show that init left the name alone and the stack empty.
        vm.setViewName("dashboard", "main", "navigate", (Object) null);
        LettoMainBean main = new LettoMainBean();
        main.setIdSj(5);
        DashboardBean d = new DashboardBean();
        d.setLogin(login);
        d.setConfig(config);
        d.setMain(main);
        d.setViewMangement(vm);
        set(d, EditBase.class, "DTO", new ErrMsg());

        d.init();
        assertEquals("dashboard", vm.getViewName());
        assertTrue(vm.getViewStack().isEmpty());
        // Test 40 is searched in both the open and the not-started list, since the test only
        // requires it to be in one of them. orElseThrow fails the test if it is in neither.
        DashboardDto test1 = Stream.concat(d.getOpen().stream(), d.getNotStarted().stream())
                .filter(x -> x.getIdTest() == 40).findFirst().orElseThrow();
        assertEquals("1A", test1.getKlasse());
        assertTrue(d.balken(test1.getProzent()).contains("%"));

        main.setIdSj(999);                      // a year the student has no class in
        d.init();
        assertTrue(d.getOpen().isEmpty() && d.getNotStarted().isEmpty());
    }

    @Test
    void downloadServesFilesInsideTheProjectFolderOnly() throws Exception {
        FileDownloadView v = new FileDownloadView();
        set(v, FileDownloadView.class, "config", config);
        String base = config.getMicroServiceConfiguration().getLeTToProperties().propertyString("pathProjekte");
        Path f = Path.of(base, "i8-abgabe", "loesung.pdf");
        Files.createDirectories(f.getParent());
        Files.writeString(f, "PDF-Inhalt");

        // The path is relative to pathProjekte. The stream below is read inside try-with-resources
        // so the file handle is closed after the content check.
        StreamedContent c = v.loadAbgabe("i8-abgabe/loesung.pdf");
        assertEquals("loesung.pdf", c.getName());
        assertEquals("application/pdf", c.getContentType());
        try (InputStream in = c.getStream().get()) {
            assertEquals("PDF-Inhalt", new String(in.readAllBytes()));
        }
        assertNotNull(v.loadAbgabe(f.toAbsolutePath().toString()), "a full path inside the folder");
        // load is given a full path under the same folder, and a .csv file there is expected to
        // come back as text/plain.
        assertEquals("text/plain", v.load(base + "/i8-abgabe/x.csv").getContentType());

        // Both paths climb out of the project folder with "..": one after a real subfolder, one
        // straight into a sibling folder. A null result means the download was refused.
        assertNull(v.loadAbgabe("i8-abgabe/../../geheim.txt"));
        assertNull(v.loadAbgabe("../projekte-anders/x.pdf"));
    }
}
