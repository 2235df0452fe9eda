package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Description: This is an sql constraint that defines the values a certain column
 * can take.
 *
 * @prodmod Common
 */

public class ValueConstraint
{
    /**
     * Creates a new ValueConstraint.
     *
     * @param p_column the column this constraint applies to
     * @param p_values the valid values
     */
    public ValueConstraint(Column p_column, String[] p_values)
    {
        m_column = p_column;
        m_constraintValues = p_values;
    }

    /**
     * Return the column this constraint concerns.
     *
     * @return Column this constraint concerns.
     */
    public Column getColumn()
    {
        return m_column;
    }

    /**
     * The name of this constraint
     *
     * @return the name of this constraint
     */
    public String getName()
    {
        return m_name;
    }

    public void setName(String p_name)
    {
        m_name = p_name;
    }

    /**
     * The constrained values.
     *
     * @return the constrained values
     */
    public String[] getConstraintValues()
    {
        // Returns the stored array itself; callers should not modify it.
        return m_constraintValues;
    }

    private String     m_name;
    private String[]   m_constraintValues;
    private Column     m_column;

    // Automatically set values
    static
    {
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/ValueConstraint.java#13 $" );
    }
}
