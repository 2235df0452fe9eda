package blackboard.persist.cache.ehcache.distribution.jms;

import net.sf.ehcache.distribution.jms.JMSCacheReplicatorFactory;

/**
 * Creates the listeners that replicate cache changes to the other application servers over JMS;
 * the replication itself is the cache library's.
 */
public class BbJMSCacheReplicatorFactory extends JMSCacheReplicatorFactory
{
}
