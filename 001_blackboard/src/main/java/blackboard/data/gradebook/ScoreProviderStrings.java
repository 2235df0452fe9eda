package blackboard.data.gradebook;

/**
 * Handles of the score providers of built-in tools, as stored with a gradable item.
 */
public final class ScoreProviderStrings
{
  /**
   * Compared with the handles stored with gradable items. A changed value no longer matches items
   * saved with the old one.
   */
  public static final String BLOG = "resource/x-bb-blog";

  private ScoreProviderStrings()
  {
  }
}
