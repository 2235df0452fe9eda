/*
 * Keeps one lazily created IndexComponentFactoryHolder whose factory starts as
 * DefaultIndexComponentFactory; getFactory returns whichever factory setFactory last stored, and
 * setFactory is package-private, so only code in this package can replace it.
 */
package com.bridelin.storageServer.search.content;

import com.bridelin.common.api.ClassVersionCache;

public class IndexComponentFactoryHolder
{

    private IndexComponentFactory m_factory;

    /**
     * Synchronized so that concurrent first calls create and seed only one holder.
     */
    public static synchronized IndexComponentFactoryHolder getInstance()
    {
        if( m_instance == null )
        {
            m_instance = new IndexComponentFactoryHolder();
            // stuff it with the default implementation
            m_instance.setFactory( new DefaultIndexComponentFactory() );
        }
        return m_instance;
    }

    public IndexComponentFactory getFactory()
    {
        return m_factory;
    }

    void setFactory( IndexComponentFactory p_factory )
    {
        m_factory = p_factory;
    }

    private static IndexComponentFactoryHolder m_instance = null;

    static
    {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/IndexComponentFactoryHolder.java#2 $" );
    }

}
