package blackboard.platform.contentsystem.manager;

/**
 * Searches the Content System. Implemented by the Content System and reached through
 * {@link blackboard.platform.contentsystem.service.ContentSystemService#getSearchManager()}.
 */
public interface SearchManager
{
}
