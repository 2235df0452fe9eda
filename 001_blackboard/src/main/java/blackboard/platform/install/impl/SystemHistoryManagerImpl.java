/*
 * Loads system history entries through a new SystemHistoryEntryDAO on each call, but first has
 * SecurityUtil check that the caller holds the system administration view entitlement.
 */
package blackboard.platform.install.impl;

import blackboard.platform.install.SystemHistoryEntry;
import blackboard.platform.install.SystemHistoryManager;
import blackboard.platform.security.SecurityUtil;

import java.util.List;

public class SystemHistoryManagerImpl implements SystemHistoryManager {
    public SystemHistoryManagerImpl() {}

    public List<SystemHistoryEntry> getSystemHistory() {
        SecurityUtil.checkEntitlement("system.administration.VIEW");
        SystemHistoryEntryDAO dao = new SystemHistoryEntryDAO();
        return dao.loadAll();
    }
}
