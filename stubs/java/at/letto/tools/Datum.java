// Stand-in for the outside library class at.letto.tools.Datum (not available here).
package at.letto.tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Date formats used in logs and protocols. */
public class Datum {

    public static DateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    public static DateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:ss");

    public static String formatSimple(Date d) { return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(d); }
}
