/*
 * Holds one principal's cached group-membership data: a digest, the number of groups it covers, a
 * super-user flag and its creation time. It also keeps two records of verified cache tables: a
 * timestamp for the global table and a set of names for the others. The entry has no locking of
 * its own; GlobalUserCacheManager reads and changes it only inside its synchronized methods.
 */
package com.bridelin.workflow.security;

import com.bridelin.common.api.ClassVersionCache;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MemoryCacheEntry
{

    public MemoryCacheEntry(String p_digest, int p_numberOfDigestGroups, boolean p_isInSuperUserGroup, long p_time)
    {
        m_digest = p_digest;
        m_numberOfDigestGroups = p_numberOfDigestGroups;
        m_time = p_time;
        m_isInSuperUserGroup = p_isInSuperUserGroup;
        m_lastGlobalCheckTime = 0; // so it will get run the first time.
    }

    /**
     * Compares only the membership fields; creation time and check records are ignored, so a
     * rebuilt entry with equal data counts as the same.
     */
    public boolean hasSameMembershipInfoAs(MemoryCacheEntry p_entry)
    {
        if (p_entry == null)
        {
            return false;
        }
        return ((p_entry.isInSuperUserGroup() == this.isInSuperUserGroup()) &&
                StringUtils.equals(p_entry.getDigest(), getDigest()) &&
                p_entry.getNumberOfDigestGroups() == getNumberOfDigestGroups());
    }

    /**
     * @param p_fromEntry any MemoryCacheEntry.  Only usage is to copy the m_lastGlobalCheckTime to this.
     */
    public void copyLastCheckedTime(MemoryCacheEntry p_fromEntry)
    {
        m_lastGlobalCheckTime = p_fromEntry.m_lastGlobalCheckTime;
    }

    public String getDigest()
    {
        return m_digest;
    }

    public int getNumberOfDigestGroups()
    {
        return m_numberOfDigestGroups;
    }

    /**
     * True when the last global check is more than the given milliseconds old; with the initial
     * value 0 and an argument of 30000, it returns true.
     */
    public boolean lastGlobalDocstoreCheckedTimeBefore(long p_millisecondsAgo)
    {
        return (((System.currentTimeMillis() - m_lastGlobalCheckTime) > p_millisecondsAgo));
    }

    public void setLastGlobalDocstoreCheckedTimeNow()
    {
        m_lastGlobalCheckTime = System.currentTimeMillis();
    }

    public long getTime()
    {
        return m_time;
    }

    public boolean isInSuperUserGroup()
    {
        return m_isInSuperUserGroup;
    }

    public boolean wasPrincipalCacheTableChecked(String p_docstoreName)
    {
        return m_checkedPrincipalCacheTables.contains(p_docstoreName);
    }

    /**
     * Backed by a HashSet, so adding a name twice has no effect.
     */
    public void addCheckedPrincipalCacheTable(String p_docstoreName)
    {
        m_checkedPrincipalCacheTables.add(p_docstoreName);
    }

    // ================= MEMBERS =======================

    private String m_digest;
    private int m_numberOfDigestGroups = 0;
    /**
     * Creation time, used for expiry and not changed by later checks.
     */
    private long m_time;
    private long m_lastGlobalCheckTime; // last time the global (not docstore specific) cache table was checked
    private boolean m_isInSuperUserGroup;
    private Set<String> m_checkedPrincipalCacheTables = new HashSet<String>();

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/security/MemoryCacheEntry.java#13 $");
    }
}
