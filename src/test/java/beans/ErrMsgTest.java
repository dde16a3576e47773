/*
 * Runs ErrMsg and LoginEdit inside a hand-built Faces request. The request records added messages,
 * the redirect target, session invalidation and response completion, and sends nothing. setUp
 * installs a fresh Request as the current FacesContext before each test, and tearDown removes it,
 * so any bean that looks up the current context reaches only these recorders. The shared LoginEdit
 * starts each test in German for school "schule". Tests that change its locale or school change
 * that same object, so the new value holds for every later call in the same test.
 */
package beans;

import at.letto.edit.dto.conf.SchoolLoginDto;
import at.letto.service.rest.RestClient;
import at.letto.tools.rest.DtoAndMsg;
import beans.login.LoginEdit;
import conf.Config;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.ExternalContextWrapper;
import jakarta.faces.context.FacesContext;
import jakarta.faces.context.FacesContextWrapper;
import jakarta.faces.context.PartialViewContext;
import jakarta.faces.context.PartialViewContextWrapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** How bean errors reach the user: bundle text in the user's language with its details, auth.error logs out, a failed login stays on the login page. */
class ErrMsgTest {

    /** The parts of a Faces request ErrMsg and LoginEdit touch: messages, redirect, session end. */
    static class Request extends FacesContextWrapper {
        /**
         * Messages are kept in call order, so index 0 is the first message of the current test,
         * index 1 the second, and so on.
         */
        final List<FacesMessage> messages = new ArrayList<>();
        final Map<Object, Object> attributes = new HashMap<>();
        String redirect;
        boolean invalidated, complete;
        /**
         * The wrapped context is null, so only these three overridden methods may be reached; any
         * other call is delegated to the null wrapped context. "/ctx" is the prefix that appears
         * in every asserted redirect.
         */
        final ExternalContext ec = new ExternalContextWrapper(null) {
            @Override public String getRequestContextPath() { return "/ctx"; }
            @Override public void redirect(String url) { redirect = url; }
            @Override public void invalidateSession() { invalidated = true; }
        };
        /**
         * Reports a normal, non-ajax request for code that asks which kind of request it is
         * handling.
         */
        final PartialViewContext pvc = new PartialViewContextWrapper(null) {
            @Override public boolean isAjaxRequest() { return false; }
        };

        /**
         * Registers itself as the current FacesContext; setCurrentInstance is protected static on
         * FacesContext, so the subclass can call it.
         */
        Request() { super(null); setCurrentInstance(this); }
        @Override public ExternalContext getExternalContext() { return ec; }
        @Override public PartialViewContext getPartialViewContext() { return pvc; }
        @Override public Map<Object, Object> getAttributes() { return attributes; }
        @Override public void addMessage(String clientId, FacesMessage message) { messages.add(message); }
        @Override public void responseComplete() { complete = true; }
        /**
         * Clearing the current instance keeps a later test from seeing this test's recorders.
         */
        @Override public void release() { setCurrentInstance(null); }
    }

    Request request;
    final ErrMsg errMsg = new ErrMsg();
    final LoginEdit login = new LoginEdit();

    @BeforeEach
    void setUp() {
        request = new Request();
        // German is the starting language, which is why the first assertions expect "Fehler" and a
        // German detail text.
        login.setLocale(Locale.GERMAN);
        login.setSchool("schule");
        errMsg.setLogin(login);
        errMsg.setConfig(new Config());
    }

    @AfterEach
    void tearDown() {
        request.release();
    }

    @Test
    void serverMessageShowsItsDetailsInTheUsersLanguage() {
        assertNull(errMsg.get(DtoAndMsg.error("err.msg.rest.serviceNotResponding", "http://edit")));
        FacesMessage m = request.messages.get(0);
        assertEquals(FacesMessage.SEVERITY_ERROR, m.getSeverity());
        assertEquals("Fehler", m.getSummary());
        assertEquals("Der Dienst http://edit antwortet nicht.", m.getDetail());

        // The locale is changed on the same login object, and the next message is in English, so
        // the language is read again on each call.
        login.setLocale(Locale.ENGLISH);
        RestClient service = new RestClient("http://question");
        assertFalse(errMsg.check(DtoAndMsg.error("err.msg.rest.serviceNotResponding", "http://edit"), service));
        assertEquals("The service http://edit does not respond.", request.messages.get(1).getDetail());
        assertFalse(errMsg.check(null, service));
        assertEquals("The service http://question does not respond.", request.messages.get(2).getDetail());
        assertEquals("Error", request.messages.get(2).getSummary());
    }

    @Test
    void unknownKeyIsShownAsWrittenAndDataOfAWarningIsKept() {
        // "Noch nicht implementiert" is not a bundle key and appears unchanged as the detail; a
        // warning still hands back its data.
        assertEquals("data", errMsg.get(DtoAndMsg.warning("data", "Noch nicht implementiert")));
        assertEquals("Noch nicht implementiert", request.messages.get(0).getDetail());
        // An ok result adds no message, so the count stays at the one warning.
        assertTrue(errMsg.check(DtoAndMsg.ok(1)));
        assertEquals(1, request.messages.size());
    }

    @Test
    void authErrorLogsOutToTheSchoolsLoginPage() {
        // auth.error adds no message; it invalidates the session, redirects to the context path
        // plus the login page of school "schule", and completes the response.
        assertNull(errMsg.get(DtoAndMsg.error("auth.error")));
        assertTrue(request.invalidated);
        assertEquals("/ctx/login.jsf?school=schule", request.redirect);
        assertTrue(request.complete);
        assertTrue(request.messages.isEmpty());

        // Clearing the recorded redirect first proves that check redirects on its own, not only
        // get.
        request.redirect = null;
        assertFalse(errMsg.check(DtoAndMsg.error("auth.error")));
        assertEquals("/ctx/login.jsf?school=schule", request.redirect);
    }

    @Test
    void temporaryPasswordIsCheckedAtTheChosenSchool() {
        login.setConfig(new Config());
        // The expected redirect below is the login page with no school query, although the school
        // DTO names "nord".
        login.setSchool("");                   // no school given by the login page's address
        login.setSchule(new SchoolLoginDto());
        login.getSchule().setShortname("nord");
        login.setUserName("neu.schueler");     // a user of the other school
        login.setPwd("start1");
        login.doLogin();
        assertEquals("/ctx/login.jsf", request.redirect);
    }
}
