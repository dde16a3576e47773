/*
 * Serves files below the configured "pathProjekte" folder as PrimeFaces StreamedContent downloads.
 * loadAbgabe joins a relative path onto that folder, rejects anything whose normalized path falls
 * outside it, and then passes it to load. load picks the download name and content type from the
 * file name and builds content whose stream opens lazily. The last built content stays in file for
 * getFile during the same request.
 */
package beans.letto;

import conf.Config;

import jakarta.enterprise.context.RequestScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;

@Named("fileDownloadView")
@RequestScoped
public class FileDownloadView {

    @Inject
    protected Config config;

    private StreamedContent file;

    /**
     * The trailing slash is appended so that joining works: "/data/projekte" becomes
     * "/data/projekte/", and "a/b.pdf" then becomes "/data/projekte/a/b.pdf".
     */
    private String baseFolder() {
        var pathAbgaben=config.getMicroServiceConfiguration().getLeTToProperties().propertyString("pathProjekte");
        if (!pathAbgaben.endsWith("/")) pathAbgaben+="/";
        return pathAbgaben;
    }

    public String completePath(String path) {
        var pathAbgaben=baseFolder();
        // This is a raw string prefix test, so the normalized comparison in loadAbgabe decides
        // which paths are accepted.
        if (!path.startsWith(pathAbgaben)) {
            path=pathAbgaben+path;
        }
        return  path;
    }

    public StreamedContent loadAbgabe(String path) {
        String completed = completePath(path);
        Path base = Paths.get(baseFolder()).toAbsolutePath().normalize();
        Path target = Paths.get(completed).toAbsolutePath().normalize();
        // Normalizing resolves ".." segments first, so "x/../../f" ends up above the base and null
        // is returned.
        if (!target.startsWith(base)) {
            return null;
        }
        return load(completed);
    }

    public StreamedContent load(String path) {
        Path p = Paths.get(path);
        String name = p.getFileName().toString();
        // Only the text after the last dot counts, and matching is case sensitive. "a.tar.gz"
        // gives "application/gz", "scan.PDF" gives "application/PDF", and a name without a dot
        // gives "application/".
        int lastIndexOf = name.lastIndexOf(".");
        String typ = lastIndexOf==-1 ? "" : name.substring(lastIndexOf + 1);
        String contentType = "";
        switch(typ) {
            case "pdf"  : contentType = "application/pdf";   break;
            case "zip"  : contentType = "application/zip";   break;
            case "jpg"  : contentType = "image/*";           break;
            case "png"  : contentType = "image/*";           break;
            case "wav"  :
            case "wma"  : contentType = "audio/wav";         break;
            case "mp3"  : contentType = "audio/mpeg";        break;
            case "ogg"  : contentType = "audio/ogg";         break;
            case "txt"  :
            case "csv"  : contentType = "text/plain";        break;
            default     : contentType = "application/"+typ;  break;
        }

        file = DefaultStreamedContent.builder()
                .name(name)
                .contentType(contentType)
                .stream(() -> {  //SerializableSupplier<InputStream>
                    // The supplier runs only when the content is streamed, so a missing file shows
                    // up then. The exception is printed and null is returned as the stream.
                    try {
                        return Files.newInputStream(p);
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }).build();

        return file;
    }

    public StreamedContent getFile() {
        return file;
    }
}
