package net.tornetro.clientServerInterface;

/**
 * A file of the content service: a publisher's file id and the file's key. Equal references name the same file.
 */
public class FileReference {
    public final Integer fileId;
    public final String fileKey;

    public FileReference(Integer fileId, String fileKey) {
        this.fileId = fileId;
        this.fileKey = fileKey;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FileReference
                && String.valueOf(fileId).equals(String.valueOf(((FileReference) other).fileId))
                && String.valueOf(fileKey).equals(String.valueOf(((FileReference) other).fileKey));
    }

    @Override
    public int hashCode() {
        return (fileId + "/" + fileKey).hashCode();
    }

    @Override
    public String toString() {
        return fileId + "/" + fileKey;
    }
}
