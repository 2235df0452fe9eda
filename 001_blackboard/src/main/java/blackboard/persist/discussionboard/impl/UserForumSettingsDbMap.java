package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.UserForumSettings;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;

/**
 * Maps UserForumSettings fields (a user's role in a forum) to columns of user_forum_settings. The
 * role is stored by its field name.
 */
public class UserForumSettingsDbMap
{
  /**
   * A row ties one user to one forum. The role column holds the role's field name.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(UserForumSettings.class, "user_forum_settings");

  static
  {
    MAP.addMapping(new IdMapping("id", UserForumSettings.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new IdMapping("ForumId", Forum.DATA_TYPE, "forummain_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("UserId", User.DATA_TYPE, "users_pk1", Use.INPUT, Use.INPUT, false));
    BbEnumMapping role = new BbEnumMapping("Role", "forum_role", Use.INPUT, Use.INPUT, false);
    for (UserForumSettings.ForumRole r : UserForumSettings.ForumRole.getValues())
    {
      // Every ForumRole value is bound under its field name, so a new role needs no change here.
      role.bind(r, r.toFieldName());
    }
    role.setDefault(UserForumSettings.ForumRole.DEFAULT);
    MAP.addMapping(role);
  }
}
