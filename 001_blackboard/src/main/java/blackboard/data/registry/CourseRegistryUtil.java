package blackboard.data.registry;

import blackboard.base.NestedRuntimeException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.CourseRegistryEntryDbLoader;
import blackboard.persist.registry.CourseRegistryEntryDbPersister;

/**
 * Static helpers that read and write one course's registry values as strings or booleans;
 * persistence errors surface as NestedRuntimeException.
 */
public class CourseRegistryUtil
{  
  /**
   * Return the boolean value for the given key if it is defined in the course registry for the course.
   * If the key has not been defined, the default value is returned.
   * @param courseId course to which the value applies
   * @param keyname key/name of the boolean value
   * @param defaultboolvalue value to return if the key is not found
   * @return the value of the key, or defaultboolvalue if the key is not found
   */
  public static boolean getBoolean(Id courseId, String keyname, boolean defaultboolvalue)
  {
    try
    {
      // Only "true" in any letter case reads as true. "yes", "1", or a null value in an existing
      // entry read as false, not as the default.
      CourseRegistryEntryDbLoader loaderCourseRegistryEntry = CourseRegistryEntryDbLoader.Default.getInstance();
      
      //Fetch the course registry entry
      CourseRegistryEntry entry = loaderCourseRegistryEntry.loadByKeyAndCourseId(keyname, courseId);
      
      // if it exists;  return the string value parsed as a boolean
      if (entry == null)
        return defaultboolvalue;
      else
        return Boolean.valueOf(entry.getValue()).booleanValue();
    }
    catch(KeyNotFoundException knfe) 
    {
      return defaultboolvalue;  // Key not found.
    }
    catch(Exception e)
    {
      // Any other failure becomes unchecked, so callers see no checked exception.
      throw new NestedRuntimeException(e);
    }
  }

  /**
   * This method is a utility method for setting a boolean value for a given key.  If key not found, it will create a new entry for it.  
   * If it cannot be created, it will throw a nested runtime exception.
   * @param courseId course to which the boolean value applies
   * @param keyname key/name of the boolean value
   * @param boolvalue value to set
   */
  public static void setBoolean(Id courseId, String keyname, boolean boolvalue)
  {
    try
    {
      // Stored as the text "true" or "false".
      updateRegistryKey(courseId, keyname, Boolean.valueOf(boolvalue).toString());
    } 
    catch(Exception e)
    {
      throw new NestedRuntimeException(e);
    }
  }
   
  
  public static String getString(Id courseId, String keyname, String defaultvalue)
  {
    // Strategy:
    // 1.  try and fetch the course registry entry
    //     1a.  if it exists;  return the string value
    //     1b.  if it does NOT exist, return the defaultvalue.
    try
    {
      
      // An existing entry whose value is null returns null, not defaultvalue.
      CourseRegistryEntryDbLoader loaderCourseRegistryEntry = CourseRegistryEntryDbLoader.Default.getInstance();
      
      // 1.  try and fetch the course registry entry
      CourseRegistryEntry entry = loaderCourseRegistryEntry.loadByKeyAndCourseId(keyname, courseId);
      
      // 1a.  if it exists;  return the string value
      if (entry == null)
        return defaultvalue;
      else
        return entry.getValue();
    }
    catch(KeyNotFoundException knfe) // 1b.  if it does NOT exist, return the defaultvalue.
    {
      return defaultvalue;  // Key not found.
    }
    catch(Exception e)
    {
      throw new NestedRuntimeException(e);
    }
  }

  /**
   * Sets a string value for a given key in the Course Registry.  Insert it if the key is not found
   * @param courseId course to set the key value for
   * @param keyname key/name of the key
   * @param strvalue value to set
   */
  public static void setString(Id courseId, String keyname, String strvalue)
  {
    try
    {
      // A null strvalue clears an existing entry's value but creates nothing when the key is
      // missing.
      updateRegistryKey(courseId, keyname, strvalue);
    } 
    catch(Exception e)
    {
      throw new NestedRuntimeException(e);
    }
  }

  /**
   * This method is a utility method for updating a given key with a value.  If the key is not there, it will be created.  If it cannot be
   * created, it will throw a nested runtime exception.
   * @param courseId course to which the value applies
   * @param keyname key/name of the value
   * @param targetvalue value to set
   */
  private static void updateRegistryKey(Id courseId, String keyname, String targetvalue)
  {

    // Declared outside the try so the KeyNotFoundException handler can reuse the persister.
    CourseRegistryEntryDbPersister persistCourseRegistryEntry = null;
    CourseRegistryEntry            entry = null;
    try
    {
      CourseRegistryEntryDbLoader loaderCourseRegistryEntry = CourseRegistryEntryDbLoader.Default.getInstance();
      
      persistCourseRegistryEntry = CourseRegistryEntryDbPersister.Default.getInstance();
      
      // A KeyNotFoundException thrown by the loader itself also lands in the insert branch.
      entry = loaderCourseRegistryEntry.loadByKeyAndCourseId(keyname, courseId);
      
      // A null result is turned into KeyNotFoundException so both "not found" paths share the
      // insert branch below.
      if (entry == null)
        throw new KeyNotFoundException("Course registry entry not found: courseId=" + courseId + ", keyname=" + keyname);

      // A null targetvalue is stored as null on an existing entry.
      entry.setValue(targetvalue);
      try
      {
        persistCourseRegistryEntry.persist(entry);
      }
      catch(Exception err)
      {
        // Failures while persisting an update are wrapped here and do not reach the insert branch.
        throw new NestedRuntimeException(err);
      }
    }
    catch(KeyNotFoundException e)
    {
      // if key does NOT exist;    create a new courseregistry entry with key and value.
      try
      {
        // Setting a missing key to null creates no row and silently does nothing.
        if (targetvalue != null)
        {
          CourseRegistryEntry newEntry = new CourseRegistryEntry(keyname, targetvalue);
          // Ties the new entry to this course.
          newEntry.setCourseId(courseId);
          // The persister was assigned before the lookup that could throw, so it is not null here.
          persistCourseRegistryEntry.persist(newEntry);
        }  
      }
      catch(Exception err)
      {
        throw new NestedRuntimeException(err);
      }  
    }
    catch(PersistenceException e)
    {
      // Reached when getting the loader or persister fails, or when the lookup fails with a
      // PersistenceException other than KeyNotFoundException.
      throw new NestedRuntimeException(e);
    }
    
  }


}
