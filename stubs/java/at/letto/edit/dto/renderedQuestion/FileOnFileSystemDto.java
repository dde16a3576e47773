// Stand-in for the outside library class at.letto.edit.dto.renderedQuestion.FileOnFileSystemDto (not available here).
package at.letto.edit.dto.renderedQuestion;

import at.letto.data.dto.tests.TestDetailDto;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.File;
import java.io.Serializable;

/** A file uploaded to a test detail. Files whose name contains "korr" are corrections by the teacher. */
@Data @NoArgsConstructor
public class FileOnFileSystemDto implements Serializable {
    private String path;
    private String name;
    private int idDetail;
    private long size;
    private boolean korr;

    public FileOnFileSystemDto(String path, TestDetailDto td) {
        File f = new File(path);
        this.path = path;
        this.name = f.getName();
        this.idDetail = td.getId();
        this.size = f.length();
        this.korr = name.toLowerCase().contains("korr");
    }
}
