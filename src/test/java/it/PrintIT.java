/*
 * Prints a category twice through the test tree's context menu: once as PDF and once as a sheet
 * for a chosen class. Each print writes a file into edit-data/export under the system temp
 * directory. newest reads the most recently modified file there. Each start time is taken a second
 * before the click, so a file time with coarse resolution still counts.
 */
package it;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A8: printing a category as PDF and as oral-exam sheet writes the export file. */
class PrintIT {
    static final File DIR = new File(System.getProperty("java.io.tmpdir"), "edit-data/export");

    /**
     * Keeps files modified at or after the given time and returns the newest one's text. For
     * example, with after = now−1000, a file stamped a second before the click is still found. If
     * no file qualifies, orElseThrow throws NoSuchElementException.
     */
    static String newest(long after) throws Exception {
        File f = Arrays.stream(DIR.listFiles()).filter(x -> x.lastModified() >= after).max(Comparator.comparingLong(File::lastModified)).orElseThrow();
        return Files.readString(f.toPath());
    }

    @Test
    void printCategory() throws Exception {
        try (Site s = new Site()) {
            TestTreeUi t = TestTreeUi.teacher(s);
            long start = System.currentTimeMillis() - 1000;
            t.menu(t.node("catForm:categ", "Grundlagen"), "Drucken");
            t.button("pdfDialog", "Drucken");
            String pdf = newest(start);
            assertTrue(pdf.contains("\"target\" : \"pdf\"") && pdf.contains("Ohmsches Gesetz"), pdf);
            start = System.currentTimeMillis() - 1000;
            t.menu(t.node("catForm:categ", "Grundlagen"), "RDP-Blatt drucken");
            s.click(t.node("rdpForm", "1A MAT"));
            t.button("rdpDialog", "Drucken");
            String rdp = newest(start);
            assertTrue(rdp.contains("\"print_rdp_klasse\" : \"1A\"") && rdp.contains("Ohmsches Gesetz"), rdp);
        }
    }
}
