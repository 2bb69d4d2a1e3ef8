package norrania.model.file;

import norrania.model.Statistic;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.zalvivio.datamanager.dataset.file.PeriodValidator;
import org.zalvivio.datamanager.dataset.file.exception.MalformedPeriodException;
import org.zalvivio.datamanager.util.MetadataUtils;

/**
 * Class representing a periodic file (i.e. one associated with a {@link Statistic}).
 *
 */
@Entity
@Table(uniqueConstraints = {@UniqueConstraint(columnNames = {"name", "statistic_id"})})
public class PeriodicFile extends File implements Comparable<File> {

  /**
   * The statistic that the file is an instance of.
   */
  @ManyToOne
  @JoinColumn(name = "statistic_id", insertable = false, updatable = false)
  private Statistic statistic;

  /**
   * Flag specifying whether the file was removed.
   */
  private Boolean removed;

  /**
   * @return the statistic
   */
  public Statistic getStatistic() {
    return statistic;
  }

  /**
   * @param statistic the statistic to set
   */
  public void setStatistic(Statistic statistic) {
    this.statistic = statistic;
    if (statistic != null) {
      statistic.addFile(this);
    }
  }

  /**
   * @return the removed
   */
  public Boolean getRemoved() {
    return removed;
  }

  /**
   * @param removed the removed to set
   */
  public void setRemoved(Boolean removed) {
    this.removed = removed;
  }

  @Override
  public String getStyle() {
    return statistic.getStyle();
  }

  @Override
  public void setStyle(String style) {
    // Inherit from statistic, not allowed to be set
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PeriodicFile)) return false;
    PeriodicFile that = (PeriodicFile) o;
    return name.equals(that.name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public int compareTo(File o) {
    if (fileId != null && fileId.equals(o.getFileId())) { // Same object
      return 0;
    }

    int retVal = 0;
    if (getStatistic() == null) {
      return retVal;
    }

    boolean temporallyBoundedMeanCoverage =
            getStatistic().getStatisticDetails().getName().startsWith("mean_") ||
            getStatistic().getStatisticDetails().getName().startsWith("median_");
    boolean meanCoverage = temporallyBoundedMeanCoverage ||
            getStatistic().getStatisticDetails().getName().equals("stm");

    Integer year;
    Integer oYear;
    if (temporallyBoundedMeanCoverage) {
      Integer[] years = MetadataUtils.meanStartYearAndEndYearFromFileName(getFileName());
      year = years[1];

      Integer[] oYears = MetadataUtils.meanStartYearAndEndYearFromFileName(o.getFileName());
      oYear = oYears[1];
    } else {
      year = MetadataUtils.yearFromFileName(getFileName());
      oYear = MetadataUtils.yearFromFileName(o.getFileName());
    }

    String periodicity = getStatistic().getPeriodicity().getPeriodicityDetails().getName();
    Integer period = MetadataUtils.periodNumberFromFileName(getFileName(), periodicity);
    Integer oPeriod = MetadataUtils.periodNumberFromFileName(o.getFileName(), periodicity);

    if (!meanCoverage && year < oYear) {
      retVal = -1;
    } else if (!meanCoverage && year > oYear) {
      retVal = 1;
    } else {
      if (periodicity.equals("1-year")) {
        retVal = Integer.compare(year, oYear);
      } else {
        retVal = Integer.compare(period, oPeriod);
      }
    }

    return retVal;
  }

  /**
   * Method for comparing this PeriodicFile with a provided period.
   *
   * @param period The period (formatted as a string, see {@link PeriodValidator} to compare this PeriodFile to.
   *
   * @return The difference between this PeriodicFile and the provided period (-ve means this one is earlier, +ve means
   * this one is later).
   *
   * @throws MalformedPeriodException Thrown if the provided period is invalid for the corresponding Statistic.
   */
  public int compareTo(String period) throws MalformedPeriodException {
    int retVal = 0;

    if (getStatistic() == null) {
      return retVal;
    }

    String periodicity = getStatistic().getPeriodicity().getPeriodicityDetails().getName();
    if (!PeriodValidator.isValid(periodicity, period)) {
      throw new MalformedPeriodException("Invalid period '" + period + "'");
    }

    if (getStatistic().getStatisticDetails().getName().startsWith("mean_") ||
        getStatistic().getStatisticDetails().getName().startsWith("median_") ||
        getStatistic().getStatisticDetails().getName().equals("stm")) {
      // periods don't make any sense for coverage of mean coverages, so return 0
      return retVal;
    }

    boolean temporallyBoundedMeanCoverage =
            getStatistic().getStatisticDetails().getName().startsWith("mean_") ||
            getStatistic().getStatisticDetails().getName().startsWith("median_");

    String[] periodBits = period.split("\\-");
    Integer temporal1 = Integer.parseInt(periodBits[0]);
    Integer yr = Integer.parseInt(periodBits[1]);

    Integer year;
    if (temporallyBoundedMeanCoverage) {
      Integer[] years = MetadataUtils.meanStartYearAndEndYearFromFileName(getFileName());
      year = years[1];
    } else {
      year = MetadataUtils.yearFromFileName(getFileName());
    }

    Integer thisTemporal1 = MetadataUtils.periodNumberFromFileName(getFileName(), periodicity);

    if (year < yr) {
      retVal = -1;
    } else if (year > yr) {
      retVal = 1;
    } else {
      if (periodicity.equals("1-year")) {
        retVal = 0;
      } else {
        retVal = Integer.compare(thisTemporal1, temporal1);
      }
    }

    return retVal;
  }

  public String getFilePath() {
    return statistic.getDirectoryPath() + "/" + getFileName();
  }
}
