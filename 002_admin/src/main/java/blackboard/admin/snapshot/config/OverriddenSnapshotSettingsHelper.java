package blackboard.admin.snapshot.config;

import blackboard.admin.persist.course.CloneConfig;
import blackboard.data.BbAttribute;
import blackboard.data.BbAttributes;

import java.util.HashSet;
import java.util.Set;

/**
 * Applies the overridden settings carried on a course's attributes to a shared CloneConfig for
 * one clone, and restores the original configuration afterwards.
 */
public class OverriddenSnapshotSettingsHelper
{
  private static final String EXCLUDE_STARTER_POSTS = "excludeStarterPosts";

  private final CloneConfig _config;
  private Set<String> _originalDiscussionObjects;

  public OverriddenSnapshotSettingsHelper(CloneConfig config)
  {
    _config = config;
  }

  public static void saveOverriddenBooleanSetting(BbAttributes attribs, OverriddenSetting setting, Boolean value)
  {
    attribs.setBoolean(setting.name(), value);
  }

  public boolean hasOverriddenConfiguration(BbAttributes attribs)
  {
    for (OverriddenSetting setting : OverriddenSetting.values())
    {
      BbAttribute attr = attribs.getBbAttribute(setting.name());
      if (attr != null && attr.getValue() != null)
      {
        return true;
      }
    }
    return false;
  }

  public void updateCloneConfigWithOverriddenSettings(BbAttributes attribs)
  {
    Set<String> current = _config.getIncludedObjects(CloneConfig.Area.DISCUSSION_BOARD);
    _originalDiscussionObjects = current == null ? null : new HashSet<String>(current);
    BbAttribute attr = attribs.getBbAttribute(OverriddenSetting.excludeDiscussionStarterPosts.name());
    if (attr != null && attr.getValue() != null)
    {
      if (Boolean.TRUE.equals(attr.getValue()))
      {
        _config.includeObject(CloneConfig.Area.DISCUSSION_BOARD, EXCLUDE_STARTER_POSTS);
      }
      else if (current != null)
      {
        current.remove(EXCLUDE_STARTER_POSTS);
      }
    }
  }

  public void restoreOriginalSnapshotSettings()
  {
    Set<String> current = _config.getIncludedObjects(CloneConfig.Area.DISCUSSION_BOARD);
    if (current != null)
    {
      current.clear();
      if (_originalDiscussionObjects != null)
      {
        current.addAll(_originalDiscussionObjects);
      }
    }
    else if (_originalDiscussionObjects != null)
    {
      for (String id : _originalDiscussionObjects)
      {
        _config.includeObject(CloneConfig.Area.DISCUSSION_BOARD, id);
      }
    }
  }
}
