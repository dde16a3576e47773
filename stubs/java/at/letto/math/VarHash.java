// Stand-in for the outside library class at.letto.math.VarHash (not available here).
package at.letto.math;

import java.io.Serializable;
import java.util.LinkedHashMap;

import at.letto.math.calculate.CalcErgebnis;

/** Variables of a question by name, each with its calculated value. */
public class VarHash extends LinkedHashMap<String, CalcErgebnis> implements Serializable {

    public VarHash() { }

    public VarHash(VarHash v) { if (v != null) putAll(v); }

    public CalcErgebnis getErgebnis(String name) { return get(name); }
}
