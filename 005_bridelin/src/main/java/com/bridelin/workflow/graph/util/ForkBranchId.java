package com.bridelin.workflow.graph.util;

import com.bridelin.common.api.ClassVersionCache;

import java.util.ArrayList;

/**
 *  <p>Objects of this class represent identifiers for branches spawned by Fork nodes.</p>
 *  <p>When a forking node with ID = 2 executes, each successively forked execution branch gets
 *  an id of 2:0, 2:1 etc. Each branch may then again fork at some points. Normally after the first fork
 *  the forked branch is identified by 2:0, then after second fork with id 3 the branches become
 *  2:0:3:0, 2:0:3:1 etc.</p>
 */
public class ForkBranchId {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/util/ForkBranchId.java#9 $");
    }

    private ArrayList m_levelIds = new ArrayList();

/**
 *  Create a new branch id object from its colon-separated string form.
 */
    public ForkBranchId(String p_id) {
        // Each colon-separated part must parse as an integer, or Integer.valueOf throws
        // NumberFormatException; an empty string yields one empty part and so also throws.
        String[] arr = p_id.split(":");
        for (int l_i=0; l_i<arr.length; l_i++) {
            m_levelIds.add(Integer.valueOf(arr[l_i]));
        }
    }


/**
 *  Save this branch id to a string.
 *
 *  @return  colon-separated id string
 */
    public String saveToString() {
        // Levels are joined with ":" and no trailing separator, so the output parses back through
        // the constructor, e.g. [2, 0, 3, 1] gives "2:0:3:1".
        StringBuffer builder = new StringBuffer();
        for (int l_i=0; l_i<m_levelIds.size(); l_i++) {
            builder.append(m_levelIds.get(l_i));
            if (l_i < m_levelIds.size()-1) {
                builder.append(":");
            }
        }
        return builder.toString();
    }

/**
 *  Add a level to the branch id. This is done when the process forks.
 *
 *  @param Id
 */
    public void addLevelId(int Id) {
        m_levelIds.add(Integer.valueOf(Id));
    }

/**
 *  Remove this level from the branch id.
 *
 */
    public void removeLevel() {
        // Drops the deepest level; on an id with no levels this throws IndexOutOfBoundsException.
        m_levelIds.remove(m_levelIds.size()-1);
    }


/**
 * Check if this id is subbranch of the p_id. Will be true for some
 * id string and its direct subbranch.
 *
 * @param p_id
 * @return
 */
    public boolean isSubbranchOf(String p_id) {
        String l_this = saveToString();

        // A parent string can never be as long as its child's, so this rejects equal or longer ids
        // before parsing p_id.
        if (p_id.length() >= l_this.length()) {
            return false;
        }

        ForkBranchId l_parent = new ForkBranchId(p_id);
        // Only a direct subbranch counts: the parent must have exactly one level fewer, so "2" is
        // not a parent of "2:0:3:0".
        if (l_parent.m_levelIds.size() != m_levelIds.size() - 1) {
            return false;
        }

        // The parent id must end exactly at a level separator.
        return l_this.startsWith(p_id + ":");
    }
}
