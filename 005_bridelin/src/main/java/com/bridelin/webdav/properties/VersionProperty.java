package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;

public class VersionProperty extends WebdavPropertyImpl {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/VersionProperty.java#22 $");
    }

    /**
     * Definition of the XA "version" property. It overrides the DASL search handling so that
     * queries use file version data instead of a stored property@value row.
     */
    private static class VersionDefinition extends PropertyDefinitionImpl {
        public VersionDefinition() {// Base implementation works as is is
            super(new PropertyID(Namespace.findBridelinNamespace(), "version"), 1, true, false, false);
        }

        /**
         * File-specific handling of the 'is-defined' sql clause
         *
         * @param p_daslSql
         * @param p_sqlConstr
         * @param p_operatorId
         * @return Integer
         * @throws ParseException
         */
        @Override
        public Integer isDefinedSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, Integer p_operatorId) throws ParseException {
            // The is-defined test is delegated with the fixed argument 1. The operator id is
            // returned unchanged.
            p_daslSql.webdavPropertyIsDefinedSql(p_sqlConstr, 1);
            return p_operatorId;
        }

        /**
         * File-only handling of the 'order by' sql clause
         *
         * @param p_daslSql
         * @param p_sqlConstr
         * @param p_isCaseless
         * @param p_operatorId
         * @return Integer
         * @throws ParseException
         * @throws InternalException
         */
        @Override
        public Integer orderBySql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, boolean p_isCaseless, Integer p_operatorId) throws ParseException, InternalException {
            // Sorting is delegated to file-only order-by handling keyed on this property's ID.
            p_daslSql.webdavPropertyFileOnlyOrderBySql(p_sqlConstr, p_isCaseless, getPropertyID());
            return p_operatorId;
        }

        /**
         * file-specific handling of 'where' sql clause matching.  overrides default handling based on 'property@value' model
         *
         * @param p_daslSql,
         * @param p_sqlConstr,
         * @param p_value
         * @param p_operator
         * @param p_isCaseSensitive
         * @param p_isNot
         * @param p_operatorId
         * @return Integer
         * @throws BadRequestException
         * @throws ParseException
         */
        @Override
        public Integer whereSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot, Integer p_operatorId) throws BadRequestException, ParseException {
            // Matching is delegated to versionWhereSql using the raw value, operator, case and
            // negation flags. The operator id is returned unchanged.
            p_daslSql.versionWhereSql(p_sqlConstr, p_value, p_operator, p_isCaseSensitive, p_isNot);
            return p_operatorId;
        }
    }

    public static final PropertyDefinitionImpl VERSION = new VersionDefinition();

    public VersionProperty(FileResource p_resource){
        super(VERSION, p_resource);
    }



    /**
     * Return the value for the property
     *
     * @return the version number as a string
     *
     */
    @Override
    public String getValue() {
        // Returns the file's version number rendered as decimal text.
        return String.valueOf(((FileResource)m_resource).getVersionNumber());
    }

}
