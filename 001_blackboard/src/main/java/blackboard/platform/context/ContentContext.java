package blackboard.platform.context;

import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

/**
 * The content item part of a context; null when the context has no content item.
 */
@PublicAPI
public interface ContentContext
{
  public Content getContent();

  public Id getContentId();
}
