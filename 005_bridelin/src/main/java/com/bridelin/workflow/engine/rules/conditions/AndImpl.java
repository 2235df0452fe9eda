package com.bridelin.workflow.engine.rules.conditions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.engine.rules.conditions.And;
import com.bridelin.workflow.api.engine.rules.conditions.Condition;

import java.util.ArrayList;

/**
 * And implementation
 */
public class AndImpl extends ConditionImpl implements And {


    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/rules/conditions/AndImpl.java#13 $");
    }

    ///////////////////////////////////////
    // START OF AND IMPLEMENTATION
    ///////////////////////////////////////

    public Condition[] getConditions() {
        // Returns a new array each call, so callers cannot alter the list; children appear in
        // Reactor order.
        return (Condition[]) m_conditions.toArray(new Condition[0]);
    }

    ////////////////////////////////
    // END OF AND IMPLEMENTATION
    ////////////////////////////////

    /**
     * Protected constructor. And statements are constructed via calls to ConditionImpl.constructCondition
     *
     * @param p_isNegated is this statement negated?
     */
    protected AndImpl(boolean p_isNegated) {
        super(p_isNegated);
    }

    /**
     * Only constructCondition adds children; an empty conjunction gives an empty array.
     */
    protected void addConditionImpl(ConditionImpl p_condition) {
        m_conditions.add(p_condition);
    }

    private ArrayList m_conditions = new ArrayList();
}
