package beans;

import at.letto.data.dto.question.KompetenzSubquestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.lehrplan.dto.kompetenz.KompetenzBaseDto;
import at.letto.tools.enums.Level;
import org.junit.jupiter.api.Test;
import plugins.service.LettoQuestionPlugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Rules of the dialogs: the plugin string of a question, the competence links of a subquestion, the print dialog's datasets. */
class DialogRulesTest {

    /** The plugin string is read back into the same plugins, also with a config ending in "]. */
    @Test
    void pluginStringRoundTrip() {
        PluginHandlerBean b = new PluginHandlerBean();
        LinkedHashMap<String, LettoPlugin> list = new LinkedHashMap<>();
        list.put("P1", new LettoQuestionPlugin(null, "Dsr", "P1", "  a=[1;10] V  "));
        list.put("P2", new LettoQuestionPlugin(null, "Dsr", "P2", "x=\"1\"]"));
        b.setPluginList(list);
        String s = b.getPluginString();
        assertEquals("[PI P1 Dsr \"a=[1;10] V\"],[PI P2 Dsr \"x=\"1\" ]\"]", s);
        LinkedHashMap<String, LettoPlugin> back = LettoQuestionPlugin.loadPlugins(null, s);
        assertEquals(List.of("P1", "P2"), List.copyOf(back.keySet()));
        assertEquals("a=[1;10] V", back.get("P1").getConfig());
        assertEquals("x=\"1\"]", back.get("P2").getConfig());
    }

    /** Name and parameters of a subquestion's plugin info "name:params;...". */
    @Test
    void pluginNameAndParams() {
        PluginHandlerBean b = new PluginHandlerBean();
        assertEquals("PI1", b.getPluginName("PI1:x=2;y"));
        assertEquals("", b.getPluginName(null));
        SubQuestionDTO sq = new SubQuestionDTO();
        sq.setPluginInfo("PI1: a=1");
        assertEquals("a=1", b.getPluginParams(sq));
        sq.setPluginInfo("ohne");
        assertEquals("", b.getPluginParams(sq));
    }

    /** In subquestion mode "0" removes a link, "1" adds one with the chosen level, "2" becomes "0". */
    @Test
    void competenceLinksOfSubquestion() {
        KompetenzQuestionZuordnung z = new KompetenzQuestionZuordnung();
        SubQuestionDTO sq = new SubQuestionDTO();
        sq.getKompetenzen().add(new KompetenzSubquestionDTO(0, sq, 101, Level.Grundlagen, ""));
        sq.getKompetenzen().add(new KompetenzSubquestionDTO(0, sq, 103, Level.Grundlagen, ""));
        KompetenzBaseDto k101 = new KompetenzBaseDto(101, "Ohm"), k102 = new KompetenzBaseDto(102, "Serie"), k103 = new KompetenzBaseDto(103, "Kirchhoff");
        Vector<KompetenzQuestionZuordnung.Item> items = new Vector<>();
        items.add(z.new Item("0", k101, null));
        items.add(z.new Item("1", k102, null));
        items.add(z.new Item("2", k103, null));
        z.setZuordnungen(items);
        z.setSubQuest(sq);
        z.setSelLevel(Level.values()[Level.values().length - 1]);
        z.onClick();
        assertEquals(List.of(102), sq.getKompetenzen().stream().map(KompetenzSubquestionDTO::getIdKompetenz).collect(Collectors.toList()));
        assertEquals(Level.values()[Level.values().length - 1], sq.getKompetenzen().get(0).getLevel());
    }

    /** A range without its end is reported as a bad selection; the numbers before it stay. */
    @Test
    void printDatasetsWithOpenRange() {
        PDFBean b = new PDFBean();
        List<String> errs = new Vector<>();
        b.DTO = new ErrMsg() { @Override public void err(String txt, String... details) { errs.add(txt); } };
        assertEquals(List.of(0, 1), b.getDatasetNumbers("1-2; 3-"));
        assertEquals(List.of("err.msg.pdf.pageNumbers"), errs);
    }
}
