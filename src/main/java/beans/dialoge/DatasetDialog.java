/*
 * Shows a question's dataset results as an editable table: set loads all results and turns them
 * into one row per dataset index with one column per result name, and onCellEdit sends a changed
 * value to the question service and copies the recomputed values back into the edited row. init
 * takes the question service from the configuration, so set and onCellEdit depend on init having
 * run. onCellEdit stores the table's client id in upd, which updateSelectedRow later uses for an
 * ajax refresh and then clears.
 */
package beans.dialoge;

import at.letto.data.dto.question.QuestionDTO;
import at.letto.question.dto.datasetResults.DatasetItem;
import at.letto.question.restclient.QuestionRestService;

import beans.EditBase;
import beans.EditQuestionBean;
import beans.login.LoginEdit;
import beans.tools.DatasetService;

import conf.Config;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.primefaces.PrimeFaces;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.CellEditEvent;
import org.primefaces.event.SelectEvent;

@Getter
@Setter
@Named("datasets")
@ViewScoped
public class DatasetDialog extends EditBase implements Serializable {
    private static final long serialVersionUID = -1L;

    private QuestionDTO q;
    @Inject private LoginEdit      login;
    @Inject private Config         config;
    @Inject private EditQuestionBean edit;

    /**
     * Table rows: data.get(row).get(c.index) is the cell shown under column c.
     */
    private List<List<DatasetItem>> data = new Vector<> ();
    private List<String>            header = new Vector<>();
    private List<ColumnModel>       columns;
    private List<DatasetItem>       selectedLine;
    /**
     * Set in init; used by set and onCellEdit for all service calls.
     */
    private QuestionRestService     questionService;
    /**
     * Client id of the table waiting for a refresh; empty when none is pending.
     */
    private String                  upd = "";

    @Override
    @PostConstruct
    public void init() {
        questionService = config.getMicroServiceConfiguration().getQuestionService();
    }

    public void set(QuestionDTO q) {
        // Maps each result name to its items keyed by dataset index.
        Map<String, Map<Integer, DatasetItem>> res = DTO.get(questionService.loadAllResults(q.getId(),login.getLoginToken()));
        this.q=q;
        data = new Vector<> ();
        header = new Vector<>();
        this.columns = new Vector<>();
        int i = 0;
        // All lists were already reset, so an empty result leaves no rows or columns from a
        // previously loaded question.
        if (res.size() == 0) return; // keine Ergebnisse vorhanden

        for (String s : res.keySet()) {
            // Columns follow the key set order with index 0, 1, 2 and so on; a column is editable
            // only if the question has a dataset definition of that name. Results x and y with a
            // definition x give x as editable and y as not.
            this.columns.add(new ColumnModel(s, i++, q.getDatasetDefinitions().stream().anyMatch(ds -> ds.getName().equals(s))));
        }

        // Builds DatasetService.ANZAHL rows. Row i takes each column's item for index i in the
        // same key order as the columns, so a cell's position equals its column's index. An index
        // that is missing from a column's map gives a null cell.
        for (i = 0; i < DatasetService.ANZAHL; i++) {
            List<DatasetItem> line = new Vector<>();
            for (String s : res.keySet()) {
                line.add(res.get(s).get(i));
            }
            data.add(line);
        }
    }

    public void onCellEdit(CellEditEvent event) {
        event.getNewValue(); // binds the dynamic column (p:columns) to the edited cell, so its header text is that cell's
        for (ColumnModel col : columns) {
            // The row is the same for every column; only the column whose header matches the
            // edited column's header text is processed.
            int i = event.getRowIndex();

            if (col.header.equals(event.getColumn().getHeaderText())) {
                DatasetItem editedItem = data.get(i).get(col.index);
                // Sends the item's index, name and current value; the service answers with items
                // keyed by name.
                Map<String, DatasetItem> ret = DTO.get(questionService.changeOneValue(q.getId(),editedItem.getI(),editedItem.getName(),editedItem.getWert(),login.getLoginToken()));
                // Without this entry the dataset definitions and the row stay as they are.
                DatasetItem itemsVal = ret.get("ds_item_values_changed");
                if (itemsVal != null) {
                    // The name field of this entry carries the new items text for the definition
                    // with the edited item's name.
                    q.getDatasetDefinitions().stream().filter(ds -> ds.getName().equals(editedItem.getName())).findFirst().ifPresent(d -> d.setItems(itemsVal.getName()));
                    int j = 0;
                    // j walks the columns in the order the row cells were built in set, so each
                    // cell gets tex and wert from the returned item under its column's header.
                    for (ColumnModel c : columns) {
                        DatasetItem item = ret.get(c.getHeader());
                        DatasetItem dsTable = data.get(i).get(j);
                        dsTable.setTex(item.getTex());
                        dsTable.setWert(item.getWert());
                        j++;
                    }
                }
            }
        }
        // Remembers the table, so updateSelectedRow can refresh the edited row's results in a later
        // request (a disabled result cell has no id of its own).
        DataTable s = (DataTable) event.getSource();
        upd = s.getClientId(FacesContext.getCurrentInstance());
    }

    public void onRowSelect(SelectEvent  event) {
        try {
            selectedLine.get(0).getI();
        } catch (Exception e ) {
        }
    }

    /**
     * Clears the id after the update, so the table is not refreshed again.
     */
    public void updateSelectedRow() {
        // Refreshes the whole table whose id onCellEdit stored.
        PrimeFaces.current().ajax().update(new String[]{upd});
        upd = "";
    }

    /**
     * One table column: header is the result name and is also compared with the header text of
     * cell-edit events, index is the cell's position in each row list, and editable marks names
     * that are dataset definitions.
     */
    @Data
    public static class ColumnModel implements Serializable {
        private static final long serialVersionUID = 1L;
        private String header;
        private int index;
        private boolean editable;

        public ColumnModel(String header, int i, boolean editable) {
            this.header = header;
            this.index = i;
            setEditable(editable);
        }
    }
}
