package com.bridelin.common.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.BigDecimalProperty;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.util.BigDecimalValueParser;

import java.math.BigDecimal;
import java.util.Set;

/**
 * Dead property holding a single BigDecimal, kept in the first slot of the shared BigDecimal
 * array.
 */
public class BigDecimalDeadProperty extends DeadProperty implements BigDecimalProperty {
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/BigDecimalDeadProperty.java#19 $");
	}

	public String getValue() {
		return BigDecimalValueParser.getBigDecimalStringValue( getBigDecimalValue() );
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getNativeValue() {
		return getBigDecimalValue();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setNativeValue( Object p_value, boolean p_checkPermissions, Context p_context ) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException {
		if ( ! ( p_value instanceof BigDecimal ) )
			throw new InvalidPropertyValueException( getPropertyDefinition(), p_context );
		setBigDecimalValue( (BigDecimal)p_value, p_checkPermissions, p_context );
	}

	/**
	 * {@inheritDoc}
	 */
	public BigDecimal getBigDecimalValue() {
		// Assumes the array has at least one element; an empty array throws
		// ArrayIndexOutOfBoundsException.
		return m_bigDecimalValue[0];
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBigDecimalValue( BigDecimal p_value, boolean p_checkPermissions, Context p_context ) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException {

		// The value is normalized before comparing, so two representations of the same number
		// compare as equal and do not cause a write.
		p_value = BigDecimalValueParser.normalize( p_value );

		// Check that we have write permission so event can be fired.
		// Note that checkWritePermissions will throw the appropriate error
		// if there is not write permission.
		checkWritePermissions( p_checkPermissions, m_owner, this, p_context );

		// Check that the incoming BigDecimal value is valid. (if applicable)
		checkValueValid( p_value, m_owner, p_context );

		// Figure out what the corresponding stored value is.
		BigDecimal l_storedValue = (BigDecimal) interpretStoredFromDisplay( p_value, p_context );

		// Only do the work if we have a change
		BigDecimal l_oldValue = getBigDecimalValue();

		// The comparison uses the display value after a round trip through the stored form,
		// because that is what the instance would hold after the write.
		BigDecimal l_displayValue = (BigDecimal) interpretDisplayFromStored( l_storedValue, p_context );
		// BigDecimal.equals also compares scale, so this check relies on both sides having been
		// normalized.
		if ( ! l_oldValue.equals( l_displayValue ) ) {
			internalChangeDBValue( null, null, null, null, null, new BigDecimal[]{l_storedValue}, null, null, p_context );
			internalChangeInstValue( null, null, null, null, null, new BigDecimal[]{l_displayValue}, null, null );
		}
	}

	/**
	 * Constructs a property with a BigDecimal-valued data element.
	 *
	 * @param p_def      The property definition for this property.
	 * @param p_bigDecimalValue     The BigDecimal-valued data element for this property.
	 * @param p_owner    The property owner for this property.
	 * @param p_versionNumber The version number for this property.
	 */
	protected BigDecimalDeadProperty( DeadPropertyDefinition p_def, BigDecimal[] p_bigDecimalValue, InternalPropertyOwner p_owner, int p_versionNumber ) {
		super( p_def, null, null, null, null, p_bigDecimalValue, null, null, p_owner, p_versionNumber );
	}

	/**
	 * A helper method that parses an incoming string representation of
	 * a BigDecimal property and passes this off to setBigDecimalValue
	 * for further consideration.
	 *
	 * @param p_value         The string representation of a BigDecimal property, supplied by client.
	 * @param p_valueLang     The value of xml:lang, if present.  (** Never used.)
	 * @param p_valueNamespaces The namespaces used in p_value. (** Never used.)
	 * @param p_context       The context under which to perform the change.
	 * @exception InvalidPropertyValueException The value is not valid for the property.
	 * @exception PropertyException The property definition is not valid.
	 * @exception StorageServerException Something went wrong with the storage server.
	 * @exception PropertyValueFormatException  If the value is not legal for a BigDecimal
	 * @exception PropertyWriteException If the property can't be written.
	 */
	protected void internalChangePropertyValue( String p_value, String p_valueLang, Set<Namespace> p_valueNamespaces, Context p_context ) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException
	{
		try
		{
			// Parses with the plain constructor; setBigDecimalValue then normalizes the result.
			BigDecimal l_value = new BigDecimal( p_value );
			setBigDecimalValue( l_value, false, p_context );
		}
		catch (NumberFormatException l_nfe)
		{
			throw new PropertyValueFormatException( p_value +" not a BigDecimal", p_context );
		}
	}

	protected static DeadProperty internalCreateProp( InternalPropertyOwner p_owner, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue, Context p_context ) throws StorageServerException, DuplicatePropertyException, PropertyValueFormatException, InvalidPropertyValueException {
		try {
			BigDecimal l_displayValue = null;

			if ( p_propValue instanceof String ) {
				// NumberFormatException from parsing is caught below and reported as a format
				// error.
				l_displayValue = BigDecimalValueParser.normalizefromString( (String)p_propValue );
			} else if ( p_propValue instanceof BigDecimal ) {
				l_displayValue = BigDecimalValueParser.normalize( ( (BigDecimal)p_propValue) );
			} else
				throw new PropertyValueFormatException( "BigDecimalDeadProperty:64", p_context );

			checkValueValid( p_propDef, l_displayValue, p_owner, p_context );

			BigDecimal l_storedValue = (BigDecimal) interpretStoredFromDisplay( p_propDef, l_displayValue, p_owner, p_context );

			internalWriteToDB( p_owner, p_versionNumber, p_propDef, null, null, null, null, null, new BigDecimal[] { l_storedValue }, null, null, p_context );

			l_displayValue = (BigDecimal) interpretDisplayFromStored( p_propDef, l_storedValue, p_owner, p_context );

			// The value is wrapped in a one-element array, which is the layout that
			// getBigDecimalValue reads.
			return new BigDecimalDeadProperty( p_propDef, new BigDecimal[] { l_displayValue }, p_owner, p_versionNumber );
		} catch ( NumberFormatException l_nfe )	{
			throw new PropertyValueFormatException( "BigDecimalDeadProperty:71", p_context );
		}
	}
}
