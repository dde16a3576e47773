/*
 * Static helpers that make PrimeFaces re-render the question editor components by client id, then
 * run the page scripts that end the list event and enable or disable the editor.
 */
package beans;

import java.util.Arrays;

import org.primefaces.PrimeFaces;

public class UpdateQuestion {

    public static void updateQuestionFields() {
        updateQuestionFields("");
    }

    public static String questionIDs = "editHeader,dsFrame,titelDetails,pluginFormEdit:plugins," +
            "pluginFormEdit:pluginUpdate,pluginFormEdit:ttPluginButtonText,pluginFormEdit:qPunkte,pluginFormEdit:cbStreng,pluginFormEdit:qPenalty," +
            "pluginFormEdit:qEinheitenFehler,pluginFormEdit:cbAddDocs," +
            "questionFormEdit:qName,questionFormEdit:useConst,questionFormEdit:useSymbolicMode,questionFormEdit:sendToParser," +
            "preView,previewDetailsForm:previewDetail," +
            "msg,qDetail,maximaForm,toolbarForm,questionFormEdit,editorMaxima_val";

    public static void updateQuestionFields(String ids) {
        updateQuestionFields(ids,true,true);
    }

    /**
     * With edit the full questionIDs list is used, otherwise only questionForm; extra
     * comma-separated ids are appended, so ids "a,b" with edit false updates questionForm, a and
     * b.
     */
    public static void updateQuestionFields(String ids, boolean edit, boolean enabled) {
        String id = edit ? questionIDs : "questionForm";
        if (ids!= null && ids.length() > 0) id += ","+ids;
        String[] upd = id.split(",");
        PrimeFaces.current().ajax().update(Arrays.asList(upd));
        PrimeFaces.current().executeScript("questListEventEnd();");
        PrimeFaces.current().executeScript("enableEditor("+enabled+");");
    }
}
