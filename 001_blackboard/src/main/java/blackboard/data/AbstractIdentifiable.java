package blackboard.data;

import blackboard.db.DbUtil;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.PrimaryKey;
import blackboard.util.AnnotationUtil;
import blackboard.util.PlatformUtil;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Base class used on the blackboard.data package to provide the <code>id</code> property and the 
 * <code>getDataType()</code> method implementations.  Subclasses must declare a DataType 
 * constant called DATA_TYPE.  This will allow the 'getDataType' method to find the constant 
 * (by reflection) and provide its value.
 */
public abstract class AbstractIdentifiable implements Identifiable
{
    /**
     * The id is built from getDataType() during field initialisation, which runs before any
     * subclass constructor body, so DATA_TYPE must be a static public field or the lookup fails
     * here.
     */
    @Column(value="pk1", def="id") @PrimaryKey @XmlTransient private Id _id = Id.newId(getDataType());
    
    
    public AbstractIdentifiable() {}

	/**
     * Returns the Id for this object.
     * 
     *  @return This object's Id.
     */
    public Id getId() { return _id; }

	/**
     * Assigns the given Id to this object.
     * 
     *  @param id The Id to be assigned to this object.
     */
    public void setId(Id id) { _id = id; }

	private static final String DATA_TYPE_FIELD_STR = "DATA_TYPE";
	
    /**
     * Returns the DataType associated with the class used by this object.
     *
     * @throws RuntimeException if the DataType can not be retrieved
     *
     * @see blackboard.data.Identifiable#getDataType()
     */
    @XmlTransient
    public DataType getDataType() throws RuntimeException
    {
      //	Get the DataType using reflection
    	
    	try
    	{
    		// getField finds only public fields, inherited ones included; a non-public DATA_TYPE
    		// ends in NoSuchFieldException.
    		Field field = getClass().getField(DATA_TYPE_FIELD_STR);
    		// The receiver is ignored for a static field, so this also works while the object is
    		// still being constructed.
    		return (DataType)field.get(this);
    	}
    	catch (NoSuchFieldException nsfe)
    	{
    		// A missing field becomes an unchecked exception, so every constructor of a subclass
    		// without DATA_TYPE fails.
    		throw new RuntimeException("Sub-classes of this class must declare a member called \"" + 
										  DATA_TYPE_FIELD_STR + "\" of type DataType",nsfe);
    	}
    	catch (Exception e)
    	{
    		throw new RuntimeException("An unknown error occurred while trying to retrieve the " + 
										  "DataType value.",e);
    	}
    }


	/**
	 * Guards against endless recursion when a property getter leads back to this object's
	 * toString().
	 */
	private boolean _insideToString = false;
    
    public String toString()
    {
    	String strLineSep = PlatformUtil.EOL();
    	// A re-entrant call prints only a short marker instead of walking the properties again.
    	if (_insideToString)
    		return "Nested " + getDataType().getName() + strLineSep;

    	try
    	{
        	// Set before walking the properties, so a getter that reaches this object again hits
        	// the guard.
        	_insideToString = true;
        	
        	StringBuilder str = new StringBuilder();
	
			str.append("---------------------------------------------------------------------" + strLineSep);
	        str.append(" Object Type: " + getDataType().getName() + strLineSep);
			str.append("---------------------------------------------------------------------" + strLineSep);
	
	    	try
	    	{
	    		// Stopping at Object.class leaves out getClass() as a "class" property.
	    		BeanInfo beanInfo = Introspector.getBeanInfo(getClass(), Object.class);
	    		
	    		PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
	            for(PropertyDescriptor descriptor : descriptors)
	            {
	            	Method method = descriptor.getReadMethod();
	            	// Write-only properties have no read method and are skipped.
	            	if (method != null)
	            	{
	            		// Every getter is invoked, so a getter with side effects or heavy work
	            		// runs on each toString().
	            		Object obj = method.invoke(this);
	            		
	            		str.append(descriptor.getName() + ": ");
	            		
	            		// Watch for nulls before calling toString()
	            		// so that we don't throw NullPointerExceptions.
	            		// Additionally, handle Calendar objects separately since
	            		// the standard Object.toString() method is a little more
	            		// cryptic than we would like
	            		str.append((obj != null) ? formatAsString(obj) : "<NULL>");
	            		
	            		str.append(strLineSep);
	            	}
	            }
	    	}
	    	catch (Exception iae)
	    	{
	    		// Any failure, including one thrown by a getter, replaces the rest of the property
	    		// list with this single line.
	    		str.append("An error occurred while trying to retrieve the object's properties.");
	    	}
	    	
			str.append(strLineSep);
	        return str.toString();    		
    	}
    	finally
    	{
    		// Cleared in finally so an exception does not leave the guard set and block later
    		// calls.
    		_insideToString = false;
    	}
    }
    
    private String formatAsString(Object obj)
    {
		if (obj instanceof Calendar)
			return DbUtil.calendarToString((Calendar)obj);
		
		return obj.toString();
    }
    
    
    /**
	 *	Compares the expressions to see if they represent the same object.  Two
	 *	Identifiables are considered equal when their Ids are equal.
	 *
	 * @param	o		Another object to compare the current object against
	 *
	 * @return	True/false	True if this Identifiable and the target are equal
	 */
	public boolean equals( Object o )
    {
		// Any Identifiable with an equal Id matches, even one of another class, and this object's
		// Id must not be null.
		if( o instanceof Identifiable)
			return ((Identifiable)o).getId().equals( getId());	//Compare the id's of the two objects to see if they are the same instance
		return false;
    }


	/**
	 * <code>equals()</code> only checks if the Id's of the two objects are equal, so the hashcode of the id is used
	 * to keep the hashcode consistent with it.
	 */
	public int hashCode()
    {
		// A null Id gives a NullPointerException here, matching the requirement in equals.
		return getId().hashCode();
    }
    
    /**
     * Returns the max length of the field read by the given getter method.
     * 
     * @param fieldGetterMethod name of the getters method (ie  -   public String getUserId(){})
     * @return the max length of the the String in the appropriate field.
     */
    public int getMaxLength(String fieldGetterMethod)
    {
    	return AnnotationUtil.getMaxLength(this.getClass(), fieldGetterMethod);
    }
	
}
