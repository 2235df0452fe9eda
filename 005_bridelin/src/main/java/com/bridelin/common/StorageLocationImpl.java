/*
 * Resolves storage locations either by numeric ID or by name, returning the
 * DatabaseStorageLocationImpl singleton for the database case and delegating every other case to
 * the ExternalStorageLocationImpl lookups. getAllStorageLocations builds one combined array from
 * the external locations plus the database location.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

public abstract class StorageLocationImpl extends StorageLocation {

    ///////////////////////////////////////////////////////////////////////////
    //// Build info - registers the source revision of this class
    ///////////////////////////////////////////////////////////////////////////
    
    static 
    {
        // Runs once, when the class is loaded, to register this revision string with
        // ClassVersionCache.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.119/wfs/src/com/bridelin/common/StorageLocationImpl.java#1 $");
    }

    ///////////////////////////////////////////////////////////////////////////
    //// Storage location lookup
    ///////////////////////////////////////////////////////////////////////////

    // ID 0 is the database storage location; any other ID is external
    public static StorageLocation find( int p_ID )
    throws InternalException {
        if( p_ID == 0 ) {
            return DatabaseStorageLocationImpl.getInstance() ;
        }

        return ExternalStorageLocationImpl.findExternalStorageLocation( p_ID ) ;
    }

    public static StorageLocation find( String p_storageLocationName, Context p_context )
        throws BridelinException
    {
        // The match is exact and case-sensitive, so "database" goes to the external lookup; a null
        // name throws NullPointerException here because equals is called on the argument.
        if( p_storageLocationName.equals( "DATABASE" ) ) {
            return DatabaseStorageLocationImpl.getInstance() ;
        }

        return ExternalStorageLocationImpl.findExternalStorageLocation( p_storageLocationName, p_context ) ;
    }


    // All external locations, followed by the database location last
    public static StorageLocation[] getAllStorageLocations( Context p_context )
        throws BridelinException
    {

        ExternalStorageLocation[] l_externals = ExternalStorageLocation.getAllExternalStorageLocations( p_context ) ;

        // The array is one slot longer than the external list so the database entry always fits;
        // with no externals the result is a one-element array holding only the database location.
        StorageLocation[] l_return = new StorageLocation[l_externals.length + 1] ;

        for( int i = 0 ; i < l_externals.length ; i++ ) {
            l_return[i] = l_externals[i] ;
        }

        // Index l_externals.length is the final slot, e.g. three externals fill 0 to 2 and the
        // database location lands at 3.
        l_return[l_externals.length] = DatabaseStorageLocationImpl.getInstance() ;

        return l_return ;

    }

}
