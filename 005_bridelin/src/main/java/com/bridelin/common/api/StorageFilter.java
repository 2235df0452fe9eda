package com.bridelin.common.api;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An abstract class used to represent a file storage filter used by a Reference.  Has two
 * abstract methods that should return a {@link java.io.FilterInputStream} or a {@link java.io.FilterOutputStream}.
 * <p>
 * For example:</p>
 * <p></blockquote>
 * <pre>  public FilterInputStream getFilterInputStream( InputStream is )
 *       throws PlugInException
 *   {
 *      return new SimpleFilterInputStream( is, this );
 *   }</pre>
 * </blockquote><p>
 * and</p>
 * <p></blockquote>
 * <pre>  public FilterOutputStream getFilterOutputStream( OutputStream os )
 *         throws PlugInException
 *     {
 *        return new SimpleFilterOutputStream( os, this );
 *     }</pre>
 * </blockquote><p></p><p>
 * <i>Class Version:</i> $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/StorageFilter.java#21 $
 */
public abstract class StorageFilter
{
    //DO NOT REMOVE. "Id" is updated by the VCS.
    static { com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/StorageFilter.java#21 $"); };

    
    
    /**
     * Method to return a new FilterInputStream
     *
     * @param p_in InputStream that the FilterInputStream with wrap
     * @throws PlugInException
     * @return The FilterInputStream that will be returned
     */
    public abstract FilterInputStream getFilterInputStream(InputStream p_in)
                                throws PlugInException;

    /**
     * Method to return a new FilterOutputStream
     *
     * @param p_out OutputStream that the FilterOutputStream with wrap
     * @throws PlugInException
     * @return The FilterOutputStream that will be returned
     */
    public abstract FilterOutputStream getFilterOutputStream(OutputStream p_out)
                                throws PlugInException;

    /**
       Compares StorageFilters for equality based on whether they
       are of the same class.
    */
    public boolean equals( Object p_storageFilter )
    {
        if ( p_storageFilter == null )
        {
            return false;
        }
        else
        {           
            // Any two instances of one subclass are equal regardless of state, and a subclass
            // never equals its parent class.
            return getClass().equals( p_storageFilter.getClass() );
        }
    }

    /**
     * Generate the hash code based on the hash code of the storage
     * filter's class.
     */
    public int hashCode()
    {
        // Matches equals: instances of the same class give the same hash.
        return getClass().hashCode();
    }
}
