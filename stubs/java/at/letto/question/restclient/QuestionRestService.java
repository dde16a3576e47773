// Stand-in for the outside REST client at.letto.question.restclient.QuestionRestService (not available here): calculates in-process.
package at.letto.question.restclient;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.MoodleTextDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.edit.restclient.EditService;
import at.letto.edit.restclient.EditStore;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.Calculate;
import at.letto.question.dto.CalcMaximaDto;
import at.letto.question.dto.SaveQuestionInServiceDto;
import at.letto.question.dto.VarHashes;
import at.letto.question.dto.ZwischenErgebnisDto;
import at.letto.question.dto.datasetResults.DatasetItem;
import at.letto.service.rest.RestClient;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.rest.DtoAndMsg;

/**
 * The question-calculation server, computing from the question's own data (no computer algebra):
 * dataset values come from the dataset's items (values separated by ';'), else its dataset_items,
 * else they are drawn deterministically per dataset number from its range "[a;b]" or
 * "[a;b;decimals]" (as many decimals as a and b have when not given). Maxima lines "name: expr"
 * are evaluated as real arithmetic.
 * A subquestion's result is its correct answers (every pair of a matching): calculated formulas evaluated, other texts as written.
 */
public class QuestionRestService extends RestClient {

    public static final int DATASETS = 40;
    private static final Pattern RANGE = Pattern.compile("^:?\\s*\\[([^\\]]*)\\]");
    private static final Pattern MAXIMA = Pattern.compile("^\\s*([a-zA-Z]\\w*)\\s*:(?!=)(.+)$");

    private final EditService editService;

    public QuestionRestService(String baseUri, EditService editService) {
        super(baseUri);
        this.editService = editService;
    }

    /** Recalculates the question: with recalc, missing dataset values are generated; with showMaximaErg, msg lists all values. */
    public DtoAndMsg<CalcMaximaDto> saveQuestionDto(SaveQuestionInServiceDto dto, String token) {
        QuestionDTO q = dto.getQ();
        if (q == null) return DtoAndMsg.error("err.msg.notFound");
        if (dto.isRecalc()) {
            for (DatasetDefinitionDTO d : q.getDatasetDefinitions()) {
                for (int i = d.getDataset_items().size(); i < DATASETS; i++) {
                    String v = generated(d, i);
                    if (v == null) break;
                    d.getDataset_items().add(v);
                }
            }
        }
        StringBuilder msg = new StringBuilder();
        if (dto.isShowMaximaErg()) {
            Calc c = new Calc(q, 0);
            c.values.forEach((k, v) -> msg.append(k).append(" = ").append(Calculate.format(v)).append('\n'));
            c.errors.forEach(e -> msg.append(e).append('\n'));
        }
        return DtoAndMsg.ok(new CalcMaximaDto(q, msg.toString()));
    }

    /** Values of the datasets the question uses, maxima variables and subquestion results for dataset dsNr. */
    public DtoAndMsg<Map<String, DatasetItem>> loadResult(int idQuestion, int dsNr, String token) {
        return withQuestion(idQuestion, token, q -> {
            Map<String, DatasetItem> ret = new Calc(q, dsNr).items();
            q.getDatasetDefinitions().stream().map(DatasetDefinitionDTO::getName).filter(n -> !used(q, n)).forEach(ret::remove);
            return ret;
        });
    }

    /** True when the question uses the dataset: "{name}" (or "{name,unit}") in a text or an answer, or the name in the maxima. */
    private static boolean used(QuestionDTO q, String name) {
        Pattern braces = Pattern.compile("\\{" + Pattern.quote(name) + "\\s*[,}]");
        Stream<String> texts = Stream.concat(q.getMoodleTexte().stream().map(MoodleTextDTO::getText),
                q.getSubQuestions().stream().flatMap(sq -> sq.getAnswers().stream()).flatMap(a -> Stream.of(a.getText(), a.getAnswer())));
        return texts.anyMatch(t -> t != null && braces.matcher(t).find())
                || q.getMaxima() != null && Pattern.compile("\\b" + Pattern.quote(name) + "\\b").matcher(q.getMaxima()).find();
    }

    /** The results of every dataset number: name to (dsNr to item). */
    public DtoAndMsg<Map<String, Map<Integer, DatasetItem>>> loadAllResults(int idQuestion, String token) {
        return withQuestion(idQuestion, token, q -> {
            Map<String, Map<Integer, DatasetItem>> all = new LinkedHashMap<>();
            for (int i = 0; i < DATASETS; i++) new Calc(q, i).items().forEach((k, v) -> all.computeIfAbsent(k, x -> new LinkedHashMap<>()).put(v.getI(), v));
            return all;
        });
    }

    /**
     * Sets value i of dataset name to wert, keeps it in the stored question (so the next change
     * starts from it) and recalculates dataset i. The result also holds the key
     * "ds_item_values_changed", whose name is the dataset's new items string.
     */
    public DtoAndMsg<Map<String, DatasetItem>> changeOneValue(int idQuestion, int i, String name, String wert, String token) {
        DtoAndMsg<QuestionDTO> r = editService.question.loadQuestion(idQuestion, token);
        if (!r.checkOk()) return new DtoAndMsg<>(null, r.getMsg());
        QuestionDTO q = r.getData();
        DatasetDefinitionDTO d = q.getDatasetDefinitions().stream().filter(x -> x.getName().equals(name)).findFirst().orElse(null);
        if (d == null || i < 0 || i >= DATASETS) return DtoAndMsg.error("err.msg.notFound", name);
        List<String> vals = new ArrayList<>();
        for (int k = 0; k < DATASETS; k++) vals.add(k == i ? wert.trim() : String.valueOf(value(d, k)));
        d.setItems(String.join(";", vals));
        EditStore s = EditStore.get();
        synchronized (s) { s.question(idQuestion).getDatasetDefinitions().stream().filter(x -> x.getName().equals(name)).forEach(x -> x.setItems(d.getItems())); }
        Map<String, DatasetItem> ret = new Calc(q, i).items();
        ret.put("ds_item_values_changed", new DatasetItem(i, d.getItems(), wert, wert));
        return DtoAndMsg.ok(ret);
    }

    /** vars: dataset values, cvars: calculated maxima values, varsMaxima: maxima expressions, mvars: vars and cvars. */
    public DtoAndMsg<VarHashes> loadVarhashes(int idQuestion, int dsNr, String token) {
        return withQuestion(idQuestion, token, q -> {
            Calc c = new Calc(q, dsNr);
            VarHash vars = new VarHash(), cvars = new VarHash(), maxima = new VarHash();
            q.getDatasetDefinitions().forEach(d -> vars.put(d.getName(), new CalcErgebnis(String.valueOf(value(d, dsNr)), c.num(d.getName()))));
            c.maxima.forEach((k, expr) -> {
                cvars.put(k, new CalcErgebnis(expr, c.num(k)));
                maxima.put(k, new CalcErgebnis(expr, c.num(k)));
            });
            VarHash mvars = new VarHash(vars);
            mvars.putAll(cvars);
            return new VarHashes(vars, cvars, maxima, mvars);
        });
    }

    /** The intermediate results of dataset dsNr: datasets with their unit, then the maxima variables. */
    public DtoAndMsg<List<ZwischenErgebnisDto>> loadVarhash(int idQuestion, int dsNr, String token) {
        return withQuestion(idQuestion, token, q -> {
            Calc c = new Calc(q, dsNr);
            List<ZwischenErgebnisDto> ret = q.getDatasetDefinitions().stream()
                    .map(d -> new ZwischenErgebnisDto(d.getName(), String.valueOf(value(d, dsNr)), d.getEinheit())).collect(Collectors.toList());
            c.maxima.forEach((k, expr) -> ret.add(new ZwischenErgebnisDto(k, c.values.containsKey(k) ? Calculate.format(c.num(k)) : expr, "")));
            return ret;
        });
    }

    private <T> DtoAndMsg<T> withQuestion(int idQuestion, String token, Function<QuestionDTO, T> f) {
        DtoAndMsg<QuestionDTO> r = editService.question.loadQuestion(idQuestion, token);
        if (!r.checkOk()) return new DtoAndMsg<>(null, r.getMsg());
        return DtoAndMsg.ok(f.apply(r.getData()));
    }

    /** Value nr of a dataset: from items, dataset_items or the range; null when there is none. */
    private static String value(DatasetDefinitionDTO d, int nr) {
        List<String> vals = d.getItems() != null && !d.getItems().isBlank() ? Arrays.asList(d.getItems().split(";")) : d.getDataset_items();
        if (nr < vals.size() && !vals.get(nr).isBlank()) return vals.get(nr).trim();
        return generated(d, nr);
    }

    /** Value nr drawn from the range "[a;b]" or "[a;b;decimals]", the same for the same dataset name, range and number. */
    private static String generated(DatasetDefinitionDTO d, int nr) {
        String zb = d.getZahlenbereich() == null ? "" : d.getZahlenbereich().trim();
        Matcher m = RANGE.matcher(zb);
        if (!m.find()) return zb.matches("-?[\\d.]+") ? zb : null;
        String[] p = m.group(1).contains(";") ? m.group(1).split(";") : m.group(1).split(",");
        try {
            BigDecimal a = new BigDecimal(p[0].trim().replace(',', '.')), b = new BigDecimal(p[1].trim().replace(',', '.'));
            int scale = p.length > 2 ? Integer.parseInt(p[2].trim()) : Math.max(Math.max(a.scale(), b.scale()), 0);
            Random r = new Random(d.getName().hashCode() * 1000003L + zb.hashCode() * 31L + nr);
            BigDecimal w = scale == 0 ? a.add(BigDecimal.valueOf(r.nextInt(b.subtract(a).intValue() + 1)))
                    : a.add(b.subtract(a).multiply(BigDecimal.valueOf(r.nextDouble())));
            return w.setScale(scale, RoundingMode.HALF_UP).toPlainString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The calculation of one dataset number of a question. */
    private static class Calc {
        final QuestionDTO q;
        final int dsNr;
        final Map<String, Double> values = new LinkedHashMap<>();
        final Map<String, String> maxima = new LinkedHashMap<>();
        final List<String> errors = new ArrayList<>();

        Calc(QuestionDTO q, int dsNr) {
            this.q = q;
            this.dsNr = dsNr;
            for (DatasetDefinitionDTO d : q.getDatasetDefinitions()) {
                try { values.put(d.getName(), Double.parseDouble(value(d, dsNr).replace(',', '.'))); }
                catch (Exception e) { errors.add(d.getName() + ": no numeric value"); }
            }
            for (String line : (q.getMaxima() == null ? "" : q.getMaxima()).split("[;$\\n]")) {
                Matcher m = MAXIMA.matcher(line);
                if (!m.matches()) continue;
                maxima.put(m.group(1), m.group(2).trim());
                try { values.put(m.group(1), Calculate.calculate(m.group(2), values).toDouble()); }
                catch (Exception e) { errors.add(m.group(1) + ": " + e.getMessage()); }
            }
        }

        double num(String name) { return values.getOrDefault(name, Double.NaN); }

        Map<String, DatasetItem> items() {
            Map<String, DatasetItem> ret = new LinkedHashMap<>();
            q.getDatasetDefinitions().forEach(d -> {
                String v = value(d, dsNr);
                ret.put(d.getName(), new DatasetItem(dsNr, d.getName(), v, v == null ? "" : v + unitTex(d.getEinheit())));
            });
            maxima.keySet().forEach(k -> {
                String v = values.containsKey(k) ? Calculate.format(num(k)) : maxima.get(k);
                ret.put(k, new DatasetItem(dsNr, k, v, v));
            });
            q.getSubQuestions().forEach(sq -> ret.put(sq.getName(), result(sq)));
            return ret;
        }

        private DatasetItem result(SubQuestionDTO sq) {
            List<AnswerDTO> ok = sq.getAnswers().stream().filter(a -> sq.getMode() == SQMODE.ZUORDNUNG || a.getFraction() > 0).collect(Collectors.toList());
            if (ok.isEmpty()) ok = sq.getAnswers();
            List<String> wert = new ArrayList<>(), tex = new ArrayList<>();
            for (AnswerDTO a : ok) {
                String unit = a.getEinheit() == null ? "" : a.getEinheit().split(";")[0].trim();
                if (sq.getMode() == SQMODE.CALCULATED || sq.getMode() == SQMODE.SCHIEBER) {
                    try {
                        String v = Calculate.format(Calculate.calculate(a.getText(), values).toDouble());
                        wert.add(unit.isEmpty() ? v : v + " " + unit);
                        tex.add(v + unitTex(unit));
                        continue;
                    } catch (Exception e) { errors.add(sq.getName() + ": " + e.getMessage()); }
                }
                String t = sq.getMode() == SQMODE.ZUORDNUNG ? a.getText() + " \u2192 " + a.getAnswer() : a.getText();
                wert.add(t);
                tex.add("\\text{" + t + "}");
            }
            return new DatasetItem(dsNr, sq.getName(), String.join("; ", wert), String.join(";\\ ", tex));
        }

        private static String unitTex(String unit) {
            return unit == null || unit.isBlank() ? "" : "\\,\\mathrm{" + unit.split(";")[0].trim() + "}";
        }
    }
}
