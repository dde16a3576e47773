// Stand-in for the outside library interface at.letto.globalinterfaces.ImageService (not available here).
package at.letto.globalinterfaces;

/** Stores images (and other files) under the md5 of their content. */
public interface ImageService {

    /** The lower-case extension of a file name, "" without one. */
    String getExtension(String fileName);

    /** Stores the bytes and returns the stored name "md5.ext". */
    String saveByteArrayImage(byte[] content, String ext);

    /** Stores Base64 content and returns the stored name "md5.ext". */
    String saveBase64Image(String base64, String ext);

    /** Downloads the file at the URL and stores it; returns the stored name "md5.ext". */
    String saveURLImage(String url);

    /** The stored file "md5.ext" as Base64. */
    String loadImageBase64(String fileName);
}
