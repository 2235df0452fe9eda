/*
 * Orders PropertyDefinition objects by comparing, with a Collator, a string key built from each
 * one's property name and namespace name. The sort mode set at construction picks the key and the
 * sort order picks the direction. Both are stored once and read on every compare call.
 */
package com.bridelin.common.comparators.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.comparators.AbstractComparator;
import com.bridelin.storageServer.properties.api.PropertyDefinition;

import java.text.Collator;
import java.util.Locale;

public class PropertyDefinitionComparator extends AbstractComparator {

    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/comparators/api/PropertyDefinitionComparator.java#13 $"); } //used for version tracking - DO NOT DELETE OR MODIFY THIS LINE
    
    /**
     * compare never tests for this value: any mode other than the next two falls through and
     * compares property names alone.
     */
    public static final String PROPERTY_NAME_ONLY = "PROPERTY_NAME_ONLY";
    public static final String PROPERTY_NAME_FIRST = "PROPERTY_NAME_FIRST";
    public static final String NAMESPACE_FIRST = "NAMESPACE_FIRST";
    public static final String ASCENDING = "ASCENDING";
    public static final String DESCENDING = "DESCENDING";
    
    public PropertyDefinitionComparator(String p_sortMode, String p_sortOrder) {
        super(PropertyDefinition.class);
        // Uses the collator for the JVM default locale, while the other constructor takes an
        // explicit locale.
        m_collator = Collator.getInstance();
        m_sortMode = p_sortMode;
        m_sortOrder = p_sortOrder;
    }

    public PropertyDefinitionComparator(Locale p_locale, String p_sortMode, String p_sortOrder) {
        super(PropertyDefinition.class);
        m_collator = Collator.getInstance(p_locale);
        m_sortMode = p_sortMode;
        m_sortOrder = p_sortOrder;
    }
    
    public int compare(PropertyDefinition p_propertyDefinition1, PropertyDefinition p_propertyDefinition2) {
        String l_left = p_propertyDefinition1.getPropertyName();
        String l_right = p_propertyDefinition2.getPropertyName();
                
        // Name and namespace are joined with no separator, so name "ab" in namespace "c" and name
        // "a" in namespace "bc" both give "abc" and compare as equal.
        if (m_sortMode.equals(PROPERTY_NAME_FIRST)) {
            l_left = l_left + p_propertyDefinition1.getPropertyNamespaceName();
            l_right = l_right + p_propertyDefinition2.getPropertyNamespaceName();
        } else if (m_sortMode.equals(NAMESPACE_FIRST)) {
            l_left =  p_propertyDefinition1.getPropertyNamespaceName() + l_left;
            l_right =  p_propertyDefinition2.getPropertyNamespaceName() + l_right;
        }
        
        // The sign of the result follows the collator's locale rules, not raw character codes.
        int l_return = m_collator.compare(l_left, l_right);
        // Only the exact DESCENDING value negates the collator result. Any other order value keeps
        // it. A null mode or order throws here.
        return (m_sortOrder.equals(DESCENDING) ? -1 * l_return : l_return);
    }
    
    private Collator m_collator = null;
    private String m_sortMode = null;
    private String m_sortOrder = null;
}
