/*
 * JPA entity holding one CRS code; GeoServerRestHttpClient reads it through getCode when setting a
 * coverage's request and response SRS lists.
 */
package norrania.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A coordinate reference system known to GeoServer, e.g. EPSG:4326.
 */
@Entity
public class Crs {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    /**
     * The unique constraint makes the database reject a second row with the same code.
     */
    @Column(unique = true)
    private String code;

    public Crs() {
    }

    public Crs(String code) {
        this.code = code;
    }

    public Long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
