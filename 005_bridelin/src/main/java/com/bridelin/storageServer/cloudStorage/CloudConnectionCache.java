package com.bridelin.storageServer.cloudStorage;

import com.bridelin.common.AwsCloudStorageConfigImpl;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;

import java.util.HashSet;
import java.util.Set;

/**
 * Caches AWS cloud storage connections, one per connection configuration.
 */
public class CloudConnectionCache {

    /**
     * Lazy creation of cloud connection cache
     */
    public static synchronized CloudConnectionCache getInstance() {
        // Creation is guarded by the synchronized method, so only one instance is ever made.
        if (m_instance == null) {
            m_instance = new CloudConnectionCache();
        }
        return m_instance;
    }

    /**
     * Gets from cache or creates new connection in cache.
     *
     * Once the flush timeout has passed since the last cleanup, all cached
     * connections are released and the cache is emptied.
     *
     */
    synchronized AwsConnection getOrCreateAwsConnection(AwsCloudStorageConfigImpl p_connectionParameters) throws InternalException {
        // flush all cached connections after the flush timeout
        if (m_awsConnLastCleanupTime + m_awsConnCleanupIntervalMs < System.currentTimeMillis()) {
            // Every cached connection is released and dropped together on a fixed interval,
            // whether in use or idle.
            if (m_awsConnectionSet.size() > 0) {
                if (XSSLog.m_bAdminTrace)
                    XSSLog.log(35, "CloudConnectionCache:77", "Flushing AWS connection cache containing " + m_awsConnectionSet.size() + " items.");
                for (AwsConnection l_connection : m_awsConnectionSet) {
                    l_connection.release();
                }
                m_awsConnectionSet = new HashSet<>();
            }
            // The timer restarts even when the set was empty, so flushes are spaced a full
            // interval apart.
            m_awsConnLastCleanupTime = System.currentTimeMillis();
        }

        // reuse existing connection when there's any existing with same params
        for (AwsConnection l_connection : m_awsConnectionSet) {
            // Matching uses isSameConfig rather than equals, so configurations that compare the
            // same share one connection.
            if (l_connection.getConnectionParameters().isSameConfig(p_connectionParameters)) {
                return l_connection;
            }
        }

        // create new
        AwsConnection l_connection = new AwsConnection(p_connectionParameters);
        m_awsConnectionSet.add(l_connection);
        // Only newly created connections are marked as started; a cache hit is returned as is.
        l_connection.startUsing();
        return l_connection;
    }

    //PRIVATE CONSTRUCTOR
    private CloudConnectionCache() {
    }

    private static CloudConnectionCache m_instance;

    private Set<AwsConnection> m_awsConnectionSet = new HashSet<>();
    private long m_awsConnLastCleanupTime = System.currentTimeMillis();
    /**
     * Default flush interval is 30 * 60 * 1000 = 1,800,000 ms.
     */
    private long m_awsConnCleanupIntervalMs = RuntimeProperties.getInstance().getLongValue("CloudConnectionCache.FlushTimeout", 30 * 60 * 1000); // 30min

    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/cloudStorage/CloudConnectionCache.java#1 $"); }

}
