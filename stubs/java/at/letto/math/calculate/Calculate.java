// Stand-in for the outside library class at.letto.math.calculate.Calculate (not available here).
package at.letto.math.calculate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Evaluates real arithmetic expressions: numbers, + - * / ^, parentheses, the constants pi and e,
 * the functions sqrt, sin, cos, tan, exp, ln, log, abs, and variables (written plain or as {name}).
 */
public class Calculate {

    private static final Set<String> FUNCTIONS = Set.of("sqrt", "sin", "cos", "tan", "exp", "ln", "log", "abs");

    public static CalcErgebnis calculate(String formula) { return calculate(formula, Map.of()); }

    /** Evaluates the formula with the given variable values; unknown variables throw. */
    public static CalcErgebnis calculate(String formula, Map<String, Double> vars) {
        Parser p = new Parser(formula, vars, null);
        return new CalcErgebnis(formula, p.parseAll());
    }

    /** The variables a formula uses (functions and constants left out). */
    public static HashSet<String> calculateUsedVars(String formula) {
        HashSet<String> used = new HashSet<>();
        new Parser(formula, null, used).parseAll();
        return used;
    }

    /** A number as short text: integers without ".0", others with up to 10 significant digits. */
    public static String format(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
        return new java.math.BigDecimal(d).round(new java.math.MathContext(10)).stripTrailingZeros().toPlainString();
    }

    private static class Parser {
        private final String s;
        private final Map<String, Double> vars;
        private final Set<String> used;
        private int pos;

        Parser(String s, Map<String, Double> vars, Set<String> used) {
            this.s = s.replaceAll("[{}]", "").replace(',', '.');
            this.vars = vars;
            this.used = used;
        }

        double parseAll() {
            double v = expr();
            skip();
            if (pos < s.length()) throw new IllegalArgumentException("unexpected '" + s.charAt(pos) + "' in " + s);
            return v;
        }

        private void skip() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }

        private boolean eat(char c) {
            skip();
            if (pos < s.length() && s.charAt(pos) == c) { pos++; return true; }
            return false;
        }

        private double expr() {
            double v = term();
            while (true) {
                if (eat('+')) v += term();
                else if (eat('-')) v -= term();
                else return v;
            }
        }

        private double term() {
            double v = factor();
            while (true) {
                if (eat('*')) v *= factor();
                else if (eat('/')) v /= factor();
                else return v;
            }
        }

        private double factor() {
            if (eat('-')) return -factor();
            if (eat('+')) return factor();
            double v = primary();
            return eat('^') ? Math.pow(v, factor()) : v;
        }

        private double primary() {
            skip();
            if (eat('(')) {
                double v = expr();
                if (!eat(')')) throw new IllegalArgumentException("missing ')' in " + s);
                return v;
            }
            int start = pos;
            if (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
                if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')
                        && pos + 1 < s.length() && (Character.isDigit(s.charAt(pos + 1)) || s.charAt(pos + 1) == '-')) {
                    pos += 2;
                    while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
                }
                return Double.parseDouble(s.substring(start, pos));
            }
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) pos++;
            String id = s.substring(start, pos);
            if (id.isEmpty()) throw new IllegalArgumentException("syntax error at " + pos + " in " + s);
            if (FUNCTIONS.contains(id) && eat('(')) {
                double a = expr();
                if (!eat(')')) throw new IllegalArgumentException("missing ')' in " + s);
                switch (id) {
                    case "sqrt": return Math.sqrt(a);
                    case "sin": return Math.sin(a);
                    case "cos": return Math.cos(a);
                    case "tan": return Math.tan(a);
                    case "exp": return Math.exp(a);
                    case "ln": return Math.log(a);
                    case "log": return Math.log10(a);
                    default: return Math.abs(a);
                }
            }
            if (id.equals("pi")) return Math.PI;
            if (id.equals("e")) return Math.E;
            if (used != null) { used.add(id); return 1; }
            Double v = vars.get(id);
            if (v == null) throw new IllegalArgumentException("unknown variable " + id);
            return v;
        }
    }
}
