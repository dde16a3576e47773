package beans.tools;

import at.letto.data.dto.tests.TestInhaltDto;

import lombok.Getter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The section layouts (Testbereiche) a test can choose from. A layout is a comma list of
 * "Name-Prozent-Mindestprozent"; several layouts are separated by ";". The test's own layout
 * (from its first group) comes first.
 */
@Getter
public class TestBereiche implements Serializable {

    private final List<String> definitionen = new ArrayList<>();

    public TestBereiche(String definition, TestInhaltDto test) {
        String eigene = eigene(test);
        if (!eigene.isEmpty()) definitionen.add(eigene);
        if (definition != null)
            for (String d : definition.split(";"))
                if (!d.isBlank() && !definitionen.contains(d.trim())) definitionen.add(d.trim());
    }

    /** The test's own layout, from its first group; "" without a test or group. */
    public static String eigene(TestInhaltDto test) {
        if (test == null || test.getTestGruppen().isEmpty()) return "";
        return test.getTestGruppen().get(0).getBereiche().stream()
                .map(b -> b.getName() + "-" + fmt(b.getProzentBereich()) + "-" + fmt(b.getProzentForPositiv()))
                .collect(Collectors.joining(","));
    }

    private static String fmt(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
}
