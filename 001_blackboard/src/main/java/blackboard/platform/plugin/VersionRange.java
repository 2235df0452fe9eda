package blackboard.platform.plugin;

/**
 * This class represents a version range. It is inclusive of its bounds. If a null is passed in as a bounds then that
 * bounds is not checked.
 */
public class VersionRange {
  private Version _lowerBound;
  private Version _upperBound;

  protected static final String LOWER_LESS_THAN_UPPER_MSG = "LowerBound %s must be less than or equal to UpperBound %s.";

  /**
   * A version range.
   *
   * @param lowerBound Lower Bound can be null.
   * @param upperBound Upper Bound can be null.
   * @throws IllegalArgumentException When the lower bound is greater than the upper bound, excluding if a bound is
   *                                  null.
   */
  public VersionRange(Version lowerBound, Version upperBound) {
    // The bounds order is checked only here. The setters can later make lower greater than upper,
    // and then no version is in range.
    if (lowerBound != null && upperBound != null &&
        lowerBound.compare(upperBound) == Version.GREATER_THAN) {
      throw new IllegalArgumentException(String.format(LOWER_LESS_THAN_UPPER_MSG, lowerBound, upperBound));
    }

    _lowerBound = lowerBound;
    _upperBound = upperBound;
  }

  /**
   * Checks whether a version is in the version range.
   *
   * @param versionToCheck The version to check.
   * @return true if the version is in the range, false otherwise
   */
  public boolean isInRange(Version versionToCheck) {
    // Both bounds are inclusive, so a version equal to a bound is in range. versionToCheck must be
    // non-null when any bound is set.
    if (_lowerBound != null && versionToCheck.compare(_lowerBound) == Version.LESS_THAN) {
      return false;
    }

    if (_upperBound != null && versionToCheck.compare(_upperBound) == Version.GREATER_THAN) {
      return false;
    }

    return true;
  }

  /**
   * Gets the lower bound of the version range.
   *
   * @return The lower bound of the version range.
   */
  public Version getLowerBound() {
    return _lowerBound;
  }

  /**
   * Sets the lower bound of the version.
   *
   * @param lowerBound Lower Bound to set
   */
  public void setLowerBound(Version lowerBound) {
    _lowerBound = lowerBound;
  }

  /**
   * Gets the upper bound of the version range.
   *
   * @return The upper bound of the version range.
   */
  public Version getUpperBound() {
    return _upperBound;
  }

  /**
   * Sets the upper bound of the version range.
   *
   * @param upperBound Upper Bound to set
   */
  public void setUpperBound(Version upperBound) {
    _upperBound = upperBound;
  }
}
