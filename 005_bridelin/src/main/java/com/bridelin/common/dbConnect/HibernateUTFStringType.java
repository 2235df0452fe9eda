package com.bridelin.common.dbConnect;

import com.bridelin.common.api.ClassVersionCache;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import net.sf.hibernate.type.StringType;

/**
  * Very similar to the Hibernate StringType but we use setUTF8String to set the value
  * on PreparedStatements, instead of the normal setString which is used by the superclass.
  */
public class HibernateUTFStringType extends StringType
{
	/**
	 * The statement passed in must be a JDBCPreparedStatement, otherwise the cast throws
	 * ClassCastException; the value is cast to String unchecked.
	 */
	public void set(PreparedStatement st, Object value, int index) throws SQLException
	{
		((JDBCPreparedStatement)st).setUTF8String(index, (String)value);
	}
  
	static
	{
		//SVN $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/HibernateUTFStringType.java#12 $
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/HibernateUTFStringType.java#12 $");		
	}
}
