package com.bridelin.license.sql;

import com.bridelin.common.api.ClassVersionCache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Resources access for license keys
 */
public class LicenseManagerSql
	{
	static
		{
		// Registers this class's version identifier with the shared cache once, when the class is
		// loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/license/sql/LicenseManagerSql.java#19 $");
		}


	/**
	 * public default constructor
	 */
	public LicenseManagerSql()
		{
		}


	/**
	 * set the license key into the license key table
	 * @throws SQLException
	 * @param 	p_dbcon		database connection
	 * @param	p_dbKey		license key
	 */
	public void setKey( Connection p_dbcon, String p_dbKey )
		throws SQLException
		{
		PreparedStatement l_stmt = null;

		try
			{
			// Each call inserts a new row, so the table can hold several keys; duplicates are not
			// checked here.
			l_stmt	= p_dbcon.prepareStatement( "INSERT INTO XY_MANAGER (LICENSE_KEY) VALUES (?) " );
			l_stmt.setString( 1, p_dbKey );

			l_stmt.executeUpdate();
			}
		finally
			{
			// The statement is null only if preparing it failed, so the guard avoids a second
			// exception masking the first.
			if ( l_stmt != null )
				l_stmt.close();
			}
		return;
		}
	

	/**
	 * get the license keys from the license key table
	 * @throws SQLException 
	 * @param 	p_dbcon		database connection
	 * @return  String[]
	 */
	public String[] getKey( Connection p_dbcon )
		throws SQLException
		{
		String 				l_key		= null;
		PreparedStatement	l_stmt		= null;
		ResultSet			l_rset		= null;
		String[] 			l_return	= null;
		List<String>			l_keys		= new ArrayList<String>(1);

		try
			{
			l_stmt	= p_dbcon.prepareStatement( "SELECT LICENSE_KEY FROM XY_MANAGER " );
			l_rset	= l_stmt.executeQuery();

			// Rows come back in whatever order the database returns them; zero rows yields an
			// empty array, never null.
			while ( l_rset.next() )
				{
				l_key	= l_rset.getString( 1 );
				l_keys.add( l_key );
				}
			}
		finally
			{
			// Result set is closed before its statement; the connection stays open and belongs to
			// the caller.
			if ( l_rset != null )
				l_rset.close();
			if ( l_stmt != null )
				l_stmt.close();
			}
		// Array sized to the list so toArray fills it in place, e.g. three rows give a length-3
		// array.
		l_return = new String[l_keys.size()];
		l_return =  l_keys.toArray( l_return );				
		return l_return;
		}

	} // end of LicenseManagerSql
