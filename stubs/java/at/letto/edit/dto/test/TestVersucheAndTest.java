// Stand-in for the outside library class at.letto.edit.dto.test.TestVersucheAndTest (not available here).
package at.letto.edit.dto.test;

import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestVersuchDto;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A test with all attempts of one user. */
@Data @NoArgsConstructor @AllArgsConstructor
public class TestVersucheAndTest implements Serializable {
    private List<TestVersuchDto> testVersuche = new ArrayList<>();
    private TestEigenschaftsDto testEigenschaften;
}
