/*
 * Persists a dataset that owns a list of ancillary files, looks files up by file id, and keeps
 * each file's back reference to this dataset in step on add and remove.
 */
package norrania.model.dataset;

import norrania.model.file.AncillaryFile;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Entity
public class AncillaryDataset extends Dataset {
    /**
     * The file side owns the join column. All operations cascade, and orphan removal deletes a
     * file removed from this list at flush. The files are loaded eagerly through a separate
     * select.
     */
    @OneToMany(mappedBy = "dataset", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    private List<AncillaryFile> files;

    public AncillaryDataset() {
        files = new ArrayList<>();
    }

    public List<AncillaryFile> getFiles() {
        return files;
    }


    /**
     * Scans in list order and returns the first file whose id equals the argument, or null when
     * none matches.
     */
    public AncillaryFile getFile(String fileId) {
        for (AncillaryFile file : files) {
            if (file.getFileId().equals(fileId)) {
                return file;
            }
        }
        return null;
    }

    public void setFiles(List<AncillaryFile> files) {
        this.files = files;
    }

    /**
     * Rejects null and ignores a file already present by equals. It sets the back reference,
     * because the file's dataset field is what JPA writes.
     */
    public void addFile(AncillaryFile file) {
        if (file == null) throw new IllegalArgumentException("File cannot be null");
        if (files.contains(file)) return;
        files.add(file);
        file.setDataset(this);
    }

    /**
     * A null argument does nothing. The back reference is cleared even if the file was not in this
     * list.
     */
    public void removeFile(AncillaryFile file) {
        if (file == null) return;
        files.remove(file);
        file.setDataset(null);
    }
}
