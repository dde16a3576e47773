/*
 * Manages the files attached to a question's text. load selects and previews the first file if it
 * has an image type, uploadFile appends a new file, changeFile replaces the selected file in
 * place, deleteFile removes one and renumbers the [IMGn] placeholders in the text, and loadFile
 * downloads a file. Uploaded bytes are stored through the image service, and files are found again
 * by md5 and extension. load must run first so that question is set, and each successful change
 * ends by passing the question to editQuestion.setQ.
 */
package beans.dialoge;

import at.letto.data.dto.question.ImageDTO;
import at.letto.data.dto.question.MoodleFileDTO;
import at.letto.data.dto.question.MoodleTextDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.globalinterfaces.ImageService;
import at.letto.tools.Cmd;
import at.letto.tools.Datum;
import at.letto.tools.enums.Breite;

import beans.EditBase;
import beans.EditQuestionBean;
import beans.preview.BildAngaben;
import beans.preview.PreviewBean;

import components.Tools;

import conf.Config;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.FilenameUtils;
import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.SelectEvent;
import org.primefaces.model.file.UploadedFile;

@Getter
@Setter
@Named("files")
@ViewScoped
public class FilesDialog extends EditBase implements Serializable {
    private static final long serialVersionUID = -1L;

    @Inject private Config            config;
    @Inject EditQuestionBean editQuestion;
    @Inject PreviewBean              preview;

    /**
     * Question whose text files are edited; set by load and used by every edit method.
     */
    private QuestionDTO question;
    /**
     * Working copy of the question text while deleteFile renumbers placeholders.
     */
    private String      text;

    /**
     * File shown in the preview; changeFile replaces this file, so it must still be in the file
     * list.
     */
    private MoodleFileDTO selectedFile;
    /**
     * Preview HTML of the first file from load; reset to empty by load and by non-image uploads.
     */
    private String      img = "";

    @Override
    @PostConstruct
    public void init() { }

    public void load(QuestionDTO q) {
        setQuestion(q);
        img="";
        selectedFile = null;
        // Only the first file is considered, and only when checkImg accepts its extension;
        // otherwise nothing is selected.
        if (q.getQuestionText().getFiles().size()>0 && checkImg(q.getQuestionText().getFiles().get(0))) {
            img = preview.getImageWeb(q.getQuestionText().getFiles().get(0), new BildAngaben(100D, Breite.Prozent),true);
            selectedFile=q.getQuestionText().getFiles().get(0);
        }
    }

    public void onRowSelect(SelectEvent event) {
        MoodleFileDTO f = (MoodleFileDTO) event.getObject();
        // Previews only stored files (md5 not empty) whose filename has one of the listed types.
        if (!Cmd.isEmpty(f.getMd5()) && Cmd.checkFileTyp(new File(f.getFilename()), new String[]{"jpeg", "jpg", "pdf", "png", "svg", "gif", "bmp"})) {
            preview.selImage(f);
        }
    }

    public void deleteFile(MoodleFileDTO f) {
        // The index comes from the file's own parent list while the text comes from question, so
        // the file must belong to question's text.
        List<MoodleFileDTO> files = f.getParent().getFiles();
        int x = files.indexOf(f);
        // With files 0, 1 and 2, deleting index 1 removes [IMG1] and the loop renames [IMG2] to
        // [IMG1]; in ascending order each new name has already been freed by the step before. The
        // closing bracket in the pattern keeps [IMG10] from matching [IMG1].
        String imgStr = "\\[IMG"+x+"\\]";
        text = question.getQuestionText().getText();
        text = text.replaceAll(imgStr, "");

        for (int i=x+1; i<files.size(); i++) {
            text = text.replaceAll("\\[IMG"+i+"\\]", "[IMG"+(i-1)+"]");
        }
        f.getParent().getFiles().remove(f);
        question.getQuestionText().setText(text);
        int anz = question.getQuestionText().getFiles().size();
        // The selection stays at the same position, which now holds the next file. Deleting the
        // last of three files gives anz 2 and x 1; deleting the only file gives x -1 and clears
        // the preview.
        if (x>=anz) x=anz-1;
        if (x>=0) {
            selectedFile = question.getQuestionText().getFiles().get(x);
            preview.selImage(selectedFile);
        } else {
            selectedFile = null;
            preview.clearPreview();
        }
        PrimeFaces.current().executeScript("delImageTag();");
        editQuestion.setQ(question);
    }

    private MoodleFileDTO loadFromUploadEvent(InputStream input, long size, String fileName) {
        try {
            // Reads the upload into an array of the reported size; the cast to int limits this to
            // sizes that fit in an int.
            byte[] fileContent = new byte[(int) size];
            input.readNBytes(fileContent, 0, fileContent.length);
            String ext = "";
            // The extension is the text after the last dot in lower case, so Photo.JPG gives jpg;
            // a name without a dot gives an empty extension.
            Matcher m = Pattern.compile(".*\\.([^\\.]+)$").matcher(fileName);
            if (m.find()) {
                ext = m.toMatchResult().group(1).toLowerCase();
            }
            MoodleFileDTO f = new MoodleFileDTO(null);
            ImageService imgService = config.getMicroServiceConfiguration().getImageService();
            // The image service stores the bytes and returns a name. Its base name becomes the md5
            // and its extension is stored on both the file and its image DTO; the uploaded name is
            // kept only as the filename.
            String name = imgService.saveByteArrayImage(fileContent, ext);
            f.setMd5(FilenameUtils.getBaseName(name));
            f.setExtension(FilenameUtils.getExtension(name));
            ImageDTO img = new ImageDTO();
            img.setExtension(f.getExtension());
            img.setMd5(f.getMd5());
            f.setImage(img);
            f.setFilename(fileName);
            return f;
        } catch (IOException e) {
            System.out.println(Datum.formatSimple(new Date()) + " - FEHLER: Z.175");
            e.printStackTrace();
            // Callers treat null as a failed upload.
            return null;
        }
    }

    public void changeFile(FileUploadEvent event) {
        UploadedFile file = event.getFile();
        MoodleFileDTO f;
        try (InputStream input = file.getInputStream()) {
            f = loadFromUploadEvent(input, file.getSize(), file.getFileName());
            if (f==null) {
                System.out.println(Datum.formatSimple(new Date()) + " - Fehler beim Hochladen der Datei");
                DTO.err("err.msg.files.upoload");
                return;
            }
        } catch (IOException e1) {
            System.out.println(Datum.formatSimple(new Date()) + " - Fehler beim Hochladen der Datei");
            e1.printStackTrace();
            DTO.err("err.msg.files.upoload");
            return;
        }
        MoodleTextDTO moodleText = question.getQuestionText();
        // Fails with notFound when no file is selected or the selected file is no longer in the
        // list.
        int pos = moodleText.getFiles().indexOf(selectedFile);
        if (pos <0) {
            DTO.err("err.msg.files.notFound");
            return;
        }
        // Removing and re-inserting at pos keeps the index, so the [IMGn] placeholders in the text
        // still point to the replacement, which also takes over the old tag settings.
        MoodleFileDTO old = moodleText.getFiles().remove(pos);
        // und alle Tag wieder zufügen
        f.setBreite(old.getBreite());
        f.setTagAlt(old.getTagAlt());
        f.setTagHeight(old.getTagHeight());
        f.setTagStyle(old.getTagStyle());
        f.setTagTitle(old.getTagTitle());
        f.setTagWidth(old.getTagWidth());
        moodleText.getFiles().add(pos,f);
        f.setParent(moodleText);
        preview.selImage(f);
        editQuestion.setQ(question);
    }

    public void uploadFile(FileUploadEvent event) {
        UploadedFile file = event.getFile();
        MoodleFileDTO f;
        try (InputStream input = file.getInputStream()) {
            f = loadFromUploadEvent(input, file.getSize(), file.getFileName());
            if (f==null) {
                DTO.err("err.msg.files.upoload");
                return;
            }
        } catch (IOException e1) {
            DTO.err("err.msg.files.upoload");
            return;
        }
        MoodleTextDTO moodleText = question.getQuestionText();
        f.setParent(moodleText);
        moodleText.getFiles().add(f);
        selectedFile = f;
        // The extension is compared case-sensitively here, so a file named A.JPG is added but not
        // previewed.
        Vector<String> fileTypes = new Vector<>(Arrays.asList("jpeg", "jpg", "pdf", "png", "svg", "gif", "bmp"));
        String ext = FilenameUtils.getExtension(f.getFilename());
        if (fileTypes.contains(ext)) {
            preview.selImage(selectedFile);
            DTO.info("info.msg.q.addImage");
        } else {
            img = "";
            preview.clearPreview();
            DTO.info("info.msg.file.added");
        }
        editQuestion.setQ(question);
    }

    /**
     * Needs no dialog state. Returns true when the filename's extension, compared
     * case-sensitively, is one of the listed image or PDF types.
     */
    public static boolean checkImg (MoodleFileDTO f) {
        String ext = FilenameUtils.getExtension(f.getFilename());
        Vector<String> fileTypes = new Vector<>(Arrays.asList("jpeg", "jpg", "pdf", "png", "svg", "gif", "bmp"));
        return fileTypes.contains(ext);
    }

    public void loadFile(MoodleFileDTO f) {
        // Bild vom ImageService holen
        ImageService imgService = config.getMicroServiceConfiguration().getImageService();
        // The stored name is md5 plus extension, as loadFromUploadEvent recorded it; the download
        // uses the original filename.
        String imgString = imgService.loadImageBase64(f.getMd5()+"."+f.getExtension());
        // Base64 Datei decodieren
        byte[] b = Base64.getDecoder().decode(imgString);
        Tools.download(b,f.getExtension(),f.getFilename());
    }
}
