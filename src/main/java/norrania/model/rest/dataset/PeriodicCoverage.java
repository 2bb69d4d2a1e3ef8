/*
 * Holds one coverage name; the empty constructor leaves it null for setter binding.
 */
package norrania.model.rest.dataset;

public class PeriodicCoverage {

    private String name;

    public PeriodicCoverage() {
    }

    public PeriodicCoverage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
