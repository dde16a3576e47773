// Stand-in for the outside library class at.letto.math.csv.CsvImporter (not available here).
package at.letto.math.csv;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringEscapeUtils;

import at.letto.math.calculate.Calculate;
import lombok.Getter;

/** Reads CSV text: guesses its format (analyze), parses it (parse) and makes a CsvDto of it. */
@Getter
public class CsvImporter {

    private static final String[] COLORS = {"#1f77b4", "#d62728", "#2ca02c", "#ff7f0e", "#9467bd", "#8c564b"};

    @Getter(lombok.AccessLevel.NONE) private final String text;
    private char delimiter = ';';
    /** 0 means: no text quote. */
    private char textQuote = 0;
    private char decimalPoint = '.';
    @Getter(lombok.AccessLevel.NONE) private List<String> header = new ArrayList<>();
    @Getter(lombok.AccessLevel.NONE) private List<List<Double>> rows = new ArrayList<>();

    private CsvImporter(String text) { this.text = text.replace("\uFEFF", ""); }

    public static CsvImporter loadCsvFile(InputStream in) throws IOException {
        return new CsvImporter(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    public CsvImporter delimiter(char c) { delimiter = c; return this; }
    public CsvImporter textQuote(char c) { textQuote = c; return this; }
    public CsvImporter decimalPoint(char c) { decimalPoint = c; return this; }

    /**
     * Guesses the format from the first lines: the delimiter among ; TAB , that occurs equally often
     * (and most often) in every line, '"' or '\'' as text quote when present, ',' as decimal point
     * when the delimiter is not ',' and numbers like 1,5 occur. Then parses; a text that is no CSV gives an IOException.
     */
    public CsvImporter analyze() throws IOException {
        List<String> lines = text.lines().filter(l -> !l.isBlank()).limit(20).collect(Collectors.toList());
        int best = 0;
        for (char c : new char[]{';', '\t', ','}) {
            long[] counts = lines.stream().mapToLong(l -> l.chars().filter(ch -> ch == c).count()).distinct().toArray();
            if (counts.length == 1 && counts[0] > best) { best = (int) counts[0]; delimiter = c; }
        }
        textQuote = text.indexOf('"') >= 0 ? '"' : text.indexOf('\'') >= 0 ? '\'' : 0;
        decimalPoint = delimiter != ',' && text.matches("(?s).*\\d,\\d.*") ? ',' : '.';
        try { return parse(); }
        catch (UncheckedIOException e) { throw e.getCause(); }
    }

    /** Parses with the current settings. A first line with a non-number becomes the header; a text that is no CSV gives an UncheckedIOException. */
    public CsvImporter parse() {
        CSVFormat format = CSVFormat.DEFAULT.builder().setDelimiter(delimiter)
                .setQuote(textQuote == 0 ? null : textQuote).setIgnoreSurroundingSpaces(true).setIgnoreEmptyLines(true).build();
        List<CSVRecord> records;
        try { records = format.parse(new StringReader(text)).getRecords(); }
        catch (IOException e) { throw new UncheckedIOException(e); }
        header = new ArrayList<>();
        rows = new ArrayList<>();
        for (CSVRecord r : records) {
            List<Double> row = r.stream().map(this::number).collect(Collectors.toList());
            if (header.isEmpty() && rows.isEmpty() && row.contains(null)) r.forEach(header::add);
            else rows.add(row);
        }
        int cols = Math.max(header.size(), rows.stream().mapToInt(List::size).max().orElse(0));
        for (int i = header.size(); i < cols; i++) header.add(i == 0 ? "x" : "y" + i);
        return this;
    }

    private Double number(String s) {
        try { return Double.parseDouble(s.trim().replace(decimalPoint, '.')); } catch (Exception e) { return null; }
    }

    public CsvDto getDto(String varName, String bezeichnung, String zusatzInfos, String datenquelle) {
        CsvDto dto = new CsvDto();
        dto.setVarName(varName);
        dto.setBezeichnung(bezeichnung);
        dto.setZusatzInfos(zusatzInfos);
        dto.setDatenquelle(datenquelle);
        if (!header.isEmpty()) {
            dto.setXName(header.get(0));
            dto.setNames(new ArrayList<>(header.subList(1, header.size())));
        }
        rows.forEach(r -> dto.getWerte().add(new ArrayList<>(r)));
        return dto;
    }

    /** SVG images as data URIs: first all curves together, then one per curve. */
    public static List<String> calcImages(CsvDto dto) {
        List<String> images = new ArrayList<>();
        List<Integer> all = new ArrayList<>();
        for (int i = 1; i <= dto.getNames().size(); i++) all.add(i);
        images.add(svg(dto, all));
        all.forEach(i -> images.add(svg(dto, List.of(i))));
        return images;
    }

    private static String svg(CsvDto dto, List<Integer> cols) {
        int w = 400, h = 250, m = 40;
        double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y0 = Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
        for (List<Double> r : dto.getWerte()) {
            if (r.isEmpty() || r.get(0) == null) continue;
            for (int c : cols) {
                if (c >= r.size() || r.get(c) == null) continue;
                x0 = Math.min(x0, r.get(0)); x1 = Math.max(x1, r.get(0));
                y0 = Math.min(y0, r.get(c)); y1 = Math.max(y1, r.get(c));
            }
        }
        StringBuilder s = new StringBuilder("<svg xmlns='http://www.w3.org/2000/svg' width='" + w + "' height='" + h + "'>");
        s.append("<rect x='" + m + "' y='10' width='" + (w - m - 10) + "' height='" + (h - m - 10) + "' fill='white' stroke='black'/>");
        if (x0 <= x1) {
            double dx = x1 > x0 ? x1 - x0 : 1, dy = y1 > y0 ? y1 - y0 : 1;
            s.append(label(m, h - m + 15, Calculate.format(x0))).append(label(w - 40, h - m + 15, Calculate.format(x1)))
             .append(label(2, h - m, Calculate.format(y0))).append(label(2, 20, Calculate.format(y1)));
            for (int c : cols) {
                StringBuilder pts = new StringBuilder();
                for (List<Double> r : dto.getWerte()) {
                    if (r.isEmpty() || r.get(0) == null || c >= r.size() || r.get(c) == null) continue;
                    pts.append(String.format(java.util.Locale.ROOT, "%.1f,%.1f ", m + (r.get(0) - x0) / dx * (w - m - 10), h - m - (r.get(c) - y0) / dy * (h - m - 20)));
                }
                s.append("<polyline fill='none' stroke-width='2' stroke='" + COLORS[(c - 1) % COLORS.length] + "' points='" + pts + "'/>");
            }
        }
        s.append("</svg>");
        return "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(s.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String label(int x, int y, String t) {
        return "<text x='" + x + "' y='" + y + "' font-size='11'>" + t + "</text>";
    }

    /** The table as HTML, at most maxRows data rows. */
    public static String htmlTable(CsvDto dto, int maxRows) {
        StringBuilder s = new StringBuilder("<table class='csvTable'><tr>");
        List<String> head = new ArrayList<>();
        head.add(Objects.toString(dto.getXName(), "x"));
        head.addAll(dto.getNames());
        head.forEach(n -> s.append("<th>").append(StringEscapeUtils.escapeHtml(n)).append("</th>"));
        s.append("</tr>");
        dto.getWerte().stream().limit(maxRows).forEach(r -> {
            s.append("<tr>");
            r.forEach(v -> s.append("<td>").append(v == null ? "" : Calculate.format(v)).append("</td>"));
            s.append("</tr>");
        });
        return s.append("</table>").toString();
    }
}
