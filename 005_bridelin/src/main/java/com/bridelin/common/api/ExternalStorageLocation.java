/*
 * Gives callers a storage location that holds one Windows path and one Unix path, without their
 * touching the implementing class. The static create and lookup methods hand their arguments
 * unchanged to ExternalStorageLocationImpl, and subclasses supply the getters and the setters,
 * which take a Context and may throw BridelinException.
 */
package com.bridelin.common.api;

import com.bridelin.common.ExternalStorageLocationImpl;
import com.bridelin.security.api.Context;

public abstract class ExternalStorageLocation extends StorageLocation
  {
   /**
    * Registers this class's header string with ClassVersionCache once, when the class is first
    * loaded.
    */
   static
     {  com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/common/api/ExternalStorageLocation.java,v 51.0 2005/11/03 01:54:57 devuser3 Exp $");
      }

   public static ExternalStorageLocation create(String p_windowsStorageLocation, String p_unixStorageLocation, Context p_context)
     throws BridelinException
       {
        return ExternalStorageLocationImpl.create(p_windowsStorageLocation, p_unixStorageLocation, p_context);
       }

   public static ExternalStorageLocation[] getAllExternalStorageLocations(Context p_context)
     throws BridelinException
       {
        return ExternalStorageLocationImpl.getAllExternalStorageLocations(p_context);
       }

   public abstract String getWindowsStorageLocation();
   public abstract void setWindowsStorageLocation(String p_windowsStorageLocation, Context p_context)
     throws BridelinException;

   public abstract String getUnixStorageLocation();
   public abstract void setUnixStorageLocation(String p_unixStorageLocation, Context p_context)
     throws BridelinException;

   public abstract String getCurrentStorageLocation();

   /**
    * Protected, so only subclasses can construct directly; other callers obtain instances through
    * create or getAllExternalStorageLocations.
    */
   protected ExternalStorageLocation()
     {
     }
  }
