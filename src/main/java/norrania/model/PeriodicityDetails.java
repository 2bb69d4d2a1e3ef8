/*
 * JPA entity naming a kind of periodicity, unique by name. Equality and hash code use only the
 * name, so two instances with the same name, saved or not, count as one in a set, and two null
 * names are equal.
 */
package norrania.model;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A kind of periodicity, e.g. 1-month, shared by the periodicities of all datasets.
 */
@Entity
public class PeriodicityDetails {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    /**
     * The unique constraint makes the database reject a second periodicity kind with the same
     * name.
     */
    @Column(unique = true)
    private String name;

    public PeriodicityDetails() {
    }

    public PeriodicityDetails(String name) {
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

    @Override
    public boolean equals(Object o) {
        return (o instanceof PeriodicityDetails) && Objects.equals(name, ((PeriodicityDetails) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "PeriodicityDetails{name='" + name + "'}";
    }
}
