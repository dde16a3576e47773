package beans.tools.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.io.Serializable;

/** A deleted question in the trash: its name, its category and the question as JSON. */
@Data
@AllArgsConstructor
public class DeletedQuestion implements Serializable {
    private String name;
    private Integer categoryId;
    private String xml;
}
