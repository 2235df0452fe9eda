package com.bridelin.fileSystem;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.Parameters;

/**
 * This object contains limits (min and max) for a set of numerical values.  For the
 * basics purposes of this class the numerical values are positions in an ordered set.
 * This object is mostly used to pass the beginning and end numbers of a
 * query offset and limit.  It is also used for other queries that have sets or ranges.
 */
public class QueryRange
{
    /**
     * Range with min=1 and max=-1 meaning the query starts with the first value and
     * has no maximum.
     */
    public static final QueryRange NO_RANGE = new QueryRange();

    /**
    * Constructs only with mins at 1 and max as -1
    */
    private QueryRange()
    {
        this(1, -1, false);
    }

/**
* When p_useParameterMaxDaslSize is true the range is limited by the maximum DASL query size parameter.
*/
    public QueryRange( long p_min, long p_max, boolean p_useParameterMaxDaslSize )
    {
        m_min = p_min;
        m_max = p_max;

        // The search requires that the minimum value be 1 or greater.  Zero is invalid.
        if( m_min < QUERY_RANGE_NO_MINIMUM )
        {
            m_min = QUERY_RANGE_NO_MINIMUM;
        }

        if( p_useParameterMaxDaslSize )
        {
            long p_maxSize = Parameters.getMaxDaslQuerySize();

            // Max was not set, so make the range as large as the row set size
            if( m_max == -1 )
            {
                // An open-ended range is capped to exactly maxSize rows. For example, min 11 and
                // size 500 give max 510.
                m_max = ( ( m_min + p_maxSize ) - 1 );
                m_wasStoppedByParameter = true;
            }
            // Max was set, so make sure it is not larger than row set size
            else if( ( m_max - m_min ) > p_maxSize )
            {
                m_max = ( ( m_min + p_maxSize ) - 1 );
                m_wasStoppedByParameter = true;
            }
        }
    }

/**
* @return max Returns -1 if there was no max. Only call this method with the internal
* knowledge of what this max is for
*/
   public long getMax()
   {
        // A max of -1 is the no-maximum marker, and callers have to handle it before they use the
        // value as a bound.
        if( m_max == -1 )
        {
            return -1;
        }

        return m_max;
    }

/**
* @return min Minimum is always at least 1
*/
   public long getMin()
   {
        return m_min;
    }

/**
 * Return total number of rows expected between min and max inclusive. Max of -1 means
 * as large as long type will allow.
 * @return long number of rows returned from this range.
 */
    public long getNumberOfRowsExpected()
    {
        // If there is no max then return the maximum value that this object can be set to,
        // so that large queries can be done on large results; avoid overflow problems with 1
        // adjustment by setting the expected number to max long value if max is set to -1
        if( m_max == -1 ) return Long.MAX_VALUE;

        // To get additional row, range 1 to 1 is 1 row, so add 1
        return ( ( m_max - m_min ) + 1 );
    }

/**
 * Information that setting the range was stopped by the Parameters MAX_DASL_QUERY_SIZE value.
 * @return boolean True if the value was set with Parameters information
 */
   public boolean wasQueryStoppedByInternalParameter()
   {
        return m_wasStoppedByParameter;
    }

/**
 * Shows if the query range is starting from 1.
 * @return boolean whether or not the query range starts from 1.
 */
    public boolean isQueryStartingFrom1()
    {
        return ( m_min == QUERY_RANGE_NO_MINIMUM );
    }

/**
 * Determines if p_Object is equal to this object based on content, not simple
 * same-reference equality which is checked by equality operator.
 * @return boolean   true if p_Object is equal to this object
 */
    @Override
    public boolean equals( Object p_object )
    {

        if( p_object instanceof QueryRange )
        {
            QueryRange l_range = ( QueryRange ) p_object;
            // Update hashCode if you add fields to check for equality below
            return ( ( l_range.getMax() == m_max ) && ( l_range.getMin() == m_min ) );
        }
        else
        {
            return false;
        }
    }

/**
 * Return integer representing a good spread of value over this object
 * @return int just part of some numeric value
 */
    @Override
    public int hashCode()
    {
        int l_hash = 42;

        // Each long is folded into an int by XOR-ing its high and low halves, which is the same
        // folding Long.hashCode uses.
        l_hash = ( ( 37 * l_hash ) + ( int ) ( m_max ^ ( m_max >>> 32 ) ) );
        l_hash = ( ( 37 * l_hash ) + ( int ) ( m_min ^ ( m_min >>> 32 ) ) );
        return l_hash;
    }

/**
 * Helpful for anyone debugging code that needs to see query range, etc. in String format.
 */
    @Override
    public String toString()
    {
        StringBuilder l_output = new StringBuilder();
        l_output.append( "min: " );
        l_output.append( m_min );
        l_output.append( ", max: " );
        l_output.append( m_max );
        l_output.append( ", limited by DASL: " );
        l_output.append( m_wasStoppedByParameter );
        return l_output.toString();
    }

    private long m_min = QUERY_RANGE_NO_MINIMUM;
    private long m_max = QUERY_RANGE_NO_MAXIMUM;

    private boolean m_wasStoppedByParameter = false;

/** Pass this value to the constructor if there is no min value for a query i.e. start with row 1 */
    public static final long QUERY_RANGE_NO_MINIMUM = 1;

/** Pass this value to the constructor if there is no max value for a query i.e. return all that are greater than min */
    public static final long QUERY_RANGE_NO_MAXIMUM = -1;

    static
    {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/QueryRange.java#5 $" );
    }

}
