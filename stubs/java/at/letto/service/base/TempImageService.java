// Stand-in for the outside library class at.letto.service.base.TempImageService (not available here).
package at.letto.service.base;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import at.letto.globalinterfaces.ImageService;

/**
 * Image store in a folder: a file with content md5 m and extension e lies at path/m[0..2]/m.e and
 * is reachable under webPath/m[0..2]/m.e. delete() removes the files this instance wrote.
 */
public class TempImageService implements ImageService, Serializable {

    private final String path;
    private final String webPath; // URL under which the web server serves path
    private final String fileName;
    private final List<String> written = new ArrayList<>();

    public TempImageService(String path, String webPath, String fileName) {
        this.path = path;
        this.webPath = webPath;
        this.fileName = fileName;
    }

    private File file(String name) { return new File(path, name.substring(0, 2) + "/" + name); }

    public String getExtension(String fileName) { return FilenameUtils.getExtension(fileName).toLowerCase(); }

    public String saveByteArrayImage(byte[] content, String ext) {
        String name;
        try {
            name = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content))) + "." + ext;
            File f = file(name);
            if (!f.exists()) {
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), content);
                written.add(name);
            }
        } catch (Exception e) { throw new RuntimeException("image not saved", e); }
        return name;
    }

    public String saveBase64Image(String base64, String ext) {
        return saveByteArrayImage(Base64.getDecoder().decode(base64.replaceFirst("^data:[^,]*,", "")), ext);
    }

    public String saveURLImage(String url) {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            return saveByteArrayImage(in.readAllBytes(), getExtension(url));
        } catch (Exception e) { throw new RuntimeException("image not loaded: " + url, e); }
    }

    public String loadImageBase64(String fileName) {
        try { return Base64.getEncoder().encodeToString(Files.readAllBytes(file(fileName).toPath())); }
        catch (Exception e) { throw new RuntimeException("image not found: " + fileName, e); }
    }

    /** Deletes the files written by this instance and the file fileName in the folder. */
    public void delete() {
        written.forEach(n -> file(n).delete());
        written.clear();
        new File(path, fileName).delete();
    }
}
