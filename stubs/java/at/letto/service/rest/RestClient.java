// Stand-in for the outside library class at.letto.service.rest.RestClient (not available here).
package at.letto.service.rest;

import java.io.Serializable;

/** Base of the REST clients: remembers the address of the server it talks to. */
public class RestClient implements Serializable {

    private final String baseUri;

    public RestClient(String baseUri) { this.baseUri = baseUri; }

    public String getBaseURI() { return baseUri; }
}
