package blackboard.platform.plugin;

import blackboard.data.ValidationWarning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Building Block package or its manifest is invalid; may carry the manifest warnings found.
 */
public class BadPackageDefException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final List<ValidationWarning> _warnings;

  public BadPackageDefException(String msg)
  {
    // The cast picks the List constructor. A bare null would match both the Throwable and the List
    // overloads.
    this(msg, (List<ValidationWarning>) null);
  }

  public BadPackageDefException(String msg, Throwable cause)
  {
    super(msg, cause);
    // A cause-only failure carries no manifest warnings, so the list is empty, never null.
    _warnings = Collections.emptyList();
  }

  public BadPackageDefException(String msg, List<ValidationWarning> warnings)
  {
    super(msg);
    // The list is copied, so later changes to the caller's list don't show here. Null gives an
    // empty list.
    _warnings = (warnings == null) ? Collections.<ValidationWarning>emptyList()
                                   : new ArrayList<ValidationWarning>(warnings);
  }

  /**
   * Never null. The empty case is immutable, so callers should only read the result.
   */
  public List<ValidationWarning> getWarnings()
  {
    return _warnings;
  }
}
