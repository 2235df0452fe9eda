package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.QueryTimedOutException;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslResultSetImpl;

import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/** This is the class that actually does the searching
* for a DASL query. It just calls DirectoryEntries
* searching methods and returns the results
* as a ResultSet.
*/

public class DaslQuery
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/DaslQuery.java#46 $");
    }

    /**
     * Any negative deadline, this one included, makes dispatchDaslQuery skip the timeout
     * calculation, so the select runs with timeout -1.
     */
    public final static long NEVER_DIE= -2;


    /*
     * Executes a db query based on either a WebDav full text search request or
     * a scoped WebDav search request
     */
    public static DaslResultSetImpl executeQuery(VirtualServer p_server,String p_href, int p_depth,Vector p_whereBinds,Context p_context,
                                                 boolean p_readableOnly,String p_mode,List<PropertyID> p_selectProperties)
        throws StorageServerException,BridelinException
    {
        ////////////////////////////////////////////////////////////////
        //Code to set up a timeout
        ///////////////////////////////////////////////////////////////////

        int l_timeout = Parameters.getDaslQueryTimeLimit(false);//get the non-admin version by default

        // Administrators get their own configured time limit instead of the non-admin one read
        // above.
        boolean l_systemAdmin= p_context.isAdminSecurityManager();
        if( l_systemAdmin )
        {
            l_timeout = Parameters.getDaslQueryTimeLimit(true);//get the Admin version
        }

        // Widened to long before multiplying so large limits do not overflow int; at 3,000,000
        // seconds, 3,000,000*1000 would wrap in int arithmetic.
        long l_timeoutLong = l_timeout;


        // Absolute deadline in milliseconds; a 30 second limit gives now + 30000. Every doc store
        // searched below shares this one deadline.
        long l_timeToDie= System.currentTimeMillis()+(l_timeoutLong*1000);

        try
        {
            Vector l_dirents = new Vector();
            boolean l_queryStopped= false;
            if (WebdavResource.isURLConstructed(p_href))
            {
                l_queryStopped= dispatchDaslQueryConstructedURL(p_server,p_href,p_context,l_dirents);
            }
            else
            {
                //List of DocStores we should traverse and execute on
                boolean l_rootDirectoryQuery= false;
                // An empty href and "/" both mean the root, which searches every document store
                // instead of one.
                if (p_href.equals("") || p_href.equals("/"))
                {
                    l_rootDirectoryQuery= true;
                }

                String[] l_docStores;
                if (l_rootDirectoryQuery)
                {
                    l_docStores= DocumentStore.getAllDocumentStoreNames(p_context);
                }
                else
                {
                    FileSystemTopLevelDirectory l_rd=  TopLevelDirectory.find(p_server,FileSystemUtil.getTopLevelDirectory(p_href),p_context);
                    // An unknown top-level directory yields no doc stores, so nothing is searched
                    // and the result is empty.
                    if(l_rd==null)
                    {
                        l_docStores = new String[0];
                    }
                    else
                    {
                        l_docStores = new String[1];
                        l_docStores[0] = l_rd.getDocumentStoreName();
                    }
                }

                // Depth 0 searches on the root only return the root itself
                if (l_rootDirectoryQuery && p_depth == 0)
                {
                    // Root at depth 0 searches nothing; the root entry alone is added below.
                    l_queryStopped= false;
                }
                else
                {
                    //For each DocStore, do the query
                    for (int i= 0;i < l_docStores.length;i++)
                    {
                        // Every doc store appends into the same l_dirents.
                        l_queryStopped|= dispatchDaslQuery(l_docStores[i],p_href,p_server,"",p_depth,"","",null,new Vector(),p_whereBinds,(ContextImpl)p_context,QueryRange.NO_RANGE,p_readableOnly,l_dirents,l_timeToDie);
                    }
                }

                if (l_rootDirectoryQuery)
                {
                    RootDirectory l_root= RootDirectory.getRootDirectory(p_server,p_context);
                    if (l_root != null)
                    {
                        // Inserted at index 0 so the root comes before the search results already
                        // collected.
                        l_dirents.add(0,l_root);
                    }
                }
            }
            return new DaslResultSetImpl(l_dirents,p_href,p_mode,p_selectProperties,new Vector(0),p_context,l_queryStopped);
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("DaslQuery:125",l_ie,p_context);
        }
    }

    /**
     * Single doc store variant: the caller supplies the SQL fragments, binds, range and deadline,
     * and there is no root-directory handling.
     */
    public static DaslResultSetImpl executeQuery(String p_docStore, VirtualServer p_server,String p_href, int p_depth,Vector p_inlineViews,String p_from,String p_where,String p_orderBy,Vector p_inlineViewsBinds,Vector p_whereBinds,
                                                 Context p_context,boolean p_readableOnly,QueryRange p_range,String p_mode,Vector p_selectProperties,long p_timeToDie)
        throws StorageServerException,BridelinException
    {
        try
        {
            Vector l_dirents = new Vector();
            boolean l_queryStopped= false;
            if (WebdavResource.isURLConstructed(p_href))
            {
                l_queryStopped= dispatchDaslQueryConstructedURL(p_server,p_href,p_context,l_dirents);
            }
            else
            {
                l_queryStopped= dispatchDaslQuery(p_docStore,p_href,p_server,p_from,p_depth,p_where,p_orderBy,p_inlineViews,p_inlineViewsBinds,p_whereBinds,(ContextImpl)p_context,p_range,p_readableOnly,l_dirents,p_timeToDie);
            }
            return new DaslResultSetImpl(l_dirents,p_href,p_mode,p_selectProperties,new Vector(0),p_context,l_queryStopped);
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("DaslQuery:165",l_ie,p_context);
        }
    }


    /**
     * @return boolean of whether query was stopped or not
     */
    private static boolean dispatchDaslQueryConstructedURL(VirtualServer p_server,String p_href,Context p_context,Vector p_direntsReturnVector)
        throws StorageServerException,RevisionNotFoundException,BadRequestException,InvalidRequestException
    {
        WebdavResource l_resource = WebdavResource.getWebdavResource(p_server,p_href,false,p_context);
        // A constructed URL resolves to exactly one entry and never reports a stopped query.
        p_direntsReturnVector.addElement(l_resource.getEntry());
        return false;
    }


    /**
     * @return boolean of whether query was stopped or not
     */
    private static boolean dispatchDaslQuery(String p_docStore, String p_href,VirtualServer p_server,String p_from,int p_depth,String p_where,String p_orderBy,Vector p_inlineViews,Vector p_inlineViewsBinds,Vector p_whereBinds,ContextImpl p_context,QueryRange p_limit,boolean p_readableOnly,Vector p_direntsReturnVector,long p_timeToDie)
        throws StorageServerException,InternalException,RevisionNotFoundException,BadRequestException,InvalidRequestException
    {
        ////////////////////////////////////////////////////////////////
        //Code to set up a timeout
        ///////////////////////////////////////////////////////////////////
        long l_timeoutInSec= -1;

        // A negative deadline means no limit and leaves l_timeoutInSec at -1.
        if( p_timeToDie>=0)
        {
            int l_systemTimeout= -1;
            try
            {
                l_systemTimeout= Parameters.getDaslQueryTimeLimit(p_context.isAdminSecurityManager());
            }
            catch(BridelinException l_e)
            {
                throw new StorageServerException("",l_e,p_context);
            }
            // Whole seconds left before the deadline; 45,500 ms left gives 45. It is negative once
            // the deadline has passed.
            l_timeoutInSec= (p_timeToDie-System.currentTimeMillis())/1000;

            // The timeout is never set below the configured limit: with a limit of 30, 12 seconds
            // left gives 30 and 50 left gives 50. A limit of -1 gives -1.
            if( l_systemTimeout == -1 || l_timeoutInSec<l_systemTimeout)
            {
                l_timeoutInSec= l_systemTimeout;
            }

            // Avoids a value that would wrap in the int cast below; -1 is used instead.
            if( l_timeoutInSec> Integer.MAX_VALUE)
            {
                l_timeoutInSec= -1;
            }
        }

        // Applies only to selects run on this context until the finally block resets it to -1, so
        // later queries on the same context are not limited.
        p_context.setSelectTimeout((int)l_timeoutInSec);

        try
        {
            return DirectoryEntry.getDirectoryEntriesFromDepthAndFullPath(p_docStore,p_server,p_href,p_depth,p_from,p_where,p_orderBy,p_inlineViews,p_inlineViewsBinds,p_whereBinds,p_limit,0,p_readableOnly,p_context,p_direntsReturnVector);
        }
        catch(StorageServerException l_e )
        {
            // Only failures recognised as database timeouts become QueryTimedOutException; all
            // others are rethrown unchanged.
            if( isTimeoutException(l_e))
            {
                throw new QueryTimedOutException(p_context,l_e);
            }
            throw l_e;
        }
        finally
        {
            p_context.setSelectTimeout(-1);
        }
    }

    /**
     * Cascades through l_e's causes, and any subcauses of those causes looking for
     * any DB exceptions which might indicate running out of a query is timing out
     *
     * The c3p0 pooling seems to cause problems when loops are in causes, so there'
     * a little code to  make sure you can't ever get caught in a loop
     *
     * @param p_exception an exception to look for signs around
     * @return boolean
     */
    private static boolean isTimeoutException(Exception p_exception)
    {
        // Only BridelinException chains are inspected; any other exception returns false.
        if(p_exception instanceof BridelinException)
        {
            // Visited causes are recorded so a cause chain that loops back on itself ends the walk
            // instead of spinning forever.
            Set<Throwable> l_causes= new HashSet<Throwable>();

            Throwable l_cause= p_exception;

            do
            {
                if( java.sql.SQLException.class.isInstance(l_cause) )
                {
                    //DB2 or Oracle timeout
                    if( "HY008".equals(((java.sql.SQLException)l_cause).getSQLState())
                        || 1013==((java.sql.SQLException)l_cause).getErrorCode()
                        //postgres timeout
                        || "57014".equals(((java.sql.SQLException)l_cause).getSQLState()))
                    {
                        return true;
                    }
                }

                //not clear if c3p0 will always actually throw this. The one thing I'm fairly certain of is that
                //exceptions thrown will always be cast as c3P0Exceptions
                if( java.sql.SQLTimeoutException.class.isInstance(l_cause) )
                {
                    return true;
                }

                l_causes.add(l_cause);
                l_cause= l_cause.getCause();

            }while( !l_causes.contains(l_cause) && l_cause!=null);
            //if l_cause was not previously located in a set, then we try again. We're not in a loop, so
            //if( l_cause== null), we'll exit and return false in any case

            return false;
        }
        else
        {
            return false;
        }

    }

}
