/*
 * Holds one query result as strings for output. The header sets the column count, so setHeaderRow
 * must come before addRow. addRow rejects rows of any other width, cuts values longer than the
 * limit, and records their "row:column" key so wasItemTooLong can flag them later. Timing and the
 * total row count are stored apart from the rows kept.
 */
package com.bridelin.util.diagnosingScript;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SqlStringResult
{

    public SqlStringResult(int p_maxValueLength)
    {
        m_rows = new ArrayList<>();
        m_header = new ArrayList<>();
        m_maxValLength = p_maxValueLength;
    }

    public void addRow(List<String> p_row) throws InternalException {

        List<String> l_truncatedList = new ArrayList<>();

        // With the empty header from the constructor, any non-empty row fails here.
        if (p_row.size() != getNumberOfColumns()) {
            throw new InternalException( "Incorrect number of columns " + p_row.size() );
        }

        for (int l_column = 0; l_column < p_row.size(); l_column++) {
            String l_value = p_row.get(l_column);
            // With a limit of 100, a 150-character value in row index 2, column 1 is stored as its
            // first 100 characters under key "2:1"; null values are kept as is.
            if ( l_value != null && l_value.length() > m_maxValLength )
            {
                l_value = StringUtils.left(l_value, m_maxValLength);
                // m_rows.size() is read before the row is added below, so the key matches the
                // index the row will get.
                m_longValues.add(m_rows.size() + ":" + l_column);
            }
            l_truncatedList.add( l_value );
        }

        m_rows.add( l_truncatedList );
    }

    public void setHeaderRow(ArrayList<String> p_row) {
        m_header = p_row;
    }

    public void setSqlTime( long p_msec ) {
        m_milliseconds = p_msec;
    }

    public long getSqlTime() {
        return m_milliseconds;
    }

    public int getNumberOfRowsInOutput() {
        return m_rows.size();
    }

    public void setTotalNumberOfRows(int p_totalNumberOfRows)
    {
        m_totalNumberOfRows = p_totalNumberOfRows;
    }

    public int getTotalNumberOfRows()
    {
        return m_totalNumberOfRows;
    }

    public int getNumberOfColumns() {
        return m_header.size();
    }

    public boolean wasItemTooLong( int p_row, int p_column ) {
        return m_longValues.contains(p_row + ":" + p_column);
    }

    public String getDataItem(int p_row, int p_column)
    {
        String l_value = m_rows.get(p_row).get(p_column);
        return l_value;
    }

    public String getHeaderItem(int p_column)
    {
        return m_header.get(p_column);
    }

    private List<List<String>> m_rows = null;
    private List<String> m_header = null;

    /**
     * Set only through setTotalNumberOfRows, independently of the number of rows actually added.
     */
    private int m_totalNumberOfRows;
    private int m_maxValLength;

    /**
     * Stays -1 until setSqlTime is called.
     */
    private long m_milliseconds = -1;

    private Set<String> m_longValues = new HashSet<>();



    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/diagnosingScript/SqlStringResult.java#4 $");
    }

}
