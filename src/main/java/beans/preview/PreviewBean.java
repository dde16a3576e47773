package beans.preview;

import at.letto.data.dto.question.MoodleFileDTO;
import at.letto.data.dto.question.MoodleTextDTO;
import at.letto.globalinterfaces.ImageService;
import at.letto.tools.dto.ImageBase64Dto;
import at.letto.tools.enums.Breite;

import conf.Config;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.spi.CDI;

import lombok.Getter;

import org.apache.commons.io.FilenameUtils;

import java.io.Serializable;
import java.net.URLConnection;

/**
 * The file or plugin image shown next to a question text. Images are embedded as data URIs read
 * from the image service.
 */
@Dependent
@Getter
public class PreviewBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Text whose file is shown, and the file's index in it (-1: none). */
    private MoodleTextDTO text;
    private int selImage = -1;
    private MoodleFileDTO file;
    /** Plugin image shown instead of a file. */
    private ImageBase64Dto image;

    public PreviewBean() { }

    public void selImage(MoodleTextDTO text, int fileIndex) {
        clearPreview();
        this.text = text;
        selImage = fileIndex;
        if (fileIndex >= 0 && fileIndex < text.getFiles().size()) file = text.getFiles().get(fileIndex);
    }

    public void selImage(MoodleFileDTO f) {
        clearPreview();
        file = f;
        text = f.getParent();
        selImage = text == null ? -1 : text.getFiles().indexOf(f);
    }

    public void selImage(ImageBase64Dto img) {
        clearPreview();
        image = img;
    }

    public void clearPreview() {
        text = null;
        selImage = -1;
        file = null;
        image = null;
    }

    /** The previewed file; where its text holds another file at the selected index now, that one. */
    public MoodleFileDTO getFile() {
        return text != null && selImage >= 0 && selImage < text.getFiles().size() ? text.getFiles().get(selImage) : file;
    }

    /** HTML of the current preview, "" when nothing is selected. */
    public String getHtml() {
        MoodleFileDTO file = getFile();
        if (file != null) return getImageWeb(file, new BildAngaben(100, Breite.Prozent), true);
        if (image != null) return "<img src=\"data:image/png;base64," + image.getBase64Image() + "\" style=\"width:100%\"/>";
        return "";
    }

    /**
     * The stored file as a data URI, or with html an element that shows it in the given width
     * (an image, or an embedded document for PDF files), other files as a download link.
     */
    public String getImageWeb(MoodleFileDTO f, BildAngaben ba, boolean html) {
        String ext = f.getExtension() != null && !f.getExtension().isEmpty() ? f.getExtension() : FilenameUtils.getExtension(f.getFilename());
        ImageService images = CDI.current().select(Config.class).get().getMicroServiceConfiguration().getImageService();
        String mime = ext.equalsIgnoreCase("svg") ? "image/svg+xml" : URLConnection.guessContentTypeFromName("x." + ext.toLowerCase());
        String uri = "data:" + (mime == null ? "application/octet-stream" : mime) + ";base64," + images.loadImageBase64(f.getMd5() + "." + ext);
        if (!html) return uri;
        if (ext.equalsIgnoreCase("pdf"))
            return "<embed src=\"" + uri + "\" type=\"application/pdf\" style=\"width:" + ba.getBreitenAng() + ";height:500px\"/>";
        String name = f.getFilename() == null ? "" : f.getFilename().replace("\"", "&quot;");
        if (!uri.startsWith("data:image/")) return "<a href=\"" + uri + "\" download=\"" + name + "\">" + name + "</a>";
        return "<img src=\"" + uri + "\" alt=\"" + name + "\" style=\"width:" + ba.getBreitenAng() + "\"/>";
    }
}
