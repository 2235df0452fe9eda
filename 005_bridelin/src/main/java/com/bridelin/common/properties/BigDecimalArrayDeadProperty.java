package com.bridelin.common.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.BigDecimalArrayProperty;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.util.BigDecimalValueParser;
import com.bridelin.util.WebdavUtil;

import java.math.BigDecimal;
import java.util.Set;

/**
 * Array property of BigDecimal values. The values are kept normalized, and the XML form is one
 * XS:big-decimal element per value.
 */
public class BigDecimalArrayDeadProperty extends ArrayDeadProperty implements BigDecimalArrayProperty {

	/**
	 * {@inheritDoc}
	 */
	public String getArrayDelimiter() {
		return ARRAY_DELIMITER;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getArraySize() {
		return m_bigDecimalValue.length;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getValue()
	{
		StringBuffer l_return = new StringBuffer();

		for ( int i = 0; i < m_bigDecimalValue.length; ++i )
		{
			// Each element repeats the XML Schema namespace declaration so that it parses on its
			// own. This is the form that parseStringInput reads back.
			l_return.append( "<" ).append( ARRAY_DELIMITER ).append( " " ).append( WebdavUtil.getNamespaceDeclaration( Namespace.findXmlSchemaNamespace() ) ).append( ">" ).append( BigDecimalValueParser.getBigDecimalStringValue( m_bigDecimalValue[i] ) ).append( "</" ).append( ARRAY_DELIMITER ).append( ">" );
		}
		return l_return.toString();
	}

	public String[] getValues() {
		String[] l_values = new String[ m_bigDecimalValue.length ];
		for ( int i = 0; i < m_bigDecimalValue.length; ++i )
			l_values[i] = BigDecimalValueParser.getBigDecimalStringValue( m_bigDecimalValue[i] );
		return l_values;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getNativeValue() {
		return getBigDecimalValues();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setNativeValue( Object p_value, boolean p_checkPermissions, Context p_context ) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException
	{
		if ( ! ( p_value instanceof BigDecimal[] ) )
			throw new InvalidPropertyValueException( getPropertyDefinition(), p_context );
		setBigDecimalValues( (BigDecimal[])p_value, p_checkPermissions, p_context );
	}

	/**
	 * {@inheritDoc}
	 */
	public BigDecimal[] getBigDecimalValues() {
		// Returns the internal array itself, so a caller that changes it changes this property
		// without any write to the database.
		return m_bigDecimalValue;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBigDecimalValues( BigDecimal[] p_value, boolean p_checkPermissions, Context p_context ) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException {
		// The caller's array is copied before normalizing, so later changes to p_value cannot
		// reach the stored state.
		internalSetBigDecimalValues( BigDecimalValueParser.normalize( copyBigDecimalArray( p_value ) ), p_checkPermissions, p_context );
	}

	/**
	 * Constructs array property containing BigDecimal data elements.
	 *
	 * @param p_def          The property definition for this property.
	 * @param p_BigDecimalValue         The BigDecimal data elements for this property.
	 * @param p_owner        The property owner for this property.
	 * @param p_versionNumber The version number for this property.
	 */
	protected BigDecimalArrayDeadProperty( DeadPropertyDefinition p_def, BigDecimal[] p_BigDecimalValue, InternalPropertyOwner p_owner, int p_versionNumber )
	{
		super( p_def, null, null, null, null, p_BigDecimalValue, null, null, p_owner, p_versionNumber );
	}

	/**
	 * A helper method that parses an incoming array xml representation of
	 * BigDecimal array data elements into a String array and passes this
	 * off to internalSetBigDecimalValues for further consideration.
	 *
	 * @param p_value         The xml representation of BigDecimal array data elements, supplied by client.
	 * @param p_valueLang     The value of xml:lang, if present.   (** Never used.)
	 * @param p_valueNamespaces The namespaces used in p_value. (** Never used.)
	 * @param p_context       The context under which to perform the change.
	 * @exception InvalidPropertyValueException The value is not valid for the property.
	 * @exception PropertyException The property definition is not valid.
	 * @exception StorageServerException Something went wrong with the storage server.
	 * @exception PropertyValueFormatException If the content of p_value does not represent an array of valid BigDecimal.
	 * @exception PropertyWriteException If the property can't be written.
	 */
	protected void internalChangePropertyValue( String p_value, String p_valueLang, Set<Namespace> p_valueNamespaces, Context p_context ) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException {
		try	{
			// The local name must match the element name used in ARRAY_DELIMITER, without its
			// prefix, so that getValue output parses back.
			String[] l_value = parseStringInput( p_value, "big-decimal" );
			internalSetBigDecimalValues( createBigDecimalFromString( l_value ), false, p_context );
		} catch ( InternalException l_ie ) {
			// Parse and format failures both surface as PropertyValueFormatException; the
			// InternalException detail is dropped.
			throw new PropertyValueFormatException( p_value + " not a BigDecimal array", p_context );
		}
	}

	protected static DeadProperty internalCreateProp( InternalPropertyOwner p_owner, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue, Context p_context ) throws StorageServerException, DuplicatePropertyException, PropertyValueFormatException, InvalidPropertyValueException {
		BigDecimal[] l_displayValue = null;
		if ( p_propValue instanceof BigDecimal[] ) {
			l_displayValue = BigDecimalValueParser.normalize( copyBigDecimalArray( (BigDecimal[]) p_propValue ) );
		} else if ( p_propValue instanceof String ) {
			try {
				String[] l_value = parseStringInput( (String)p_propValue, "big-decimal" );
				l_displayValue = createBigDecimalFromString( l_value );
			} catch ( InternalException l_ie ) {
				throw new PropertyValueFormatException( "BigDecimalArrayDeadProperty:131", p_context );
			}
		} else
			throw new PropertyValueFormatException( "BigDecimalArrayDeadProperty:133", p_context );

		// The value is validated before anything is written, so an invalid value leaves no
		// database row.
		checkValueValid( p_propDef, l_displayValue, p_owner, p_context );

		BigDecimal[] l_storedValue = ((BigDecimal[])interpretStoredFromDisplay( p_propDef, l_displayValue, p_owner, p_context ) );

		internalWriteToDB( p_owner, p_versionNumber, p_propDef, null, null, null, null, null, l_storedValue, null, null, p_context );

		// The returned instance holds the value as read back from the stored form, not the
		// caller's input, so it matches what a later load would give.
		l_displayValue = (BigDecimal[]) interpretDisplayFromStored( p_propDef, l_storedValue, p_owner, p_context );
		return new BigDecimalArrayDeadProperty( p_propDef, l_displayValue, p_owner, p_versionNumber );
	}

	/**
	 * Used to delimit the array values when printing a string.
	 */
	protected static String ARRAY_DELIMITER = "XS:big-decimal";

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/BigDecimalArrayDeadProperty.java#21 $");
	}

	/**
	 * Permission is checked first, then validity, and the database is written before the in-memory
	 * value. A failure at any step leaves the instance unchanged. Unlike the single-value setter,
	 * this one always writes, even when the values are equal.
	 */
	private void internalSetBigDecimalValues( BigDecimal[] p_value, boolean p_checkPermissions, Context p_context ) throws PropertyException, StorageServerException, InvalidPropertyValueException, PropertyValueFormatException, PropertyWriteException {

		// Check that we have write permission so event can be fired.
		// Note that checkWritePermissions will throw the appropriate error
		// if there is not write permission.
		checkWritePermissions( p_checkPermissions, m_owner, this, p_context );

		// Check that the incoming BigDecimal value is valid. (if applicable)
		checkValueValid( p_value, m_owner, p_context );

		// Figure out what the corresponding stored values are.
		BigDecimal[] l_storedValue = (BigDecimal[]) interpretStoredFromDisplay( p_value, p_context );

		internalChangeDBValue( null, null, null, null, null, l_storedValue, null, null, p_context );

		// Figure out what the resulting display values is (normalized)
		BigDecimal[] l_displayValue = (BigDecimal[]) interpretDisplayFromStored( l_storedValue, p_context );
		internalChangeInstValue( null, null, null, null, null, l_displayValue, null, null );
	}

	/**
	 * Utility method to create an array of BigDecimal objects from an array of strings
	 *
	 * @param p_value  A String[] where the strings have BigDecimal-valued contents.
	 * @return  A BigDecimal[].
	 * @throws  InternalException if the stringValue isn't in a valid BigDecimal format.
	 */
	private static BigDecimal[] createBigDecimalFromString( String[] p_value ) throws InternalException {
		BigDecimal[] l_return = new BigDecimal[ p_value.length ];
		// The index is advanced only after a successful parse, so the catch block still refers to
		// the value that failed.
		for ( int i = 0; i < p_value.length; ) {
			try	{
				l_return[i] = BigDecimalValueParser.normalizefromString( p_value[i] );
				++i;
			} catch (NumberFormatException l_nfe) {
				throw new InternalException( "BigDecimalArrayDeadProperty:186 Wrong decimal format for " + p_value[i] );
			}
		}
		return l_return;
	}
}
