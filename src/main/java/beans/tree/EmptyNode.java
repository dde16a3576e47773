package beans.tree;

import lombok.Getter;

import java.io.Serializable;

/**
 * Daten fester Menüknoten (Dashboard, Schuljahre, Profil ...). Jeder bekommt eine eindeutige Id
 * kleiner 0, damit er im Baum wiedergefunden und bei Pfaden übersprungen wird.
 */
@Getter
public class EmptyNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Zähler für die Ids, wird vor jedem Neuaufbau des Menüs auf 0 gesetzt. */
    public static int counter = 0;

    private final int id;
    private final String name;

    public EmptyNode(String name) {
        this.name = name;
        this.id = -(++counter);
    }

    @Override
    public String toString() {
        return name;
    }
}
