/*
 * Resolves target_user tokens from the user_id request parameter of the current context. pk_string
 * returns that id passed through Id.stringToString, and username loads the user by that id and
 * returns the user name.
 */
package blackboard.util.resolver;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

/**
 * Resolves tokens in the target user, also known as the user_id
 * request parameter. Both the pk_string and the username are provided.
 *
 */
public class TargetUserResolver implements ResolverComponent {

  public TargetUserResolver() {
  }

  public String[] getKeys() {
    return new String[]{"target_user"};
  }

  public String resolve(String method, String[] attributes) {
    Context context = ContextManagerFactory.getInstance().getContext();
    String userId = context.getRequestParameter("user_id");
    String value = null;

    // An empty or missing user_id, or any other method, leaves value null, so Resolver keeps the
    // token unless it fills empties.
    if (StringUtil.notEmpty(userId)) {
      if("pk_string".equalsIgnoreCase(method)) {
        value = Id.stringToString(userId);
      }
      else if("username".equalsIgnoreCase(method)) {
        try {
          UserDbLoader loader = UserDbLoader.Default.getInstance();
          Id id = Id.generateId(User.DATA_TYPE, userId);
          value = loader.loadById(id).getUserName();
        }
        catch(Exception e) {
          // Lookup failures, such as an id that does not load, are logged and yield null instead
          // of aborting the whole resolve.
          LogServiceFactory.getInstance().logError("", e);
        }
      }
    }

    return value;
  }
}
