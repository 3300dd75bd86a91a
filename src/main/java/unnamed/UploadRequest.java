/*
 * Mutable builder of a multipart upload: callers add files and fields, and the uploader reads both
 * back in insertion order.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The files and form fields that MultipartUploader sends, in the order they were added.
 */
public class UploadRequest {
    /**
     * Files may repeat; each add appends a new part.
     */
    private final List<UploadFile> files = new ArrayList<>();
    /**
     * A LinkedHashMap keeps first-insertion order, so adding a name again replaces its value but
     * keeps its place.
     */
    private final Map<String, String> formFields = new LinkedHashMap<>();

    public void addFile(File file, String fieldName, String fileName) {
        files.add(new UploadFile(file, fieldName, fileName));
    }

    public void addFormField(String name, String value) {
        formFields.put(name, value);
    }

    /**
     * Returns the live list, not a copy, so the caller's changes show in the request.
     */
    public List<UploadFile> getFiles() {
        return files;
    }

    public Map<String, String> getFormFields() {
        return formFields;
    }

    /**
     * One file part: the file, the form field it goes under and the file name the server is told.
     */
    public static class UploadFile {
        public final File file;
        public final String fieldName;
        public final String fileName;

        public UploadFile(File file, String fieldName, String fileName) {
            this.file = file;
            this.fieldName = fieldName;
            this.fileName = fileName;
        }
    }
}
