package beans.dialoge;

import at.letto.data.dto.question.MoodleFileDTO;
import at.letto.globalinterfaces.ImageService;

import beans.EditQuestionBean;

import conf.Config;

import jakarta.enterprise.context.RequestScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.Setter;

import org.apache.commons.io.FilenameUtils;
import org.primefaces.PrimeFaces;

/**
 * The freehand-drawing dialog /makeLetto/dialoge/freihandDialog that editQuestion.openFreehandDialog
 * opens for the SVG file of its preview. The page draws on that SVG; saving stores the drawing with
 * the image service and hands the file with its new md5 back to editQuestion.getFreehandImage.
 */
@Named("freihand")
@RequestScoped
public class FreihandDialog {

    @Inject Config config;
    @Inject EditQuestionBean editQuestion;

    /** SVG source of the drawing, posted by the page. */
    @Setter private String svg;

    /** SVG source of the previewed file (none for other files), until the page posts the drawing. */
    public String getSvg() {
        MoodleFileDTO f = editQuestion.getPreview().getFile();
        if (svg == null && f != null && "svg".equalsIgnoreCase(FilenameUtils.getExtension(f.getFilename())))
            svg = new String(Base64.getDecoder().decode(images().loadImageBase64(f.getMd5() + ".svg")), StandardCharsets.UTF_8);
        return svg;
    }

    public void save() {
        MoodleFileDTO old = editQuestion.getPreview().getFile();
        MoodleFileDTO f = new MoodleFileDTO(old.getParent());
        f.setFilename(old.getFilename());
        f.setMd5(images().saveBase64Image(Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8)), "svg").replaceAll("\\.svg$", ""));
        PrimeFaces.current().dialog().closeDynamic(f);
    }

    private ImageService images() {
        return config.getMicroServiceConfiguration().getImageService();
    }
}
