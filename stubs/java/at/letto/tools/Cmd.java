// Stand-in for the outside library class at.letto.tools.Cmd (not available here).
package at.letto.tools;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;

/** Small string and file helpers. */
public class Cmd {

    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    /** Makes a name safe for the file system: every character other than letters, digits, '.', '-' and '_' becomes '_'. */
    public static String renameFile(String name) {
        return name.replaceAll("[^\\w.\\-]", "_");
    }

    /** True when the file's extension (ignoring case) is one of exts. */
    public static boolean checkFileTyp(File f, String[] exts) {
        String ext = FilenameUtils.getExtension(f.getName()).toLowerCase();
        return Arrays.stream(exts).anyMatch(e -> e.equalsIgnoreCase(ext));
    }

    public static String getFileNameWithoutExtension(File f) { return FilenameUtils.getBaseName(f.getName()); }
}
