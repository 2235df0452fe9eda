package blackboard.persist;

/**
 * A cache listener for data shared by all virtual installations.
 */
public interface GlobalCacheListener extends CacheListener
{
}
