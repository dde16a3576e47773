// Stand-in for the outside REST client at.letto.lehrplan.restclient.RestLehrplanService (not available here): reads stubs/resources/lehrplan.json.
package at.letto.lehrplan.restclient;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import at.letto.lehrplan.dto.gegenstand.GegenstandBaseDto;
import at.letto.lehrplan.dto.kompetenz.KompetenzSchulstufeDto;
import at.letto.lehrplan.dto.lehrplan.LehrplanBaseDto;
import at.letto.lehrplan.responsedto.LehrplaeneDto;
import at.letto.lehrplan.responsedto.LehrplanForThemenDto;
import at.letto.lehrplan.responsedto.LehrplanGegenstaendeDto;
import at.letto.lehrplan.responsedto.LehrplanKompetenzenDto;

/** The curriculum server: curricula with their subjects, and per subject the topics (competences). Null when nothing is found. */
public class RestLehrplanService implements Serializable {

    private static final ObjectMapper M = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    private static final JsonNode DATA = load();

    private static JsonNode load() {
        try (InputStream in = RestLehrplanService.class.getResourceAsStream("/lehrplan.json")) {
            return M.readTree(in).get("lehrplaene");
        } catch (Exception e) { throw new IllegalStateException("lehrplan.json not readable", e); }
    }

    private static JsonNode lehrplan(int id) {
        for (JsonNode lp : DATA) if (lp.get("id").asInt() == id) return lp;
        return null;
    }

    private static LehrplanKompetenzenDto themen(JsonNode gegenstand, Predicate<JsonNode> filter) {
        List<KompetenzSchulstufeDto> themen = new ArrayList<>();
        for (JsonNode t : gegenstand.get("themen")) if (filter.test(t)) themen.add(M.convertValue(t, KompetenzSchulstufeDto.class));
        return new LehrplanKompetenzenDto(themen);
    }

    public LehrplaeneDto loadLehrplaene() {
        List<LehrplanBaseDto> l = new ArrayList<>();
        DATA.forEach(lp -> l.add(M.convertValue(lp, LehrplanBaseDto.class)));
        return new LehrplaeneDto(l);
    }

    public LehrplanGegenstaendeDto loadGegenstaende(int idLehrplan) {
        JsonNode lp = lehrplan(idLehrplan);
        if (lp == null) return null;
        List<GegenstandBaseDto> l = new ArrayList<>();
        lp.get("gegenstaende").forEach(g -> l.add(M.convertValue(g, GegenstandBaseDto.class)));
        return new LehrplanGegenstaendeDto(l);
    }

    /** The topics of a subject, of one school level or (schulstufe < 0) of all. */
    public LehrplanKompetenzenDto loadThemen(int idLehrplan, String gegenstandKuerzel, int schulstufe) {
        JsonNode lp = lehrplan(idLehrplan);
        if (lp == null) return null;
        for (JsonNode g : lp.get("gegenstaende")) {
            if (g.get("kuerzel").asText().equals(gegenstandKuerzel))
                return themen(g, t -> schulstufe < 0 || t.get("schulstufe").asInt() == schulstufe);
        }
        return null;
    }

    /** The topics with these ids. */
    public LehrplanKompetenzenDto loadKompetenzen(List<Integer> ids) {
        LehrplanKompetenzenDto ret = new LehrplanKompetenzenDto();
        DATA.forEach(lp -> lp.get("gegenstaende").forEach(g -> ret.getThemen().addAll(themen(g, t -> ids.contains(t.get("id").asInt())).getThemen())));
        return ret;
    }

    /**
     * Curriculum and subject of the first of these topics; schulstufe is the level counted from the
     * curriculum's first year when all found topics share it, else -1.
     */
    public LehrplanForThemenDto loadLehrplan(List<Integer> themaIds) {
        for (JsonNode lp : DATA) {
            for (JsonNode g : lp.get("gegenstaende")) {
                List<KompetenzSchulstufeDto> t = themen(g, x -> themaIds.contains(x.get("id").asInt())).getThemen();
                if (t.isEmpty()) continue;
                List<Integer> stufen = t.stream().map(KompetenzSchulstufeDto::getSchulstufe).distinct().collect(Collectors.toList());
                int start = lp.get("startJahrgang").asInt();
                return new LehrplanForThemenDto(M.convertValue(lp, LehrplanBaseDto.class), M.convertValue(g, GegenstandBaseDto.class),
                        stufen.size() == 1 ? stufen.get(0) - start : -1);
            }
        }
        return null;
    }
}
