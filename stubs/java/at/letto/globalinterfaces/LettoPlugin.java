// Stand-in for the outside library interface at.letto.globalinterfaces.LettoPlugin (not available here).
package at.letto.globalinterfaces;

import java.util.List;

/** A plugin embedded in a question. */
public interface LettoPlugin {
    String getTyp();
    String getName();
    String getConfig();
    void setConfig(String config);
    boolean isJavaScript();
    Object getInputElement();
    String getAngabe(String par);
    List<String[]> getImageTemplates();
    List<String> getVars();
}
