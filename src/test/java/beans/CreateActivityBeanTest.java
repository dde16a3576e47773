/*
 * Tests CreateActivityBean through its setters and event handlers, reading results from the
 * TestInhaltDto it edits. The fixture bean() supplies three visible online test kinds, one
 * existing Test and no Hausübung or Schularbeit, and a grading schema with an entry per kind.
 * These counts drive the generated names, e.g. "2. Test". The Bereich test replaces the error bean
 * through TreeBeanTest.set before it expects changes to be refused.
 */
package beans;

import at.letto.data.dto.PairIntString;
import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartGlobalDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.dto.gruppierung.InitTestInfoDto;
import at.letto.data.dto.tests.*;
import jakarta.faces.validator.ValidatorException;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Generated test names, stored default settings, the name check and the Bereiche of CreateActivityBean. */
class CreateActivityBeanTest {

    /**
     * A visible online test kind; the bean reads it as a selectable mode.
     */
    static BeurteilungsartGlobalDTO online(String name) {
        BeurteilungsartGlobalDTO o = new BeurteilungsartGlobalDTO();
        o.setName(name);
        o.setVisible(true);
        return o;
    }

    /** A bean editing a new test of mode Test in a class that already has one Test and no Hausübung. */
    static CreateActivityBean bean(String name) {
        InitTestInfoDto i = new InitTestInfoDto();
        i.getOnlineTests().addAll(List.of(online("Test"), online("Hausübung"), online("Schularbeit")));
        // The counts give the next numbers: one existing Test makes "2. Test", zero Hausübung
        // makes "1. Hausübung".
        i.getTestTypes().addAll(List.of(new PairIntString(1, "Test"), new PairIntString(0, "Hausübung"), new PairIntString(0, "Schularbeit")));
        BeurteilungsconfigDTO schema = new BeurteilungsconfigDTO();
        // Each mode gets a grading entry, so a mode change finds a grading for any of the three
        // kinds.
        for (String m : List.of("Test", "Hausübung", "Schularbeit")) schema.getBeurteilungsartHash().put(m, new BeurteilungsartDTO());
        i.setSchema(schema);
        TestInhaltDto t = new TestInhaltDto();
        t.setTestEigenschaften(new TestEigenschaftsDto());
        t.getTestEigenschaften().setName(name);
        CreateActivityBean b = new CreateActivityBean();
        b.setInitTestInfo(i);
        b.setTest(t);
        // An empty activity, as for a newly created test.
        b.setA(new ActivityDto());
        return b;
    }

    /**
     * Sets the mode first and then fires the change handler, as the dialog does, and returns the
     * name the handler left.
     */
    static String modeChange(CreateActivityBean b, String mode) {
        b.getTest().getTestEigenschaften().setMode(mode);
        b.onChangeTestmode();
        return b.getTest().getTestEigenschaften().getName();
    }

    @Test
    void generatedNamesFollowTheModeTypedNamesStay() {
        // No name yet: "Test" with one existing Test gives "2. Test".
        assertEquals("2. Test", modeChange(bean(null), "Test"));
        // "2. Test" has the generated form, so it is replaced for the new mode.
        assertEquals("1. Hausübung", modeChange(bean("2. Test"), "Hausübung"));
        // names that merely contain or end with an online test name are the user's
        assertEquals("Meine Hausübung", modeChange(bean("Meine Hausübung"), "Test"));
        assertEquals("Wiederholung Hausübung Teil 2", modeChange(bean("Wiederholung Hausübung Teil 2"), "Test"));
        // a new test gets the defaults of its mode and one group
        CreateActivityBean b = bean(null);
        modeChange(b, "Test");
        // A new test takes the Test mode's defaults, here shuffled questions.
        assertTrue(b.getTest().getTestEigenschaften().isFragenMischen());
        assertEquals(1, b.getTest().getTestGruppen().size());
    }

    @Test
    void storedDefaultsKeepValuesWithEqualsSign() {
        InitTestInfoDto i = bean(null).getInitTestInfo();
        var conf = CreateActivityBean.loadDefaultConfig(i,
                "Test={\"gewichtung\":2,\"password\":\"a=b\",\"testBereiche\":\"A-50-50\"}<x>Unbekannt={\"gewichtung\":3}");
        // Only the first "=" splits a part, so the "a=b" inside the JSON stays whole.
        assertEquals(2, conf.get("Test").getDouble("gewichtung"));
        assertEquals("a=b", conf.get("Test").getString("password"));
        // Modes that are not online test kinds are dropped.
        assertFalse(conf.containsKey("Unbekannt"));
        // every online test gets an entry with defaults
        assertEquals(1, conf.get("Hausübung").getDouble("gewichtung"));
        assertFalse(conf.get("Hausübung").getBoolean("onRamp"));
    }

    @Test
    void nameCheckRefusesOtherTestsNamesOnly() {
        CreateActivityBean b = bean("1. Test");
        // The own test id 7 lets the check accept the name of the entry with the same id.
        b.getTest().setIdTest(7);
        TestsBaseDto own = new TestsBaseDto(), other = new TestsBaseDto();
        own.setId(7);
        own.setName("1. Test");
        other.setId(8);
        other.setName("Probe");
        b.getInitTestInfo().getTestsInFolder().addAll(List.of(own, other));
        b.validateTestName(null, null, "1. Test");
        assertEquals("Dieser Name wird schon verwendet!",
                assertThrows(ValidatorException.class, () -> b.validateTestName(null, null, "Probe")).getFacesMessage().getSummary());
        // A slash in the name is refused too.
        assertThrows(ValidatorException.class, () -> b.validateTestName(null, null, "a/b"));
    }

    @Test
    void bereicheOfEveryGroupFollowTheText() throws Exception {
        CreateActivityBean b = bean("1. Test");
        // Two groups, each with one Bereich whose grouping holds no question, so their layout may
        // change.
        for (int i = 0; i < 2; i++) {
            TestGruppeDto g = new TestGruppeDto();
            TestBereichDto ber = new TestBereichDto();
            ber.getGruppierungen().add(new FragenGruppierung()); // an empty grouping holds no question
            g.getBereiche().add(ber);
            b.getTest().getTestGruppen().add(g);
        }
        // Each Bereich reads "name-percent-percentForPositive"; a missing third number becomes 0,
        // as Praxis shows.
        b.setTestBereich("Theorie-40-50,Praxis-60");
        b.onChangeBereich();
        for (TestGruppeDto g : b.getTest().getTestGruppen()) {
            assertEquals(2, g.getBereiche().size());
            assertEquals("Praxis", g.getBereiche().get(1).getName());
            assertEquals(40, g.getBereiche().get(0).getProzentBereich());
            assertEquals(50, g.getBereiche().get(0).getProzentForPositiv());
            assertEquals(0, g.getBereiche().get(1).getProzentForPositiv());
        }
        b.setTestBereich("Alles-100");
        b.onChangeBereich();
        assertEquals(1, b.getTest().getTestGruppen().get(1).getBereiche().size());
        // once a group holds a question, a new group still gets the unchanged layout; a changed text is refused
        b.getTest().getTestGruppen().get(1).getBereiche().get(0).getGruppierungen().get(0).getTestFragen().add(new TestFrageDto());
        TreeBeanTest.set(b, EditBase.class, "DTO", TreeBeanTest.quietErrors());
        // Matches the current layout, so the group change below is not a layout change.
        b.setTestBereich("Alles-100-0"); // the layout as the reopened dialog shows it
        b.setGruppenzahl("3");
        // Raising the count to 3 adds one group with the same layout.
        b.onChangeTestGruppe();
        assertEquals("Alles", b.getTest().getTestGruppen().get(2).getBereiche().get(0).getName());
        b.setTestBereich("Neu-100");
        // The changed text is refused, so group 0 also keeps "Alles".
        b.onChangeBereich();
        assertEquals("Alles", b.getTest().getTestGruppen().get(0).getBereiche().get(0).getName());
        b.setTestBereich(""); // the first group is trimmed first, the group with the question still refuses
        b.onChangeBereich();
        assertEquals(1, b.getTest().getTestGruppen().get(1).getBereiche().size());
    }
}
