package blackboard.platform.plugin;

import blackboard.data.ValidationWarning;

import java.util.List;

/**
 * A Building Block restricted to certain clients may not be installed on this one.
 */
public class BadPackageClientIdException extends BadPackageDefException
{
  private static final long serialVersionUID = 1L;

  public BadPackageClientIdException(List<ValidationWarning> warnings)
  {
    // The message is fixed; the warnings say which manifest checks failed.
    super("Package not approved for this client", warnings);
  }
}
