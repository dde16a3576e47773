/*
 * Builds, once per request, a dashboard with one widget for each child of the main bean's selected
 * tree node whose data is a LehrerKlasseDto. Those nodes go into lks in the same order as the
 * widgets.
 */
package beans.letto;

import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;

import beans.tree.TestTreeNode;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.RequestScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import lombok.Data;

import org.primefaces.model.dashboard.DefaultDashboardModel;
import org.primefaces.model.dashboard.DefaultDashboardWidget;

@Named("uebersicht")
@RequestScoped
@Data
public class UebersichtBean implements Serializable {

	@Inject
	LettoMainBean main;

	private DefaultDashboardModel gegenstaende;

	private List<TestTreeNode> lks;

	private static final long serialVersionUID = 1L;
	/**
	 * Every widget gets this column class, so the dashboard lays out its widgets in a responsive
	 * grid.
	 */
	private static final String RESPONSIVE_CLASS = "col-12 lg:col-4 xl:col-4";

	@PostConstruct
	public void init() {
		gegenstaende = new DefaultDashboardModel();
		lks  = new Vector<>();
		// für jede Lehrer-Klasse im ausgewählten Knoten ein Widget anlegen
		main.getSelectedNode().getChildren().forEach(n -> {
			Object data = ((TestTreeNode) n).getData();
			// Only children holding a LehrerKlasseDto are used; other children are skipped.
			if (data instanceof LehrerKlasseDto lk) {
				// The widget id joins the subject abbreviation and the id, e.g. "M" and 17 give
				// "M-17".
				gegenstaende.addWidget(new DefaultDashboardWidget(lk.getAbkGegenstand() + "-" + lk.getId(), RESPONSIVE_CLASS));
				lks.add((TestTreeNode)n);
			}
		});
	}
}
