package beans.tools;

import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.einheiten.ZielEinheit;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Random values of the datasets of a question. A range is written "[min,max]" or "[min;max;decimals]";
 * without decimals, whole-number limits give whole numbers and otherwise the decimals of the limits
 * are kept. Ranges starting with "import" hold imported values and are not generated.
 */
public class DatasetService implements Serializable {

    /** Number of values generated for a new dataset. */
    public static final int ANZAHL = 40;

    private static final Pattern number = Pattern.compile("-?\\d+(?:\\.\\d+)?(?:[eE]-?\\d+)?");
    private final Random random = new Random();

    /** Fills the dataset with count values from its range; returns them (empty for an invalid range). */
    public List<String> generateDataset(DatasetDefinitionDTO d, int count) {
        List<String> werte = new ArrayList<>();
        String z = d.getZahlenbereich() == null ? "" : d.getZahlenbereich();
        if (z.startsWith("import")) return d.getDataset_items();
        List<String> n = new ArrayList<>();
        Matcher m = number.matcher(z);
        while (m.find()) n.add(m.group());
        if (n.size() < 2) return werte;
        BigDecimal min = new BigDecimal(n.get(0)).min(new BigDecimal(n.get(1)));
        BigDecimal max = new BigDecimal(n.get(0)).max(new BigDecimal(n.get(1)));
        int scale = n.size() > 2 ? Integer.parseInt(n.get(2).replaceAll("\\..*", "")) : Math.max(Math.max(min.scale(), max.scale()), 0);
        for (int i = 0; i < count; i++) {
            BigDecimal w = min.add(max.subtract(min).multiply(BigDecimal.valueOf(random.nextDouble())));
            if (scale == 0) w = min.add(BigDecimal.valueOf(random.nextInt(max.subtract(min).intValue() + 1)));
            werte.add(w.setScale(scale, RoundingMode.HALF_UP).toPlainString());
        }
        d.setDataset_items(werte);
        d.setItems(String.join(";", werte));
        return werte;
    }

    /** Value nr of the dataset (counted cyclically); NaN when it has no values. */
    public CalcErgebnis getWert(DatasetDefinitionDTO d, int nr) {
        List<String> items = d.getDataset_items();
        if (items.isEmpty()) return new CalcErgebnis("", Double.NaN);
        String s = items.get(Math.floorMod(nr, items.size()));
        try {
            return new CalcErgebnis(s, Double.parseDouble(s));
        } catch (NumberFormatException e) {
            return new CalcErgebnis(s, Double.NaN);
        }
    }

    /**
     * Sets a new range and unit and generates the values again. The unit is set when forceEH is
     * true or the dataset has none. False when the unit is invalid or the range gives no values.
     */
    public boolean changeDataset(DatasetDefinitionDTO d, String zahlenbereich, String ehString, boolean forceEH) {
        try {
            if (ehString != null && !ehString.isEmpty()) new ZielEinheit(ehString);
        } catch (Exception e) {
            return false;
        }
        if (forceEH || d.getEinheit() == null || d.getEinheit().isEmpty()) d.setEinheit(ehString);
        d.setZahlenbereich(zahlenbereich);
        int count = d.getDataset_items().isEmpty() ? ANZAHL : d.getDataset_items().size();
        return !generateDataset(d, count).isEmpty();
    }

    /** Polar when the values hold angles (∠), cartesian when they hold an imaginary part, else standard. */
    public ZielEinheit.COMPLEXMODE getComplexMode(DatasetDefinitionDTO d) {
        for (String s : d.getDataset_items()) {
            if (s.contains("∠")) return ZielEinheit.COMPLEXMODE.polar;
            if (s.matches(".*\\d\\s*\\*?\\s*[ij]\\b.*")) return ZielEinheit.COMPLEXMODE.kartesisch;
        }
        return ZielEinheit.COMPLEXMODE.standard;
    }

    /** A new dataset of q (not yet added to it) with its values generated. */
    public DatasetDefinitionDTO newDatasetDefinitionDTO(QuestionDTO q, String name, String bereich, String einheit) {
        DatasetDefinitionDTO d = new DatasetDefinitionDTO();
        d.setParent(q);
        d.setName(name);
        d.setZahlenbereich(bereich == null ? "" : bereich);
        d.setEinheit(einheit == null ? "" : einheit);
        generateDataset(d, ANZAHL);
        return d;
    }
}
