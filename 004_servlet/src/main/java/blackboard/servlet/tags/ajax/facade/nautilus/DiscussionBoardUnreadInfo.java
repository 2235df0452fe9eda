package blackboard.servlet.tags.ajax.facade.nautilus;

/**
 * Unread counts of discussion board posts, as sent to the client in a {@link NautilusUnreadCountViewInfo}.
 */
public class DiscussionBoardUnreadInfo
{
}
