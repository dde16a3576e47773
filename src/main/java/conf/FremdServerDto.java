package conf;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** Server address, school and category id read from a category link to another school. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FremdServerDto implements Serializable {
    private String ip;
    private String school;
    private int idCat;
}
