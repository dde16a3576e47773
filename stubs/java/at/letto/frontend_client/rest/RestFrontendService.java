// Stand-in for the outside library class at.letto.frontend_client.rest.RestFrontendService (not available here).
package at.letto.frontend_client.rest;

import java.io.Serializable;

/** Client of the student front end server; the project only keeps a reference to it. */
public class RestFrontendService implements Serializable {
}
