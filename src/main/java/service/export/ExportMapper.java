package service.export;

import at.letto.security.LettoToken;

/**
 * Abbildung von Daten auf die Nutzlast eines Exports, ausgeführt mit einem Kontextobjekt
 * (z.B. ExportMapService::map_cat_v1 mit einem ExportMapService).
 */
@FunctionalInterface
public interface ExportMapper<C, T, R> {
    R map(C ctx, T data, LettoToken token);
}
