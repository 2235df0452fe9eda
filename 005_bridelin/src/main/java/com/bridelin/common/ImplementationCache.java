package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.util.IntHashMap;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Type of cache used to lookup a name-integer pair, loaded from a db table.
 * Concrete subclasses supply the table specific queries.
 */

public abstract class ImplementationCache
{
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/ImplementationCache.java#9 $"); }

    /**
     * Two mirror views of the same table rows. A null map means the table has not been loaded yet.
     */
    private IntHashMap<String> m_implIntLookupCache;
    private HashMap<String, Integer> m_implStringLookupCache;

    /**
     * Clears the cache(s) so that they are reloaded with entries from the db table.
     */
    public void clear()
    {
        // Dropping both maps forces the next lookup to reload from the table.
        m_implStringLookupCache = null;
        m_implIntLookupCache = null;
    }

    
    /**
     * returns the id of the passed in implementation.  If the id is -1, the value
     * was not found in the table.
     *
     * @param p_implClassName the pathname of the implementation we wish to retrieve from the table.
     * @return the id associated of the pathname passed in from the table, and cache, or -1 if the
     * entry does not exist.
     */
    public int getID(String p_implClassName) throws InternalException
    {
        // -1 is the not-found sentinel, so table ids must never be -1.
        int l_return = -1;
        if ( m_implStringLookupCache == null )
        {
            loadImplCaches();
        }
        Integer l_implIDInteger = m_implStringLookupCache.get( p_implClassName );
        if( l_implIDInteger != null )
        {
            l_return = l_implIDInteger.intValue();
        }
        return l_return;
    }


    public String getClassName(int p_implID) throws InternalException
    {
        if ( m_implIntLookupCache == null )
        {
            loadImplCaches();
        }
        // Returns null for an id not present in the table.
        return m_implIntLookupCache.get(p_implID);
    }


    /**
     * returns the int lookup cache, creating it if it has not been done so already.
     */
    public IntHashMap<String> getIntCache() throws InternalException
    {
        if ( m_implIntLookupCache == null )
        {
            loadImplCaches();
        }
        return m_implIntLookupCache;
    }

    /**
     * adds an instance of the passed in implementaton into the table.  if the passed in string is not
     * contained in the table entry in the table it will be added.  otherwise, if it is alread contained
     * we do nothing.
     *
     * @param p_implName  the name of the instanceName to be added to the db.
     */
    public void addToDB(String p_implName) throws InternalException
    {
        // Duplicates are checked against the cached table, which is loaded first if needed. Null
        // or empty names are ignored.
        if (p_implName == null || p_implName.equals("") || getIntCache().containsValue(p_implName))
        {
            return;
        }

        // at this point, $p_implName is non-null, non-empty and no implementation in the database is already using it.  add it now.
        JDBCConnection l_dbcon = null;
        try
        {
            try
            {
                l_dbcon = JDBCConnectionPool.borrowBaseConnection();
                addToDb(p_implName, l_dbcon);

                // Commit, then return the connection and clear the reference so the finally block
                // does not roll back. The cache is cleared so the new row is seen on the next
                // lookup.
                l_dbcon.commit();
                JDBCConnectionPool.returnConnection(l_dbcon);
                l_dbcon = null;

                clear();
            }
            finally
            {
                if (l_dbcon != null)
                {
                    l_dbcon.rollback();
                    JDBCConnectionPool.returnConnection(l_dbcon);
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException( "ImplementationCache:74", l_sqe );
        }
    }


    /**
     * Remove the supplied implementation string from the implementation table
     *
     * @param p_implName the name of the class to remove from the db
     */
    public void removeFromDB(String p_implName) throws InternalException
    {
        if (p_implName == null || p_implName.equals("") || !getIntCache().containsValue(p_implName))
        {
            return;
        }

        // at this point, $p_implName is non-null, non-empty and present in the database.  remove it now.
        JDBCConnection l_dbcon = null;
        try
        {
            try
            {
                l_dbcon = JDBCConnectionPool.borrowBaseConnection();

                removeFromDb(p_implName, l_dbcon);

                // Same order as in addToDB: commit, then release the connection, then invalidate
                // the cache.
                l_dbcon.commit();
                JDBCConnectionPool.returnConnection(l_dbcon);
                l_dbcon = null;

                clear();
            }
            finally
            {
                if (l_dbcon != null)
                {
                    l_dbcon.rollback();
                    JDBCConnectionPool.returnConnection(l_dbcon);
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException( "ImplementationCache:102", l_sqe );
        }
    }


    /**
     * Called the first time someone tries to get the implementation table.  This will populate the
     * String to id lookup table, and the id to String lookup table.
     */
    protected void loadImplCaches() throws InternalException
    {
        // Both maps are rebuilt together if either one is missing, so they stay consistent.
        if ((m_implIntLookupCache == null) || (m_implStringLookupCache == null))
        {
            JDBCConnection l_dbcon = null;
            JDBCResultSetWrapper l_rset = null;

            try
            {
                try
                {
                    l_dbcon = JDBCConnectionPool.borrowBaseConnection();
                    l_rset = getDataSet(l_dbcon);
                    HashMap<String, Integer> l_stringLookup = new HashMap<String, Integer>(0);
                    IntHashMap<String> l_intLookup = new IntHashMap<String>(0);

                    while ( l_rset.next() )
                    {
                        // getDataSet must return the id in column 1 and the name in column 2. If a
                        // name repeats, the later row's id wins in the name lookup.
                        int l_implID = l_rset.getInt( 1 );
                        String l_implName = l_rset.getString( 2 );

                        l_intLookup.put( l_implID, l_implName );
                        l_stringLookup.put( l_implName, Integer.valueOf(l_implID));
                    }
                    m_implStringLookupCache = l_stringLookup;
                    m_implIntLookupCache = l_intLookup;
                    // Ends the read-only transaction before the connection goes back to the pool.
                    l_dbcon.rollback(); // begin a new TXN
                }
                finally
                {
                    if (l_rset != null)
                    {
                        l_rset.close();
                    }
                    if (l_dbcon != null)
                    {
                        JDBCConnectionPool.returnConnection(l_dbcon);
                    }
                }
            }
            catch (SQLException l_sqe)
            {
                throw new InternalException( "ImplementationCache:109", l_sqe );
            }
        }
    }


    /**
     * returns the result set for the specific implementation
     */
    protected abstract JDBCResultSetWrapper getDataSet(JDBCConnection p_dbcon)
        throws InternalException;


    /**
     * adds the impl to the specific table where it is stored
     */
    protected abstract void addToDb(String p_implName,JDBCConnection p_dbcon)
        throws InternalException;


    /**
     * removes the impl from the specific table where it is stored
     */
    protected abstract void removeFromDb(String p_implName,JDBCConnection p_dbcon)
        throws InternalException;
}
