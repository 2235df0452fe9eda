package blackboard.platform.extension.impl;

import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.source.ExtensionSource;
import blackboard.platform.extension.source.ExtensionTemplate;

/**
 * A registered extension point as the registry holds it: with the source and declaration it came from.
 */
public interface ExtensionPointDefinition extends ExtensionPoint
{
  /**
   * The source that declared this point.
   */
  ExtensionSource getSource();

  /**
   * The declaration this point was parsed from.
   */
  ExtensionTemplate getTemplate();
}
