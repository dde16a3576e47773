/*
 * Writes a byte array to the current Faces response as a file download. It resets the response,
 * sets the type, length and an encoded filename header, writes the bytes, and then marks the
 * response complete so no page is rendered after it.
 */
package components;

import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Helpers for the Faces response. */
public class Tools {

    /** Sends content as a file download named fileName and completes the response. */
    public static void download(byte[] content, String extension, String fileName) {
        FacesContext fc = FacesContext.getCurrentInstance();
        ExternalContext ec = fc.getExternalContext();
        String type = URLConnection.guessContentTypeFromName("x." + extension);
        ec.responseReset();
        ec.setResponseContentType(type == null ? "application/octet-stream" : type);
        ec.setResponseContentLength(content.length);
        // URLEncoder turns spaces into '+', which this header form would not decode back to a
        // space, so they are rewritten as %20.
        ec.setResponseHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20"));
        try (OutputStream out = ec.getResponseOutputStream()) {
            out.write(content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        fc.responseComplete();
    }
}
