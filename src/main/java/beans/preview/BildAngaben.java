package beans.preview;

import at.letto.tools.enums.Breite;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.io.Serializable;
import java.math.BigDecimal;

/** Display width of an image: a number and its unit. */
@Getter
@AllArgsConstructor
public class BildAngaben implements Serializable {
    private double width;
    private Breite unit;

    /** The CSS width, e.g. "50%" for (50, Prozent) or "120px" for another unit. */
    public String getBreitenAng() {
        String w = BigDecimal.valueOf(width).stripTrailingZeros().toPlainString();
        return w + (unit == Breite.Prozent ? "%" : "px");
    }
}
