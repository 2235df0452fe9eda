package blackboard.platform.context.impl;

import blackboard.data.navigation.NavigationItem;
import blackboard.persist.Id;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The request parameters a navigation bridge carries so that the page it leads to gets the same
 * context: the course, group and content of the current context that are set.
 */
public class NavigationContextHandler
{
  /**
   * Empty when item is null or no context is set. The names match those that
   * ContextManagerServerImpl reads from requests. LinkedHashMap keeps the order course, group,
   * content.
   */
  public static Map<String, String> getParameterMap(NavigationItem item)
  {
    Map<String, String> params = new LinkedHashMap<String, String>();
    ContextManager cm = ContextManagerFactory.getInstance();
    if (item == null || !cm.isContextSet())
    {
      return params;
    }
    Context ctx = cm.getContext();
    put(params, "course_id", ctx.getCourseId());
    put(params, "group_id", ctx.getGroupId());
    put(params, "content_id", ctx.getContentId());
    return params;
  }

  private static void put(Map<String, String> params, String name, Id id)
  {
    // Ids that are not valid primary keys are left out, not sent as empty values.
    if (id != null && Id.isValidPkId(id))
    {
      params.put(name, id.toExternalString());
    }
  }
}
