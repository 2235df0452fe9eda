package blackboard.servlet.util;

import blackboard.data.registry.SystemRegistryUtil;

/**
 * Whether the spell check of the text boxes is offered, as set in the system registry.
 */
public class SpellCheckUtil
{
  /** System registry key of the spell check setting. */
  public static final String SPELLCHECK_ENABLED_KEY = "spellcheck_enabled";

  private SpellCheckUtil()
  {
  }

  /**
   * @return true unless spell checking has been turned off for the system
   */
  public static boolean isSpellCheckEnabled()
  {
    // Defaults to true, so a registry without the key still offers spell check.
    return SystemRegistryUtil.getBoolean( SPELLCHECK_ENABLED_KEY, true );
  }
}
