/*
 * Holds a list of users in the inherited principal array, along with a flag saying whether the
 * query that produced them was stopped, and can fold another such result into itself.
 */
package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class UserArray extends PrincipalArray {

    static {
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/UserArray.java#1 $");
    }


    public UserArray() {
        m_principals = new UserBase[] { };
        m_wasQueryStopped = false;
    }


    public UserArray(UserBase[] p_users, boolean p_wasQueryStopped) {
        m_principals = p_users;
        m_wasQueryStopped = p_wasQueryStopped;
    }


    public UserBase[] getUsers() {
        return (UserBase[]) m_principals;
    }


    /**
     * Null or empty input leaves this array and its flag as they are; otherwise the union goes
     * through a HashSet, so a user in both arrays appears once and the order is not kept.
     */
    public void mergeUsers(UserArray p_array) {
        if ((p_array != null) && (p_array.getUsers().length > 0)) {
            UserBase[] l_users = p_array.getUsers();

            Set<Principal> l_userSet = new HashSet<Principal>(
                Arrays.asList(m_principals));

            l_userSet.addAll(Arrays.asList(l_users));

            UserBase[] l_all = new UserBase[ l_userSet.size() ];
            l_userSet.toArray(l_all);
            m_principals = l_all;

            // The flag stays true once either result was stopped.
            m_wasQueryStopped |= p_array.wasQueryStopped();
        }
    }
}
