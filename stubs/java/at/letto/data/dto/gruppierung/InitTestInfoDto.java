// Stand-in for the outside library class at.letto.data.dto.gruppierung.InitTestInfoDto (not available here).
package at.letto.data.dto.gruppierung;

import at.letto.data.dto.PairIntString;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartGlobalDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.TestsBaseDto;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Everything the test dialog needs: groupings, online test kinds, tests per kind (val1 = count, val2 = kind), schemas, tests of the folder and the test. */
@Data
@NoArgsConstructor
public class InitTestInfoDto implements Serializable {
    private List<GruppierungsDto> gruppierungen = new ArrayList<>();
    private List<BeurteilungsartGlobalDTO> onlineTests = new ArrayList<>();
    private List<PairIntString> testTypes = new ArrayList<>();
    private BeurteilungsconfigDTO schema;
    private BeurteilungsconfigDTO defaultSchema;
    private List<TestsBaseDto> testsInFolder = new ArrayList<>();
    private String testbereiche;
    private TestInhaltDto test;
}
