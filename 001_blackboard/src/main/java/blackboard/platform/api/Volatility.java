package blackboard.platform.api;

/**
 * Used to represent the "stability" of an API.  Stable APIs should no longer undergo major changes.  As such,
 * clients can expect few surprises when upgrading.  APIs that are Evolving should be mostly stable, but are
 * still being developed.  A client's contract with a Stable API is less likely to be impacted.  Unstable APIs
 * are changing frequently and are unreliable.  Each release could introduce bugs or remove functionality.  Note
 * that because of this, only code with Undocumented or Private visibility should be Unstable.
 */
public enum Volatility
{
  /** Indicates that the API is not going to change drastically or be removed over time. */
  Stable,
  /** Indicates that the API is not stable or consistently supported, but new functions will be introduced over time. */
  Evolving,
  /** Indicates that the API is changing frequently and should not be generally depended on. */
  Unstable
}
