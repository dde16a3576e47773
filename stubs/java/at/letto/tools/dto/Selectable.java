// Stand-in for the outside library interface at.letto.tools.dto.Selectable (not available here).
package at.letto.tools.dto;

/** An entry of a selection list. */
public interface Selectable {

    int getId();

    String getText();
}
