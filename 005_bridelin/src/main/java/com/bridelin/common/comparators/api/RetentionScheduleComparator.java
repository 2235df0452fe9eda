package com.bridelin.common.comparators.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.comparators.AbstractComparator;
import com.bridelin.storageServer.api.classification.RetentionSchedule;

import java.text.Collator;
import java.util.Locale;

/**
 * Orders RetentionSchedule objects by name with a Collator. The rules follow the locale given, or
 * the default locale.
 */
public class RetentionScheduleComparator extends AbstractComparator {

    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/comparators/api/RetentionScheduleComparator.java#13 $"); } //used for version tracking - DO NOT DELETE OR MODIFY THIS LINE
    
    public static final String ASCENDING = "ASCENDING";
    public static final String DESCENDING = "DESCENDING";
    
    public RetentionScheduleComparator(String p_sortOrder) {
        super(RetentionSchedule.class);
        m_collator = Collator.getInstance();
        m_sortOrder = p_sortOrder;
    }

    public RetentionScheduleComparator(String p_sortOrder, Locale p_locale) {
        super(RetentionSchedule.class);
        m_collator = Collator.getInstance(p_locale);
        m_sortOrder = p_sortOrder;
    }
    
    public int compare(RetentionSchedule p_schedule1, RetentionSchedule p_schedule2) {
        // Both schedules must be non-null. The collator throws on a null name.
        int l_return = m_collator.compare(p_schedule1.getName(), p_schedule2.getName());
        // Only the exact DESCENDING value negates the collator result. Any other value keeps it,
        // and a null order throws.
        return (m_sortOrder.equals(DESCENDING) ? -1 * l_return : l_return);
    }
    
    private Collator m_collator = null;
    private String m_sortOrder = null;
}
