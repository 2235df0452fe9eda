package blackboard.platform.extension.impl;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.source.ExtensionImplTemplate;
import blackboard.platform.extension.source.ExtensionSource;

/**
 * A registered extension as the registry holds it: with the source and declaration it came from.
 */
public interface ExtensionDefinition extends Extension
{
  /**
   * The source the extension was added from; removing that source removes and invalidates it.
   */
  ExtensionSource getSource();

  ExtensionImplTemplate getTemplate();

  /**
   * Marks the extension as removed; no further instances are handed out.
   */
  void invalidate();
}
