// Stand-in for the outside library class at.letto.login.dto.TokenInfoResponseDto (not available here).
package at.letto.login.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** What the sign-in server tells about a token. */
@Data @NoArgsConstructor @AllArgsConstructor
public class TokenInfoResponseDto implements Serializable {
    private String username;
    private String school;
    private int idUser;
}
