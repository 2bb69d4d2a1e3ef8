/*
 * Abstract JPA entity with the columns shared by the concrete file kinds. With TABLE_PER_CLASS
 * inheritance there is no base table, so each concrete subclass table repeats these columns. The
 * class only holds state through plain accessors and checks no value.
 */
package norrania.model.file;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * Base of the periodic, vector and ancillary files; each kind has a table of its own.
 */
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public abstract class File {

    /**
     * Null on a new instance until it is persisted; AUTO leaves the choice of generation scheme to
     * the persistence provider.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    protected Long id;

    // GeoServer store name
    protected String name;
    protected String fileName;
    protected String fileId;
    protected String shortName;
    protected String style;
    /**
     * Primitive, so it is 0 when never set rather than null.
     */
    protected long lastModified;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
