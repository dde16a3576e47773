/*
 * Session-scoped JSF backing bean that signs a user in, keeps the chosen school, language and
 * theme, and sends the browser to the right page. `init` loads the school list and checks the
 * browser version. `doLogin` and `doLoginTempToken` get a `LettoToken` from the login service and
 * hand it to `afterLogin`. `afterLogin` stores the token in `SessionManagement` under the HTTP
 * session id, applies the user's settings and redirects. Later calls such as `getToken`, `isAdmin`
 * and `getSchool` read that token back by session id, so they only work once `afterLogin` has set
 * `session`. The bean also builds parameter maps that pages use to reach the data, edit and
 * question services.
 */
package beans.login;

import at.letto.edit.dto.conf.SchoolLoginDto;
import at.letto.edit.dto.conf.UserLettoConfigDto;
import at.letto.edit.restclient.EditService;
import at.letto.security.LettoToken;
import at.letto.tools.Cmd;
import at.letto.tools.LicenseKey;
import at.letto.tools.ServerStatus;

import beans.EditBase;
import beans.TestTreeBean;
import beans.ToolbarBean;
import beans.TreeBean;
import beans.letto.LettoMainBean;

import conf.Config;
import conf.MicroServiceConfiguration;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.SessionScoped;
import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.BeanManager;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

import org.modelmapper.ModelMapper;
import org.primefaces.PrimeFaces;

/**
 * Exposed to EL as "login" with one instance per HTTP session, so the chosen school, user and mode
 * survive across requests until the session is invalidated.
 */
@Named("login")
@SessionScoped
@Getter
@Setter
public class LoginEdit extends EditBase implements Serializable {

	private static final long serialVersionUID = 1L;

	@Inject
	// Einstellungen
	private Config config;

	@Inject
	private SessionManagement sessionManagement;

	/**
	 * Set only in afterLogin; getToken and getLoginToken catch the failure and return null before
	 * that, while loadUserSession needs it to be set.
	 */
	private HttpSession session;

	/**
	 * Stays null until getLocale or setLanguage assigns it; getLanguage reads it directly.
	 */
	private Locale locale;
	private boolean licenceError = false;
	/**
	 * Exchanged in doLoginTempToken, together with the server secret, for a full JWT string.
	 */
	private String tempToken = "";
	/**
	 * The value "edit" makes afterLogin redirect to edit.jsf; any other value leads to main.jsf.
	 */
	private String mode = "main";
	/**
	 * Read after a temp-token login; for example "testfrage-12-34" opens test 12, question 34 in
	 * the test tree.
	 */
	private String anfrage = "";

	private LicenseKey license = new LicenseKey();

	private String userName;
	private String pwd;
	private String pwdOld;
	private String pwdRepeat;

	/**
	 * Post-login target; it is used only when it contains a query string and passes
	 * isLocalRedirect, and it is cleared before use so it applies once.
	 */
	private String url;

	/**
	 * Set by selTheme (true for every theme except "saga") and overwritten from the user
	 * configuration in afterLogin.
	 */
	private boolean darkDesign = false;
	private String theme = "saga";

	private String user = "";
	private int idUser;
	private String msg = "";


	private ModelMapper modelMapper = new ModelMapper();

	// Daten für Schulauswahl des angemeldeten Benutzers
	private List<SchoolLoginDto> schulen = new Vector<>();					// alle Schulen die zur Auswahl anstehen
	/**
	 * Picked by selSchule; loadToken and doLoginNewPwd fall back to the first list entry when this
	 * is still null.
	 */
	private SchoolLoginDto schule;					// ausgewählte Schule
	private String serverIcon;
	private EditService editService;
	private MicroServiceConfiguration mc;
	// Kurzname der ausgewählten Schule
	private String school;


	private String browserInfos;
	private String browserWarning;
	/**
	 * Group 4 captures the version digits after "Firefox/" or "Chrome/"; for example,
	 * "Chrome/86.0" gives "86".
	 */
	private static Pattern checkBrowser = Pattern.compile("((Firefox)|(Chrome))/(\\d+)");

	private List<String> logins = Arrays.asList("l-muster", "l-muster (Admin)", "l-beisp", "max.beispiel");
	private String selUser;



	// UserSession laden
	public UserSession loadUserSession() {
		// Returns null when no session is registered under this id.
		return sessionManagement.getSessions().get(session.getId());
	}

	public Locale getLocale() {
		// Defaults to English only while a view root exists; outside a Faces request it can return
		// null.
		if (locale == null && FacesContext.getCurrentInstance() != null && FacesContext.getCurrentInstance().getViewRoot() != null) {
			locale = new Locale("en");
			FacesContext.getCurrentInstance().getViewRoot().setLocale(locale);
		}
		return locale;
	}

	// LettoToken für die aktuell angemeldete Session abfragen
	public LettoToken getToken() {
		try {
			// Any failure, including a session not yet set, yields null; isLoggedIn relies on
			// this.
			return sessionManagement.getToken(session.getId());
		}
		catch (Exception e) {return null;}
	}
	public String getLoginToken() {
		try {
			return sessionManagement.getToken(session.getId()).getToken();
		}
		catch (Exception e) {return null;}
	}

	public void selTheme(String theme) {
		this.theme = theme;
		// "saga" gives a light design and any other theme gives dark; the reload re-renders the
		// page with the new theme.
		this.darkDesign = !theme.equals("saga");
		reloadPage();
	}

	// Schule aus dem Kurznamen oder aus der Liste wählen
	private SchoolLoginDto selSchule() {
		// Reloads the list if it is null. A school matching the short name replaces any earlier
		// choice; otherwise the existing choice is kept, or the first entry is taken.
		if (schulen==null) {
			schulen = DTO.get(editService.lehrerKlasse.loadSchulen());
		}
		// wenn es eine ausgewählte Schule gibt, dann wird diese verwendet
		if (!Cmd.isEmpty(school)) schulen.stream().filter(s-> s.getShortname().equals(school)).findFirst().ifPresent(s-> schule = s);
		// wenn es noch keine ausgewählte Schule gibt, dann nimm die erste
		if (schule==null && schulen.size()>0) {
			schule = schulen.get(0);
			return schule;
		}
		// With an empty list and no choice, an empty dto is returned but not stored, so the next
		// call tries again.
		if (schule==null) return new SchoolLoginDto();
		else return schule;
	}
	public String getRevision() { return ServerStatus.getRevision();}
	public String getSchulname() { return selSchule().getSchulname(); }
	public SchoolLoginDto getSchule() {
		if (schule == null) {
			// Takes the short name from the token, so this path needs a logged-in session.
			school = getToken().getSchool();
			return selSchule();
		}
		else return schule;
	}
	public String getServerIcon() {
		// Embeds the school image inline as a base64 data URI, so no separate image request is
		// made.
		return "<img alt='Embedded Image' width='100%' src='data:image/jpg+xml;charset=utf-8;base64," + getSchule().getImage() + "' style='max-height:250px'>";
	}
	public void changeSchule() {
		serverIcon = getSchule().getImage();
	}
	public String getRevNr() {
		// Queries the global setting "revNr" and authenticates with the current login token.
		return DTO.get(editService.conf.loadGlobal("revNr", String.class,getLoginToken()));
	}

	// nach dem Erzeugen der Bean
	@Override
	@PostConstruct
	public void init() {
		// mc must be set first; editService, onLoad, getServer and redirectLettoServer all depend
		// on it.
		mc = config.getMicroServiceConfiguration();
		editService = mc.getLettoEditService();
		schulen = DTO.get(mc.getEditService().lehrerKlasse.loadSchulen());

		// Needs an active Faces request to read the User-Agent header.
		ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();
		browserInfos = externalContext.getRequestHeaderMap().get("User-Agent");

		// A missing User-Agent is treated as empty, so it never matches and gets the
		// non-Chrome/Firefox warning.
		Matcher match = checkBrowser.matcher(browserInfos == null ? "" : browserInfos);
		if (match.find()) {
			int ver = 0;
			// If parsing fails, ver stays 0, which is below both limits and triggers a warning.
			try {
				ver = Integer.parseInt(match.group(4));
			} catch (Exception e) {
			}
			// Firefox is tested first; for example, "Firefox/87" warns, while "Chrome/90" leaves
			// browserWarning null.
			if (browserInfos.contains("Firefox") && ver < 88) {
				browserWarning = "<br><b>Achtung:</b> Sie verwenden einen veralteten Browser (Firefox: Version " + ver
						+ "...)!<br/>Bitte aktualisieren sie ihren Browser vor der Verwendung von LeTTo";
			}
			else if (browserInfos.contains("Chrome") && ver < 87) {
				browserWarning = "<br><b>Achtung:</b> Sie verwenden einen veralteten, chrome-basierenden Browser (Chrome-Version: "
						+ ver + "...)!<br/>Bitte aktualisieren sie ihren Browser vor der Verwendung von LeTTo";
			}
		}
		else {
			browserWarning = "<br><b>Achtung:</b> Sie verwenden einen Browser, der nicht auf Chrome oder Firefox basisert!<br/>"
				+ "Es können somit bei der Verwendung von LeTTo Probleme entstehen.";
		}
	}

	/** Schulliste neu laden */
	public void onLoad() {
		schulen = DTO.get(mc.getEditService().lehrerKlasse.loadSchulen());
	}

	public boolean isLoggedIn() { return getToken() != null ; }

	private LettoToken loadToken(String name, String pwd, boolean msg) {
		MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
		// With no school chosen, the first list entry is used; an empty list makes get(0) throw.
		if (schule==null) schule = schulen.get(0);
		String school = schule.getShortname();
		if (mc != null && mc.getLoginService() != null) {
			// doLogin treats a null result as rejected credentials.
			return mc.getLoginService().jwtLogin(name, pwd, school, mc.getJwtSecret());
		} else throw new RuntimeException("noLoginService");
	}
	public String doLogin() {
		LettoToken token = loadToken(userName,pwd,false);
		if (token == null) {
			MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
			if (mc != null && mc.getLoginService() != null) {
				// A temporary login that is accepted sends the user to set a new password instead
				// of logging in.
				if (mc.getLoginService().tempLogin(userName, pwd, schule.getShortname())) {
					redirect("loginCreatePwd.jsf");
					return "";
				}
				// Login nicht erfolgreich, bleibe auf der loginseite
				redirect("login.jsf");
				// Set after the redirect call; because the bean is session scoped, the message is
				// still there when login.jsf renders.
				msg = "Login nicht erfolgreich!<br>Bitte prüfen Sie Benutzername und Passwort.";
				return "";
			} else throw new RuntimeException("noLoginService");
		}
		return afterLogin(token,false);
	}
	public String doLoginTempToken() {
		MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
		// The temp token is resolved with the server secret, and the result is parsed and checked
		// with the JWT secret.
		String tokenstring = mc.getLoginService().jwtTokenFromTempToken(tempToken, mc.getServerSecret());
		LettoToken token = new LettoToken(tokenstring, mc.getJwtSecret());
		if (token != null && token.isValid() ) {
			// Compares with the user held so far; on a first login user is "", so this is true.
			boolean userChanged = !token.getUsername().equals(getUser());
			String ret = afterLogin(token,true);
			if (userChanged) {
				// wenn sich der Benutzer geändert hat, dann wird die Menüleiste neu geladen
				try {
					// Referenz auf die Menüleiste
					BeanManager bm = CDI.current().getBeanManager();
					// This takes the first bean named "tb". If there is none, next() throws.
					Bean<?> bean = bm.getBeans("tb").iterator().next();
					CreationalContext<?> ctx = bm.createCreationalContext(bean);
					ToolbarBean tb = (ToolbarBean) bm.getReference(bean, ToolbarBean.class, ctx);
					// Lets the toolbar re-evaluate itself for the new user; any failure, including
					// a missing "tb" bean, is ignored.
					tb.checkUser();
				}
				catch (Exception ignored) {
					// the page itself is not reloaded again: afterLogin has already redirected
				}
			}
			if (!Cmd.isEmpty(anfrage)) {
				String[] parts = anfrage.split("-");
				// Only a request with exactly three dash-separated parts is handled; a non-numeric
				// id throws and is ignored.
				if (parts[0].startsWith("testfrage") && parts.length==3) {
					try {
						int idTest = Integer.parseInt(parts[1]);
						int idTestFrage = Integer.parseInt(parts[2]);
						TreeBean categs = findBean("tree");
						// Called for its effect before the test tree loads the question; the
						// result is discarded.
						categs.getRoot();
						TestTreeBean testtree = findBean("testtree");
						testtree.loadTestQuestion(idTest, idTestFrage);
					}
					catch (Exception ignored) {}
				}
			}
			return ret;
		}
		else {
			// Login hat nicht gefunktioniert, bleibe auf der loginseite
			redirect("login.jsf");
			return "";
		}
	}
	private String afterLogin(LettoToken token, boolean isTempToken) {
		// Must come before selSchule so that the token's school is matched.
		school = token.getSchool();
		schule = selSchule();
		// Token in der Session session speichern
		ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
		// Creates the session if needed and keeps it; getToken later looks up the token by this
		// session's id.
		HttpSession session = (HttpSession) context.getSession(true);
		this.session = session;
		user = token.getUsername();
		idUser = token.getIdUser();
		// Uses the user field, so user must be assigned first.
		storeTokenInSession(token);
		// Anmeldung erfolgreich, löse Redirect aus
		UserLettoConfigDto userconf = DTO.get(config.getMicroServiceConfiguration().getEditService().conf.loadUserConf(token.getToken()));
		// Without a user configuration the language is English; an empty configured language
		// becomes "de" in setLanguage.
		if (userconf != null) {
			this.darkDesign = userconf.isDarkDesign();
			setLanguage(userconf.getLang());
		}
		else {
			setLanguage("en");
		}
		schulen.stream().filter(s->s.getShortname().equals(token.getSchool())).findFirst().ifPresent(s->schule = s);
		// Only a stored URL with a query string is honoured; anything else falls through to the
		// role-based redirect.
		if (url != null && url.length() > 0 && url.contains("?")) {
			String redirect = url;
			url = "";
			// A non-local target is dropped and the normal redirect below applies.
			if (isLocalRedirect(redirect, context)) {
				try {
					context.redirect(redirect);
				} catch (IOException ignored) {
				}
				return "";
			}
		}
		// Students always land on letto.jsf, so mode and the main-bean reload do not apply to
		// them.
		if (token.isStudent()) {
			redirect("letto.jsf");
			return "";
		}
		if (isTempToken) {
			// Only temp-token logins reload the main bean.
			LettoMainBean main = findBean("main");
			main.reload();
		}
		if (mode.equals("edit")) redirect("edit.jsf");
		else redirect("main.jsf");
		return "";
	}

	// prüft, ob das Ziel auf diesem Server liegt
	private boolean isLocalRedirect(String target, ExternalContext context) {
		try {
			URI uri = new URI(target);
			// A reference with no scheme and no authority is local unless it begins with "//"; for
			// example, "main.jsf?a=1" is accepted.
			if (uri.getScheme() == null && uri.getRawAuthority() == null) {
				return !target.startsWith("//");
			}
			String scheme = uri.getScheme();
			if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) return false;
			String host = uri.getHost();
			return host != null && host.equalsIgnoreCase(context.getRequestServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	private void storeTokenInSession(LettoToken token) {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        HttpSession session = (HttpSession) context.getSession(true);
		// Registers the token under the session, where getToken and loadUserSession find it later.
		sessionManagement.loginUser(session, user, token);
	}

	public String logout() {
		return logout("");
	}
	public String logout(String msg) {
		user = null;
		// Passes the school short name so the login page can preselect it.
		String params = "?school="+school;
		// Invalidating the session also drops this session-scoped bean's state.
		clearSession();
		redirect("login.jsf"+params);
		return "";
	}

	public static void redirect(String path) {
		ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
		String base = ec.getRequestContextPath();
		// Resolves against the context path; for example, context "/app" and "main.jsf" give
		// "/app/main.jsf".
		String url = base + "/" + path;
		try {
			ec.redirect(url);
			// Stops the rest of the JSF lifecycle so no page is rendered after the redirect.
			FacesContext.getCurrentInstance().responseComplete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void clearSession() {
		FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
	}
	public boolean isAdmin() {
		// Requires a logged-in session; checks the token's role list.
		return getToken().getRoles().contains("admin");
	}
	public boolean isTeacher() {
		return getToken().getRoles().contains("teacher");
	}

	public String getLanguage() {
		return locale.getLanguage();
	}

	public void setLanguage(String language) {
		// Falls back to "de"; the chosen language is also sent to the client-side script.
		if (Cmd.isEmpty(language)) language="de";
		locale = new Locale(language);
		FacesContext.getCurrentInstance().getViewRoot().setLocale(locale);
		PrimeFaces.current().executeScript("iconmode='pi';setLocale('"+language+"')");
	}

	public void reloadPage() {
		try {
			ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
			// Redirects to the current request URI without its query string.
			ec.redirect(((HttpServletRequest) ec.getRequest()).getRequestURI());
		} catch (IOException e) {
			DTO.err("err.msg.login.reload");
		}
	}

	public String getSessionId() {
		ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
		HttpSession session = (HttpSession) context.getSession(true);
		return session.getId();
	}

	public String getVersionInfo() throws UnknownHostException {
		Package pkg = FacesContext.class.getPackage();
		ServletContext servletContext =
				(ServletContext) FacesContext.getCurrentInstance().getExternalContext().getContext();
		return servletContext.getServerInfo() + " " + pkg.getImplementationTitle() + " " + pkg.getImplementationVersion();
	}

	public boolean renderSchulauswahl() {
		// The school choice is shown only when there is more than one school and no short name has
		// been given.
		return schulen.size() > 1 && Cmd.isEmpty(school);
	}

	public void redirectLettoServer(String methodCall) {
		ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
		ec.getRequestContextPath();
		if (mc != null && mc.getLoginService() != null) {
			String server = getServer();
			// temporären Token für die Anmeldung am LeTTo-Server erzeugen
			String token = mc.getLoginService().jwtGetTempToken(getToken(),mc.getJwtSecret());
			String url = "https://"+server+"/letto"+getToken().getSchool()+"/loginTempToken.jsf?token="+token+"&methodCall='"+methodCall+"'";
			try {
				ec.redirect(url);
				FacesContext.getCurrentInstance().responseComplete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else DTO.err("err.msg.login.noMicroServices");
	}

	public Map<String,String> loadDataserviceParams() {
		SchoolLoginDto schule = this.getSchule();
		// The merge function keeps the first value for a duplicate key, and HashMap keeps the map
		// mutable for the put below.
		Map<String, String> params = Stream.of(new String[][] {
				{ "dataserviceurl", schule.getDataUri() },
				{ "dataserviceIdSchule", schule.getId()+"" },
				{ "school", schule.getShortname() },
				{ "dataserviceUser", "user" }, // User für den Dataservice
				{ "dataservicePassword", config.getMicroServiceConfiguration().getUserUserPassword() }, // Passwort für den User
		}).collect(Collectors.toMap(data -> data[0], data -> data[1], (v1, v2) -> v1, HashMap::new));
		// A context path containing "war_exploded" switches the URL to a service on localhost.
		if (FacesContext.getCurrentInstance().getExternalContext().getApplicationContextPath().contains("war_exploded")) {
			// Debug Modus, nutze den lokalen dataservice
			params.put("dataserviceurl", "http://localhost:8201");
		}
		return params;
	}

	public Map<String,String> loadEditserviceParams() {
		// Called only to make sure a school is selected; the result is unused.
		this.getSchule();
		Map<String, String> params = Stream.of(new String[][] {
				{ "editserviceurl", mc.getLettoEditServiceUri() },
		}).collect(Collectors.toMap(data -> data[0], data -> data[1], (v1, v2) -> v1, HashMap::new));

		if (FacesContext.getCurrentInstance().getExternalContext().getApplicationContextPath().contains("war_exploded")) {
			// Debug Modus, nutze den lokalen editservice
			params.put("editserviceurl", "http://localhost:8103");
		}
		return params;
	}
	public Map<String,String> loadQuestionserviceParams() {
		this.getSchule();
		Map<String, String> params = Stream.of(new String[][] {
				{ "questionserviceurl", config.getMicroServiceConfiguration().getQuestionServiceUri() },
				{ "questionserviceUser", "user" }, // User für den Questionservice
				{ "questionservicePassword", config.getMicroServiceConfiguration().getUserUserPassword() }, // Passwort für den User
		}).collect(Collectors.toMap(data -> data[0], data -> data[1], (v1, v2) -> v1, HashMap::new));
		if (FacesContext.getCurrentInstance().getExternalContext().getApplicationContextPath().contains("war_exploded")) {
			// Debug Modus, nutze den lokalen editservice
			params.put("editserviceurl", "http://localhost:8103");
		}
		return params;
	}




	public static <T> T findBean(String beanName) {
		FacesContext context = FacesContext.getCurrentInstance();
		// Resolves the bean through EL; the unchecked cast fails at the caller's assignment if the
		// type does not match.
		return (T) context.getApplication().evaluateExpressionGet(context, "#{" + beanName + "}", Object.class);
	}

	public String getSchool() {
		// Returns "" when not logged in.
		if (getToken() == null) return "";
		return getToken().getSchool();
	}
	public String getServer() {
		return mc.getLeTToProperties().propertyString("servername");
	}
	public String getProjectPath() {
		return mc.getLeTToProperties().propertyString("webPathProjekte");
	}
	public String doLoginNewPwd() {
		// Reuse of the old password is checked before the mismatch; both failures stay on the
		// password page.
		if (pwd.equals(pwdOld)) {
			DTO.err("err.msg.login.reusePwd");
			return "loginCreatePwd.xhtml";
		}
		if (!pwd.equals(pwdRepeat)) {
			DTO.err("err.msg.login.pwdNotEqual");
			return "loginCreatePwd.xhtml";
		}
		MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
		if (schule==null) schule = schulen.get(0);
		String school = schule.getShortname();
		if (mc != null && mc.getLoginService() != null) {
			// On success, doLogin signs in again with the new password held in pwd.
			if (mc.getLoginService().setPassword(userName,school,pwdOld,pwd,true)) {
				// erfolgreich
				return doLogin();
			}
			// es gab ein problem, bleibe auf der loginCreatePwd.xhtml Seite
			return "loginCreatePwd.xhtml";
		} else throw new RuntimeException("noLoginService");
	}



}
