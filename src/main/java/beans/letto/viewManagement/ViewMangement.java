/*
 * Switches between views of a single-page client by keeping the current view name, a ViewHistory
 * for the shown view and a stack of earlier ViewHistory entries. setViewName with a bean name
 * pushes the current entry and records the new one; going back pops an entry, reruns its method,
 * refreshes its listed components and trims the stack back to its size after the pop. makeLetto
 * views are reached by redirects instead. The object is session scoped, so the stack persists
 * across requests.
 */
package beans.letto.viewManagement;

import at.letto.tools.Cmd;

import beans.EditBase;
import beans.login.LoginEdit;

import jakarta.enterprise.context.SessionScoped;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.inject.Named;
import jakarta.servlet.http.HttpServletRequest;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Stack;

import org.primefaces.PrimeFaces;

/**
 * das ViewManagement verwaltet fuer die client views (xhtml) das anzeige und klick verhalten
 * <p>
 * Diese Klasse dient zum Wechsel von Views innerhalb der Webpage als Einzelseite.
 */
@Named("viewMangement")
@SessionScoped
public class ViewMangement extends EditBase implements Serializable {

	/**
	 * The raw name may be empty; getViewName then returns "main".
	 */
	private String viewName = "start"; // the currently shown view
	private ViewHistory currentView = null;
	/**
	 * Earlier views, most recent on top; backToOldView restores from here.
	 */
	private Stack<ViewHistory> viewStack = new Stack<>();

	/**
	 * Varargs helper that packs the given parameters into an Object[].
	 */
	public static Object[] param(Object ...par) {
		return par;
	}

	public String getViewName() {
		return Cmd.isEmpty(viewName) ? "main" : viewName;
	}

	//------------------------------------------------------------------------------------------------------
	// Replacer Methoden für viewName
	//------------------------------------------------------------------------------------------------------
	public ViewHistory setViewName(String viewName, String beanName, String methodName, Object... params) {
		return setViewName(viewName, "", beanName, methodName, params);
	}

	// Wenn beanName angegeben ist, wird die aktuelle View auf den Stack gelegt
	public ViewHistory setViewName(String viewName, String update, String beanName, String methodName, Object... params) {
		viewName = (viewName == null) ? "" : viewName;
		// eliminate starting "/" if it exists
		if ((!viewName.isEmpty()) && (viewName.startsWith("/"))) {
			viewName = viewName.substring(1);
		}
		// wenn Methode und aktuelle Anzeige bekannt sind, dann auf den Stack
		if (beanName != null && ! beanName.isEmpty() && currentView != null) {
			if (currentView != null) {
				viewStack.push(currentView);
			}
			currentView = new ViewHistory(viewName, beanName, methodName, DTO, params);
			currentView.setUpdate(update);
		}
		// falls Methodenaufruf leer auch dann currentView belegen
		if (currentView == null) {
			currentView = new ViewHistory(viewName, beanName, methodName, DTO, params);
			currentView.setUpdate(update);
		}
		this.viewName = viewName;
		return currentView;
	}

	public void setViewNameNoStack(String viewName) {
		// Passes an empty beanName, so nothing is pushed and an existing currentView stays as it
		// is.
		setViewName(viewName, "", "", (Object[]) null);
	}

	// Holt die letzte ViewHistory vom Stack und setzt danach die View ohne Stack
	public void setViewNameNoStackBack(String viewName) {
		// Pops first, so the popped entry becomes currentView; the following call with an empty
		// beanName does not replace it again.
		if (!viewStack.isEmpty()) {
			currentView = viewStack.pop();
		}
		setViewName(viewName, "", "", (Object[]) null);
	}

	// Current View ersetzen, ohne den Stack zu verändern
	public void changeCurrentView(String viewName, String update, String beanName, String methodName, Object... params) {
		// Replaces only currentView; viewName and the stack are left untouched.
		currentView = new ViewHistory(viewName,beanName,methodName,DTO,params);
		currentView.setUpdate(update);
	}

	/**
	 * Strips a leading "/" and sets the name, bypassing the stack and currentView entirely.
	 */
	public void setViewName1(String viewName) {
		if (viewName.startsWith("/")) {
			viewName = viewName.substring(1);
		}
		this.viewName = viewName;
	}

	//------------------------------------------------------------------------------------------------------
	// Anwendungsmethoden für viewName
	//------------------------------------------------------------------------------------------------------
	public void backToOldView() {
		backToOldView(true);
	}

	/**
	 * Empty stack: nothing happens. The size after the pop is kept in anz, because the restored
	 * method may call setViewName and push more entries.
	 */
	public void backToOldView(boolean update) {
		if (!viewStack.isEmpty()) {
			ViewHistory viewHistory = viewStack.pop();
			currentView = viewHistory;
			int anz = viewStack.size();
			// makeLetto Views werden per Redirect angezeigt
			if (viewHistory.getView().equals("makelettoShow"))  LoginEdit.redirect("makeLetto/letto.jsf");
			if (viewHistory.getView().equals("makelettoEdit"))  LoginEdit.redirect("makeLetto/edit.jsf");
			try {
				ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
				// A request coming from a makeLetto page is sent back to letto.jsf.
				if (((HttpServletRequest)ec.getRequest()).getRequestURI().contains("makeLetto")) {
					LoginEdit.redirect("letto.jsf");
				}
			} catch (Exception e) {e.printStackTrace();}
			try {
				viewHistory.callMethod();
			} catch (Exception e) {
				// Methode nicht ausführbar: zurück zur Hauptseite
				LoginEdit.redirect("letto.jsf");
			}
			// update is a comma-separated list of component ids, e.g. "main,questList" refreshes
			// both; the flag lets a caller skip the refresh.
			if (!viewHistory.getUpdate().isEmpty() && update) {
				// alle angegebenen Komponenten aktualisieren
				String[] upd = viewHistory.getUpdate().split(",");
				PrimeFaces.current().ajax().update(Arrays.asList(upd));
			}
			while (viewStack.size()>anz) viewStack.pop();

			if (viewName == null || viewName.isEmpty()) {
				viewName = "main";
			}
			// Formulas in the restored view have to be typeset again by MathJax.
			PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
		}
	}

	/**
	 * Reruns the current view's method and refreshes its components; if the method throws, nothing
	 * is refreshed.
	 */
	public void reloadView() {
		if (currentView == null) {
			return;
		}
		try {
			currentView.callMethod();
		} catch (Exception e) {
			return;
		}
		String[] upd = currentView.getUpdate().split(",");
		PrimeFaces.current().ajax().update(Arrays.asList(upd));
		PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
	}

	/**
	 * Like reloadView, but it refreshes only during an Ajax request and then sets viewName from
	 * the current entry.
	 */
	public void loadCurrentView() {
		try {
			currentView.callMethod();
		} catch (Exception e) {
			return;
		}
		String[] upd = currentView.getUpdate().split(",");
		if (PrimeFaces.current().isAjaxRequest()) {
			PrimeFaces.current().ajax().update(Arrays.asList(upd));
		}
		viewName = currentView.getView();
	}

	/**
	 * Pushing the current entry and going back at once pops that same entry, so it reruns through
	 * the full back logic, including redirects and refresh.
	 */
	public void reloadFromStack() {
		viewStack.push(currentView);
		backToOldView();
	}

	public ViewHistory getCurrentView() {
		return currentView;
	}

	public ViewMangement() {
		super();
	}

	//====================================================================================================
	// SETTER und GETTER
	//====================================================================================================
	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	public void setCurrentView(ViewHistory currentView) {
		this.currentView = currentView;
	}

	public void setViewStack(Stack<ViewHistory> viewStack) {
		this.viewStack = viewStack;
	}

	public Stack<ViewHistory> getViewStack() {
		return viewStack;
	}
}
