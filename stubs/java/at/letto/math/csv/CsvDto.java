// Stand-in for the outside library class at.letto.math.csv.CsvDto (not available here).
package at.letto.math.csv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A characteristic curve table: x column xName, curves names, rows of values (null for an empty cell). */
@Data @NoArgsConstructor
public class CsvDto implements Serializable {
    private String varName;
    private String bezeichnung;
    private String zusatzInfos;
    private String datenquelle;
    private String xName;
    private List<String> names = new ArrayList<>();
    private List<List<Double>> werte = new ArrayList<>();
}
