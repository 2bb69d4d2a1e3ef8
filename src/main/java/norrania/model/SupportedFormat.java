/*
 * JPA entity holding one format name; unlike Crs, the name has no unique constraint and no
 * name-based equality, so duplicate names can be stored and instances compare by identity.
 */
package norrania.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * An output format that GeoServer offers for the coverages.
 */
@Entity
public class SupportedFormat {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    private String name;

    public SupportedFormat() {
    }

    public SupportedFormat(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
