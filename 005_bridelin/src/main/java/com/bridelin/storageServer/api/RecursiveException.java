package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.RecursiveExceptionEnumeration;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  This is the recursive exception object for recursive file operations
 *  (delete, copy, move, lock, unlock)
 *<P>
 *
 */

public abstract class RecursiveException extends ContextException
{

    /**
     * Kept here as well as in the superclass so that errors thrown while merging and the
     * enumeration carry the same context.
     */
    Context m_context;
    /**
     * Key is the virtual server name followed by the parent directory name, and the value is a
     * Vector of entry exceptions under that parent.
     */
    Hashtable m_errors             = new Hashtable();

    /**
     * Add a new exception to the current recursive exception, in the appropriate
     * directory category
     */
    public void addNewException(Exception p_FSEntryEx)
        throws BridelinException
    {

           //it's an exception on a file system entry
           if(p_FSEntryEx instanceof FileSystemEntryException) {

                //first, figure out the parent directory for this error, so we can add it to the
                //list of exceptions for that directory

                String l_entryName = ((FileSystemEntryException)p_FSEntryEx).getEntryName();
                // The virtual server name is prefixed, so the same path on two servers lands in
                // separate groups.
                StringBuffer l_parent         = new StringBuffer(((FileSystemEntryException)p_FSEntryEx).getVirtualServerName());

                l_parent.append(FileSystemUtil.getParentFullName(l_entryName));

                //now, lookup the parent from the hashtable
                Vector l_vec = (Vector)m_errors.get(l_parent.toString());

                // Records whether the Vector is new, so the table is only written once per parent.
                boolean l_found = true;

                //no entry found for this parent, so create one
                if(l_vec == null) {
                   l_found = false;
                   l_vec = new Vector();
                }

                //add the provided exception to the exception list for this parent
                l_vec.addElement(p_FSEntryEx);

                //no entry found for this parent, so create one, since this is the first time
                //we've encountered a error for this parent, so we didn't find it, so add it
                if(!l_found) m_errors.put(l_parent.toString(), l_vec);

           }

           //it's a recursive parent
           else if(p_FSEntryEx instanceof RecursiveException) {

               //get the enumeration of that parent, then make recursive calls to take
               //its children (moving up the recursion tree)
               Enumeration l_enum = ((RecursiveException)p_FSEntryEx).elements();

               // Flattens a nested recursive exception into this one, so the result never holds
               // RecursiveException values, only entry exceptions.
               while(l_enum.hasMoreElements()) {
                   try {
                       // The cast assumes the nested enumeration yields only
                       // FileSystemEntryException items; any other type fails here with
                       // ClassCastException.
                       addNewException((FileSystemEntryException)l_enum.nextElement());
                   }
                   catch(BridelinException l_xe) {
                       // StorageServerException passes through unchanged; any other
                       // BridelinException is wrapped with this context.
                       if(l_xe instanceof StorageServerException) throw (StorageServerException)l_xe;
                       throw new StorageServerException("RecursiveException:137", l_xe, m_context);
                   }
               }

           }

           //unexpected exception type
           else
              throw new StorageServerException("RecursiveException:10", m_context);
    }//addNewException()

    /**
     *  Get the elements of this recursive exception by key..this is used by the storageserver to get
     *  all of the exceptions contained in this recursive exception...not needed by users of this object
     *  @return Enumeration  an enumeration of the contained exceptions, grouped by parent directory
     *  @see RecursiveExceptionEnumeration
     */
    public Enumeration elements()
    {
         // A new enumeration is built over the live table on each call, so exceptions added after
         // this call may be seen by it.
         return new RecursiveExceptionEnumeration(m_errors, m_context);
    }


    //constructor (blank, for ContextException)
    protected RecursiveException(Context p_context)
    {
        // Only subclasses construct this; the error table starts empty and is filled through
        // addNewException.
        super(p_context);
        m_context = p_context;
    }
      static {
          ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/RecursiveException.java#20 $");
      }
}
