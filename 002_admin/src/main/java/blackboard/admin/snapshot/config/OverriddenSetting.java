package blackboard.admin.snapshot.config;

/**
 * Snapshot settings that a feed record can override for its own course; the name is the
 * attribute key on the course and the feed field name.
 */
public enum OverriddenSetting
{
  excludeDiscussionStarterPosts;
}
