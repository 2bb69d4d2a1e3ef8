/*
 * Abstract JPA base holding what every dataset shares: identifiers, workspace, names, directory
 * and drive paths, a file name suffix, a CRS code, a long description and the data and file types.
 * With table-per-class inheritance each concrete subclass gets its own table repeating these
 * columns, and ids from the AUTO generator have to stay distinct across those tables for lookups
 * on Dataset to find one row. Equality and hash code use datasetId with workspace, not the
 * database id, so an unsaved dataset equals a saved one with the same pair.
 */
package norrania.model.dataset;

import norrania.model.DataType;
import norrania.model.FileType;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * Base of the periodic, vector and ancillary datasets; each kind has a table of its own.
 */
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public abstract class Dataset {

    /**
     * The database id; setId lets callers assign it, which affects neither equality nor hashing.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    protected Long id;

    /**
     * A string key separate from id that, together with workspace, decides equality.
     */
    protected String datasetId;
    protected String workspace;
    protected String name;
    protected String shortName;
    protected String directoryPath;
    protected String drivePath;
    protected String fileNameSuffix;
    protected String crs;

    /**
     * LONGTEXT is a MySQL column type, so this definition ties the schema to MySQL-compatible
     * databases.
     */
    @Column(columnDefinition = "LONGTEXT")
    protected String description;

    /**
     * Stored by constant name, so reordering the enum keeps existing rows readable while renaming
     * a constant does not.
     */
    @Enumerated(EnumType.STRING)
    protected DataType dataType;

    /**
     * Stored by constant name like dataType.
     */
    @Enumerated(EnumType.STRING)
    protected FileType fileType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    public String getWorkspace() {
        return workspace;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    public void setDirectoryPath(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    public String getDrivePath() {
        return drivePath;
    }

    public void setDrivePath(String drivePath) {
        this.drivePath = drivePath;
    }

    public String getFileNameSuffix() {
        return fileNameSuffix;
    }

    public void setFileNameSuffix(String fileNameSuffix) {
        this.fileNameSuffix = fileNameSuffix;
    }

    public String getCrs() {
        return crs;
    }

    public void setCrs(String crs) {
        this.crs = crs;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof Dataset accepts any subclass, so datasets of different kinds are equal when
        // datasetId and workspace match; a pair of nulls on both sides also compares equal.
        if (!(o instanceof Dataset)) return false;
        Dataset that = (Dataset) o;
        return Objects.equals(datasetId, that.datasetId) && Objects.equals(workspace, that.workspace);
    }

    @Override
    public int hashCode() {
        return Objects.hash(datasetId, workspace);
    }
}
