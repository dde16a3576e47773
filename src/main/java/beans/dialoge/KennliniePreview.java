/*
 * Data holder with constructors and accessors for a list of image names, a list of CSV image names
 * and one CSV HTML string.
 */
package beans.dialoge;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class KennliniePreview {
    private List<String> imgNames;
    private List<String> csvImages;
    private String csvHtml;
}
