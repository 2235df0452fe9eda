package com.bridelin.common.dbConnect;

import com.bridelin.common.api.ClassVersionCache;

import java.sql.SQLException;

/**
 * Exception is thrown during database initialization
 * if a wrong column size is specified.
 *
 */
public class WrongColumnSizeException extends SQLException {

	private String m_columnName;
	private int m_columnSize;


	/**
	 * Create wrong column exception.
	 * 
	 * @param p_columnName name of the column
	 * @param p_columnSize wrong database size of the column
	 */
	public WrongColumnSizeException(String p_columnName, int p_columnSize) {
		// The message holds both the column name and its size so the log shows the faulty
		// definition.
		super("Column " + p_columnName + " has wrongly defined size: " + p_columnSize);
		m_columnName = p_columnName;
		m_columnSize = p_columnSize;
	}


	/**
	 * Get name of the column, which has wrong size.
	 * 
	 * @return name of the wrong column
	 */
	public String getColumnName() {
		return m_columnName;
	}
	
	/**
	 * Get defined size in database schema.
	 * 
	 * @return defined column size
	 */
	public int getDefinedColumnSize() {
		return m_columnSize;
	}
	
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/WrongColumnSizeException.java#4 $");
	}
}
