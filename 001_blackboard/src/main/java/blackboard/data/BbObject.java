package blackboard.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Calendar;

/**
 * Base class of the blackboard.data objects. Every field, including the Id and the created and
 * modified dates, is kept in the BbAttributes collection, so the persisters can tell which fields
 * changed. Subclasses declare a public static DataType constant called DATA_TYPE.
 */
@PublicAPI
public abstract class BbObject implements IBbObject, Validatable, Serializable
{
  private static final long serialVersionUID = 1L;

  private static final String DATA_TYPE_FIELD_STR = "DATA_TYPE";

  protected BbAttributes _bbAttributes = new BbAttributes();

  public BbObject()
  {
    // This calls getDataType in the base constructor, before subclass fields are set. That works
    // only because it reads the static DATA_TYPE, and a subclass without it fails as soon as it is
    // constructed.
    _bbAttributes.setId( BbObjectDef.ID, Id.newId( getDataType() ) );
    _bbAttributes.setCalendar( BbObjectDef.CREATED_DATE, null );
    _bbAttributes.setCalendar( BbObjectDef.MODIFIED_DATE, null );
  }

  public BbAttributes getBbAttributes()
  {
    return _bbAttributes;
  }

  public Id getId()
  {
    return _bbAttributes.getSafeId( BbObjectDef.ID );
  }

  public void setId( Id id )
  {
    _bbAttributes.setId( BbObjectDef.ID, id );
  }

  public Calendar getCreatedDate()
  {
    return _bbAttributes.getCalendar( BbObjectDef.CREATED_DATE );
  }

  public void setCreatedDate( Calendar createdDate )
  {
    _bbAttributes.setCalendar( BbObjectDef.CREATED_DATE, createdDate );
  }

  public Calendar getModifiedDate()
  {
    return _bbAttributes.getCalendar( BbObjectDef.MODIFIED_DATE );
  }

  public void setModifiedDate( Calendar modifiedDate )
  {
    _bbAttributes.setCalendar( BbObjectDef.MODIFIED_DATE, modifiedDate );
  }

  /**
   * Returns the value of the subclass's public DATA_TYPE constant, found by reflection.
   */
  public DataType getDataType()
  {
    try
    {
      // getField sees public fields only, so a DATA_TYPE that is protected or private ends up in
      // the NoSuchFieldException branch.
      return (DataType) getClass().getField( DATA_TYPE_FIELD_STR ).get( this );
    }
    catch ( NoSuchFieldException e )
    {
      throw new RuntimeException( "Sub-classes of this class must declare a member called \""
                                  + DATA_TYPE_FIELD_STR + "\" of type DataType", e );
    }
    catch ( Exception e )
    {
      throw new RuntimeException( "An unknown error occurred while trying to retrieve the DataType value.", e );
    }
  }

  /**
   * Subclasses check their own fields; the base object has nothing to check.
   */
  public void validate() throws ValidationException
  {
  }

  /**
   * Two BbObjects are equal when their Ids are equal (an Id carries its DataType).
   */
  public boolean equals( Object o )
  {
    if ( this == o )
    {
      return true;
    }
    // Any two BbObjects compare by Id alone, whatever their classes.
    if ( !( o instanceof BbObject ) )
    {
      return false;
    }
    return getId().equals( ( (BbObject) o ).getId() );
  }

  /**
   * Matches equals by using only the Id. Changing the Id of an object held in a HashSet, or used
   * as a HashMap key, makes it unreachable there.
   */
  public int hashCode()
  {
    return getId().hashCode();
  }

  public String toString()
  {
    return getDataType().getName() + " " + _bbAttributes.toString();
  }
}
