package blackboard.persist;

import blackboard.data.BbObject;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This is the base Id. The datatype and container cannot be set to NULL.
 * Because of deserialization issues, a NULL container instance variable has
 * to be allowed.
 */
@XmlJavaTypeAdapter(XmlIdAdapter.class)
@PublicAPI
public abstract class Id extends Object implements Comparable<Id>, Serializable
{
  private static final long serialVersionUID = 5755346478665175128L;
  //Identifies a place or object.
  private transient Container _container = null;
  //Identifies the datatype of an Id.
  private DataType _dataType = null;

  /**
   * Creates an Id with the given container and data type; neither may be null.
   */
  protected Id(Container container, DataType dataType)
  {
    // Both values are checked before either is assigned, so a failed call leaves no partial state.
    if(container != null && dataType != null)
    {
      _container = container;
      _dataType = dataType;
      return;
    }
    throw new NullPointerException("container and datatype are required values and cannot be null");
  }

  /**
   * Creates an Id with the given data type and no container; the data type may not be null.
   */
  protected Id(DataType dataType)
  {
    if(dataType == null)
    {
      throw new NullPointerException("datatype is a required value and cannot be null");
    }
    _container = null;
    _dataType = dataType;
  }

  /**
   * Does the id have a non-null value?
   */
  public abstract boolean isSet();
  /**
   * Does the id have a non-null value?
   */
  public boolean getIsSet() { return isSet(); }

  /**
   * Asserts that the Id is set.
   * @throws KeyNotFoundException if the id is not set.
   */
  public final void assertIsSet() throws KeyNotFoundException
  {
    if(!isSet())
    {
      throw new KeyNotFoundException("Id not set");
    }
  }

  /**
   * Test if the Id has data type equivalent to this.
   * @param targetDataType The data type to compare against
   * @throws KeyNotFoundException Thrown if the ID does not match this data 
   * type.
   */
  public final void assertMatchesDataType(DataType targetDataType) throws KeyNotFoundException
  {
    if(!matchesDataType(targetDataType))
    {
      String msg = "Id of type %s does not match expected type: %s";
      throw new KeyNotFoundException(String.format(msg, _dataType, targetDataType));
    }
  }

  /**
   * Compare this Ids container with the specified container.
   * @param targetContainer the container to compare against
   * @throws KeyNotFoundException Thrown if the ID doesn't have the 
   * container specified
   */
  public final void assertMatchesContainer(Container targetContainer)
    throws KeyNotFoundException
  {
    if(!matchesContainer(targetContainer))
    {
      String msg = "Id with container %s does not match expected container: %s";
      throw new KeyNotFoundException(String.format(msg,_container,targetContainer));
    }
  }

  /**
   * Compare the data type of this Id with the specified Id
   * @param id  The id to compare this Id to.
   * @return true if the id has the same data type as this Id.
   */
  public boolean hasSameDataType(Id id)
  {
    // Throws NullPointerException if id is null.
    return matchesDataType(id.getDataType());
  }

  public boolean hasSameContainer(Id id)
  {
    return matchesContainer(id.getContainer());
  }

  /**
   * Return true if the dataType specified matches the dataType of this Id.
   * @param targetDataType
   * @return  true if this Ids dataType equals the specified dataType
   */
  public boolean matchesDataType(DataType targetDataType)
  {
    if ( targetDataType != null )
    {
      // A null target never matches, even when this data type is somehow null.
      return targetDataType.equals(this._dataType);
    }
    else
    {
      return false;
    }
  }

  /**
   * Checks to see if the Id belongs to the specified container.
   * @param targetContainer Container to compare this Id against
   * @return If this Id has a container and it is the same as
   * the specified container, then true
   */
  public boolean matchesContainer(Container targetContainer)
  {
    // An Id without a container never matches, not even a null target.
    return (null != _container && _container.equals(targetContainer));
  }

  /**
   * Returns the container of this Id; may be null.
   */
  public Container getContainer()
  {
    return _container;
  }

  /**
   * Sets the container of this Id; it may not be null.
   */
  public void setContainer(Container container)
  {
    if(container == null)
    {
      throw new NullPointerException("container is a required value and cannot be null");
    }
    _container = container;
  }

  /**
   * Returns the data type of this Id.
   */
  public DataType getDataType()
  {
    return _dataType;
  }

  /**
   * Sets the data type of this Id; it may not be null.
   */
  public void setDataType(DataType dataType)
  {
    if(dataType == null)
    {
      throw new NullPointerException("dataType is a required value and cannot be null");
    }
    _dataType = dataType;
  }
  /**
   * Compares this Id with another object.
   *
   * @param other
   * @return true if the Ids are equal
   */
  public @Override abstract boolean equals(Object other);

  /**
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  public abstract int compareTo(Id other) throws ClassCastException;

  public @Override abstract int hashCode();

  /**
   * Converts Id to external String.
   */
  public abstract String toExternalString();

  /**
   * The transfer value of this Id.
   */
  public String getExternalString() {return toExternalString(); }

  public abstract @Override String toString();


  public static Id newId(DataType dt)
  {
    // Builds a SequenceId with no database lookup.
    return new SequenceId(dt);
  }

  /**
   * Return true if the Id is valid(not null, isSet, has a data type)
   * @param id
   * @return
   */
  public static boolean isValid(Id id)
  {
    // Also rejects the UNSET_ID sentinel, since it is expected to report not set.
    return (null != id && id.isSet() && null != id.getDataType());
  }
  /**
   * Return true if the Id is valid(not null, isSet, and a PkId)
   * @param id
   * @return
   */  
  public static boolean isValidPkId(Id id)
  {
    return (isValid(id) && id instanceof PkId);
  }

  public static Id generateId(DataType dataType, String key)
      throws PersistenceException
  {
    BbPersistenceManager bbPm =
      PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    return bbPm.generateId(dataType, key);
  }

  /**
   * Generate a list of ids from a list of external strings
   *
   * @param dataType the dataType that is passed on to each generated id.
   * @param keys the list of external strings to generate ids for
   * @return the list of new ids, or an empty list if the input keys was null or empty.
   */
  public static List<Id> generateIds(DataType dataType, List<String> keys)
      throws PersistenceException
  {
    // Returns an immutable empty list, so callers must not add to it.
    if(keys == null || keys.isEmpty())
    {
      return Collections.emptyList();
    }
    BbPersistenceManager bbPm =
        PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    List<Id> ids = new ArrayList<Id>();
    // Output order follows the input keys; one failing key aborts the whole list.
    for(String key : keys)
    {
      ids.add(bbPm.generateId(dataType, key));
    }
    return ids;
  }

  /**
   * Generate id for a particular datatype
   */
  @Deprecated
  public static Id generateId(DataType dataType, int pk1, int pk2) throws PersistenceException
  {
    BbPersistenceManager bbPm =
      PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    return bbPm.generateId(dataType, pk1, pk2);
  }

  @Deprecated
  public static Id generateId(DataType dataType, int pk1) throws PersistenceException
  {
    // Widened to long so both overloads share one path.
    return generateId(dataType, (long)pk1);
  }

  public static Id generateId(DataType dataType, long pk1) throws PersistenceException
  {
    BbPersistenceManager bbPm =
      PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    return bbPm.generateId(dataType, pk1);
  }

  public static Id toId(DataType dataType, String key)
      throws PersistenceRuntimeException
  {

    // okay, if key is empty we just need to return null, not throw/log an exception.
    if( StringUtil.isEmpty(key) )
      return null;

    try
    {
      return generateId(dataType, key);
    }
    catch(PersistenceException pe)
    {
      // Wrapped as unchecked so callers need not declare PersistenceException.
      throw new PersistenceRuntimeException(pe);
    }
  }

  @Deprecated
  public static Id toId(DataType dataType, int key)
      throws PersistenceRuntimeException
  {
    return toId(dataType, (long)key);
  }

  public static Id toId(DataType dataType, long key)
      throws PersistenceRuntimeException
  {
    try
    {
      return generateId(dataType, key);
    }
    catch(PersistenceException pe)
    {
      throw new PersistenceRuntimeException(pe);
    }
  }

  /**
   * This will return "" instead of null and swallows any exceptions unless
   * strict id values are in use.
   */
  public static String stringToString(String key)
  {
    try
    {
      // NULL_DATA_TYPE is used only to normalize the key's external form.
      Id id = Id.toId(DataType.NULL_DATA_TYPE, key);
      if ( null == id )
        return "";
      else
        return id.toExternalString();
    }
    catch(PersistenceRuntimeException pre)
    {
      // With strict id values on, a bad key propagates; otherwise it turns into "".
      if(PersistUtil.useStrictIdValues())
        throw pre;
      else
        return "";
    }
  }

  /**
   * Shared sentinel for an Id that holds no value.
   */
  public static final Id UNSET_ID = new UnsetId();

  /**
   * Loads the BbObject associated with this Id.
   * @throws PersistenceException If there is a problem getting the underlying
   * loader, processing the query or returning the result.
   * @return The BbObject associated with this Id
   */ 
  public final BbObject load()
      throws PersistenceException
  {
    // Throws ClassCastException if the loaded object is not a BbObject.
    return (BbObject)loadObject();
  }

  /**
   * Loads the object associated with this Id.
   * @throws PersistenceException If there is a problem getting the underlying
   * loader, processing the query or returning the result.
   * @return The object associated with this Id.
   */
  public Object loadObject()
      throws PersistenceException
  {
    // Subclasses that can be loaded must override this.
    throw new PersistenceException("The current id type cannot be directly loaded.");
  }
  
  /**
   * Set the container if it is null. Called after deserialization.
   */
  public abstract void setContainer();

  private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
    // always perform the default de-serialization first
    in.defaultReadObject();
    // Must run after defaultReadObject, because the container is transient and is rebuilt from the
    // restored fields.
    setContainer();
  }

}
