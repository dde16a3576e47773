// Stand-in for the outside library class at.letto.export.dto.ExportIdV1 (not available here).
package at.letto.export.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/** Export of a stored object by its id and export type, e.g. (idLehrerKlasse, "print_katalog"). */
@Data @NoArgsConstructor @AllArgsConstructor @EqualsAndHashCode(callSuper = true)
public class ExportIdV1 extends ImportExportDto {
    private int id;
    private String type;
}
