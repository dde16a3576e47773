/*
 * Walks one question's plugin dialog through the DialogSteps helpers. A plugin row is added and
 * named, and its config is typed inline. The config is then overwritten through the internal
 * dialog and again through the external dialog. A second row is added and removed before the
 * dialog is applied. Each change is checked through the value attribute of the row's config field,
 * so each check depends on the previous step's value.
 */
package it;

import org.junit.jupiter.api.Test;

import static it.DialogSteps.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** D1: plugins of a question — add, rename, image, internal and external configuration, remove, apply. */
class PluginDialogIT {

    @Test
    void addConfigureAndApplyPlugin() throws Exception {
        try (Site s = editor()) {
            newQuestion(s, "Plugin-Frage");
            s.click("editHeaderForm:plugins");
            s.click("plugin_form:add");
            s.enter("plugin_form:pi:0:name", "Quelle");
            // enter fires the change event and waits for the ajax answer, so the server has name
            // and config before the image button is pressed.
            s.enter("plugin_form:pi:0:config", "U=[1;10] V");
            s.click("plugin_form:pi:0:img");
            // The alt text of the first img in plugin_form:image carries the plugin type and the
            // given name.
            assertEquals("Dsr Quelle", s.page.getElementById("plugin_form:image").getElementsByTagName("img").get(0).getAttribute("alt"));

            s.click("plugin_form:pi:0:conf");                       // internal config dialog
            s.enter("plugin_form:confAnswer", "U=[1;10] V|I=[2;4] A");
            s.click("plugin_form:storeConf");
            // Exact equality shows that storing replaces the row's config with the dialog text
            // rather than appending to it.
            assertEquals("U=[1;10] V|I=[2;4] A", s.page.getElementById("plugin_form:pi:0:config").getAttribute("value"));

            s.click("plugin_form:pi:0:extern");                     // external config dialog
            assertTrue(s.text("piConfDialogExtern").contains("Quelle (Dsr)"), s.text("piConfDialogExtern"));
            s.enter("piExternForm:conf", "U=[1;10] V|R=[5;9] Ohm");
            s.click("piExternForm:store");
            assertEquals("U=[1;10] V|R=[5;9] Ohm", s.page.getElementById("plugin_form:pi:0:config").getAttribute("value"));

            s.click("plugin_form:add");                             // a second plugin, removed again
            assertTrue(s.text("plugin_form").contains("(Dsr)"));
            s.click("plugin_form:pi:1:rm");
            // Removal is checked on the form's XML, where no id with row index 1 may remain.
            assertFalse(s.page.getElementById("plugin_form").asXml().contains("plugin_form:pi:1:"));

            s.click("plugin_form:ok");
            assertTrue(s.text("pluginFormEdit").contains("Quelle (Dsr)"), s.text("pluginFormEdit"));
            String ds = s.text("dsFrame");
            // After applying, datasets for the variables of the last stored config, U and R, must
            // appear in dsFrame.
            assertTrue(ds.contains("U:") && ds.contains("R:"), ds);                 // the plugin's datasets were created

            // Reopening the dialog shows that the applied plugin kept its name.
            s.click("editHeaderForm:plugins");                      // reopened: the applied plugin is kept
            assertEquals("Quelle", s.page.getElementById("plugin_form:pi:0:name").getAttribute("value"));
        }
    }
}
