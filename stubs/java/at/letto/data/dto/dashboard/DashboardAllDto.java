// Stand-in for the outside library class at.letto.data.dto.dashboard.DashboardAllDto (not available here).
package at.letto.data.dto.dashboard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The dashboard: tests with an open attempt and tests not started yet. */
@Data
@NoArgsConstructor
public class DashboardAllDto implements Serializable {
    private List<DashboardDto> open = new ArrayList<>();
    private List<DashboardDto> notStarted = new ArrayList<>();
}
