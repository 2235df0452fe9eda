package blackboard.data.coursemap;

import blackboard.data.content.Content;

/**
 * A course map item that shows a content item.
 */
public interface ContainsContent
{
  public Content getContent();

  /**
   * Same signatures as the MapItem getters, so a MapItem subclass satisfies these without extra
   * code.
   */
  public String getTitle();

  public String getIconUrl();

  public boolean isAvailable();
}
