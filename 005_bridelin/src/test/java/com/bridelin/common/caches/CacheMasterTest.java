package com.bridelin.common.caches;

import static org.junit.Assert.assertEquals;

import com.bridelin.security.ContextImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

import sun.reflect.ReflectionFactory;

/**
 * The keys a context queues for removal from a remotely updated cache travel to the other servers
 * as the properties of an "update-entries" request, and are read back from them there.
 */
public class CacheMasterTest
{
    @Test
    public void everyQueuedKeyOfACacheIsSentAndReadBack() throws Exception
    {
        // a context without its database work: only its update flag set
        ContextImpl l_context = (ContextImpl) ReflectionFactory.getReflectionFactory()
            .newConstructorForSerialization(ContextImpl.class, Object.class.getDeclaredConstructor()).newInstance();
        Field l_flags = ContextImpl.class.getDeclaredField("m_cacheUpdateFlagSet");
        l_flags.setAccessible(true);
        l_flags.set(l_context, new CacheUpdateFlagSet());
        for (String l_fileID : new String[] { "7", "8", "9" })
            CacheMaster.setUpdateSubscriptionIDEntry(l_fileID, l_context);

        Properties l_sent = CacheMaster.getUpdateProperties(l_context);
        Method l_read = CacheMaster.class.getDeclaredMethod("getFromUpdateProperties", Properties.class);
        l_read.setAccessible(true);
        CacheUpdateFlagSet l_received = (CacheUpdateFlagSet) l_read.invoke(null, l_sent);
        assertEquals(l_sent.toString(), Arrays.asList("7", "8", "9"),
            Arrays.asList(l_received.getCacheUpdateFlag(ReloadableCache.SUBSCRIPTIONS).getKeysToUpdate()));
    }
}
