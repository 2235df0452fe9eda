package blackboard.servlet.tags.ajax.facade.nautilus;

/**
 * Unread counts of blog (or journal) entries, as sent to the client in a {@link NautilusUnreadCountViewInfo}.
 */
public class BlogUnreadInfo
{
}
