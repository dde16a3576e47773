package beans.tools;

import java.util.Locale;

/** HTML progress bars. */
public class Balken {

    /**
     * A bar filled to proz percent: red below the limit rot, orange below gelb, green above.
     * Example: htmlBalken(72, 60, 80) gives an orange bar filled to 72 %.
     */
    public static String htmlBalken(double proz, int rot, int gelb) {
        double p = Math.max(0, Math.min(100, proz));
        String color = proz < rot ? "#e74c3c" : proz < gelb ? "#f39c12" : "#27ae60";
        return String.format(Locale.ROOT, "<div class=\"balken\" style=\"width:100%%;background:#ddd;border-radius:3px\">"
                + "<div style=\"width:%.1f%%;background:%s;color:#fff;text-align:center;border-radius:3px\">%.0f %%</div></div>", p, color, proz);
    }
}
