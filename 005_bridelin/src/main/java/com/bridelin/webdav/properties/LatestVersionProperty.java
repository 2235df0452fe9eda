/*
 * Reports the latest version number of either a file or a version history resource as the
 * Bridelin-namespace property latestversion. The two constructors accept FileResource or VHR. At
 * read time getValue tests the stored resource's type, applies the matching cast and turns the
 * number into a string. The nested definition supports DASL ordering and integer where clauses,
 * both returning the caller's operator id unchanged.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.VHR;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;

/**
 *	This class is type LATESTVERSION property
 *	NB:
 *	"latestversion" is part of "bridelin" namespace.
 */

public class LatestVersionProperty extends WebdavPropertyImpl{
        public static final PropertyDefinitionImpl LATEST_VERSION = new LatestVersionDefinition();

        static {
            ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/LatestVersionProperty.java#22 $");
        }

        /**
         * Constructor accepting  webdav file
         *
         */
        public LatestVersionProperty(FileResource p_file){
            // Accepts a file, and getValue later casts back to FileResource for this case.
            super(LATEST_VERSION, p_file);
        }

        /**
         * Constructor for version history resource.
         */
        public LatestVersionProperty(VHR p_resource){
            super(LATEST_VERSION, p_resource);
        }

        /**
         * Get the property value.
         * @return String Value in string.
         */
        public String getValue(){
            // The empty default is always overwritten, since one of the two branches below always
            // assigns.
            String intString = "";

            // Only these two types reach the constructors, so anything that is not a FileResource
            // is cast to VHR in the else branch.
            if (m_resource instanceof FileResource) {
                intString = String.valueOf(((FileResource) m_resource).getLatestVersion());
            } else {
                intString = String.valueOf(((VHR) m_resource).getLatestVersion());
            }
            return intString;
        }

        /**
         * Inner class for the property definition
         *
         */
        private static class LatestVersionDefinition extends PropertyDefinitionImpl{
            public LatestVersionDefinition(){
                // Lives in the Bridelin namespace, so DAV-namespace queries will not find it.
                super(new PropertyID(Namespace.findBridelinNamespace(), "latestversion"),  1, true, false, false);
            }

            /**
             * Ordering uses the generic property order-by and draws no new SQL counter.
             */
            public Integer orderBySql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, boolean p_isCaseless, Integer p_operatorId) throws ParseException, InternalException {
			    p_daslSql.webdavPropertyOrderBySql(p_sqlConstr, p_isCaseless, getPropertyID());
			    return p_operatorId;
			}

			public Integer whereSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot, Integer p_operatorId) throws InternalException, BadRequestException, ParseException {
			    // Compares the value as an integer under this property's ID, passing the
			    // case-sensitivity and negation flags through.
			    p_daslSql.webdavPropertyIntWhereSql(p_sqlConstr, p_value, p_operator, getPropertyID(),  1, p_isCaseSensitive, p_isNot);
				return p_operatorId;
			}
        }
}
