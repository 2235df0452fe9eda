package com.bridelin.storageServer.admin.recordsManagement;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.comparators.AbstractComparator;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.util.XSSLog;

/**
 * AbilityComparator This class is used to sort a list of abilities by their translated, lower-cased names in
 * ascending or descending order
 */
public class AbilityComparator extends AbstractComparator {

    /**
     * Specifies ascending order
     */
    public static final int ORDER_ASCENDING = 0;

    /**
     * Specifies descending order
     */
    public static final int ORDER_DESCENDING = 1;

    private int m_sortOrder;

    /**
     * @param p_sortOrder ORDER_ASCENDING or ORDER_DESCENDING
     * @param p_msgBun the MessageBundle used to translate the abilities
     */
    public AbilityComparator(int p_sortOrder, MessageBundle p_msgBun) {
        super(Ability.class);
        m_sortOrder = p_sortOrder;
        // The bundle is stored for compare(); a null bundle's effect depends on
        // AdminUtil.translateObjectName.
        m_msgBun = p_msgBun;
    }

    /**
     * Returns 0 if the first arg is equal to the second arg, a negative number if it is less, or a positive number if
     * it is greater.
     */
    public int compare(Ability p_left, Ability p_right) {
        int l_return = 0;
        try {
            // Names are lower-cased after translation, so ordering ignores case in the displayed
            // text, not in the raw ability name.
            String l_leftDispName = AdminUtil.translateObjectName(p_left.getName(), m_msgBun).toLowerCase();
            String l_rightDispName = AdminUtil.translateObjectName(p_right.getName(), m_msgBun).toLowerCase();
            l_return = l_leftDispName.compareTo(l_rightDispName);
        } catch (Exception l_ex) {
            XSSLog.logException(25, "AbilityComparator:58",
                    "Error comparing abilities", l_ex);
        }

        // Descending simply negates the result; any value other than ORDER_DESCENDING sorts
        // ascending.
        if (m_sortOrder == ORDER_DESCENDING) {
            return -1 * l_return;
        } else {
            return l_return;
        }
    }

    // The message bundle used to look up translated ability names
    private MessageBundle m_msgBun = null;

    static {
        ClassVersionCache
                .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/recordsManagement/AbilityComparator.java#12 $");
    }
}
