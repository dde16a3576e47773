// Stand-in for the outside library class at.letto.edit.dto.conf.TokenInfos (not available here).
package at.letto.edit.dto.conf;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** Access data of an external service: server URL, service name and school. */
@Data @NoArgsConstructor @AllArgsConstructor
public class TokenInfos implements Serializable {
    private String url;
    private String serviceName;
    private String school;
}
