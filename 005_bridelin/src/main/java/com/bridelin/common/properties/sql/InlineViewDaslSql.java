/*
 * Supplies DaslSql's three dead-property hooks with forms that add each property test as an inline
 * join into the shared DaslSqlConstructor. Each method names its alias "XFP" plus the caller's
 * counter, so counter 3 gives "XFP3". It then reads the first prefix and calls the inherited join,
 * condition and version helpers in that order with the same alias. The where and range forms
 * reject any nonzero p_defined with BadRequestException.
 */
package com.bridelin.common.properties.sql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;

public class InlineViewDaslSql  extends DaslSql
    {
    static
        {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/sql/InlineViewDaslSql.java#17 $" );
        }
         
    /**
    * This method _MUST_ match the signature in DaslSql
    */
    public void deadPropertyWhereSql(DaslSqlConstructor p_sqlConstr, String p_value, int p_operator,
        boolean p_isCaseSensitive, int p_propDefID, Integer p_sqlCounter, boolean p_createJoin,
        int p_column, boolean p_isNot, int p_defined ) throws ParseException, BadRequestException
        {
        // The rejection comes before any helper is called, so nothing is added to the constructor
        // for a refused request.
        if (p_defined != 0)
            throw new BadRequestException("InlineViewDaslSql:50 - Cant inline a where with a file_type restriction.");
        
        String l_xfp = "XFP"+p_sqlCounter;
        String l_firstPrefix = getFirstPrefix(p_sqlConstr);
        getInlineJoinSql(p_sqlConstr, p_createJoin, l_xfp);
        propertyConditonSql(p_sqlConstr, p_value, p_operator, p_isCaseSensitive,
            p_propDefID, p_column, p_isNot, l_xfp);

        getInlinePropertyVersionSql(p_sqlConstr, l_firstPrefix, l_xfp);
        }

    /**
    * This method _MUST_ match the signature in DaslSql.deadPropertyIsDefinedSql
    */
    public void deadPropertyIsDefinedSql(DaslSqlConstructor p_sqlConstr, int p_propDefID,
        Integer p_sqlCounter, boolean p_createJoins, int p_defined ) throws ParseException
        {

        // p_defined is not read here, so unlike the other two methods, a file-type restriction
        // does not cause a rejection.
        String l_xfp = "XFP"+p_sqlCounter;
        String l_firstPrefix = getFirstPrefix(p_sqlConstr);

        getInlineJoinSql(p_sqlConstr, p_createJoins, l_xfp);
        propertyIsDefinedSql( p_sqlConstr, p_propDefID, l_xfp);
        getInlinePropertyVersionSql(p_sqlConstr, l_firstPrefix, l_xfp);
        }



    /**
    * This method _MUST_ match the signature in DaslSql.deadPropertyRangeSql
    */
    public void deadPropertyRangeSql(DaslSqlConstructor p_sqlConstr, String p_start, String p_end,
        boolean p_isInclusive, boolean p_isCaseSensitive, int p_propDefID, Integer p_sqlCounter,
        boolean p_createJoin, int p_column, boolean p_isNot, int p_defined ) 
        throws ParseException, BadRequestException
        {
        
        // A range uses the same inline join and version steps, and only the condition differs.
        // A file-type restriction is rejected here as in deadPropertyWhereSql.
        if (p_defined != 0)
            throw new BadRequestException("InlineViewDaslSql - Cant inline a range with a file_type restriction.");
        String l_xfp = "XFP"+p_sqlCounter;
        String l_firstPrefix = getFirstPrefix(p_sqlConstr);
        getInlineJoinSql(p_sqlConstr, p_createJoin, l_xfp);
        // Start, end, inclusivity and case sensitivity pass straight to the inherited range
        // helper, using the same alias as the join.
        rangePropertyConditionSql(p_sqlConstr, p_start, p_end, p_isInclusive, 
            p_isCaseSensitive, p_propDefID, p_column, p_isNot, l_xfp);
        getInlinePropertyVersionSql(p_sqlConstr, l_firstPrefix, l_xfp);
        }

    }
