/*
 * An ASCII column with its width fixed at 80. Both constructors run the superclass setup first and
 * then overwrite the inherited m_size.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class ShortWorkflowColumn extends AsciiColumn {
    /**
     * Applied to every instance after super() returns, so it wins over any width the superclass
     * stored.
     */
    private static final int PRINCIPAL_ID_COLUMN_SIZE = 80;
    static {
        ClassVersionCache.addClass(
                "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/ShortWorkflowColumn.java#11 $");
    }

    public ShortWorkflowColumn(int p_position, DbVersion p_version) {
        super(p_position, p_version);
        m_size = PRINCIPAL_ID_COLUMN_SIZE;
    }

    public ShortWorkflowColumn(Nullable p_canBeNull, int p_position, DbVersion p_version) {
        super(p_canBeNull, p_position, p_version);
        m_size = PRINCIPAL_ID_COLUMN_SIZE;
    }


}
