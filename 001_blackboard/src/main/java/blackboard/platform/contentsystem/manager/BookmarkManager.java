package blackboard.platform.contentsystem.manager;

/**
 * Manages users' bookmarks of Content System resources. Implemented by the Content System and
 * reached through {@link blackboard.platform.contentsystem.service.ContentSystemServiceEx#getBookmarkManager()}.
 */
public interface BookmarkManager
{
}
