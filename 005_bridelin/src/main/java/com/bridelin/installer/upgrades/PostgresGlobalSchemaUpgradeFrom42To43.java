package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.util.PostgresUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;

/**
 * Global schema upgrade from 4.2 to 4.3 when using postgres.  This just sets
 * up the pre-upgrade hook to validate postgres.
 */
public class PostgresGlobalSchemaUpgradeFrom42To43 extends
    GlobalSchemaUpgradeFrom42To43 {

  static {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/PostgresGlobalSchemaUpgradeFrom42To43.java,v 51.1 2005/11/15 01:02:35 devuser1 Exp $");
  }

  public PostgresGlobalSchemaUpgradeFrom42To43(ProgressAnnouncer p_announcer) {
    super(p_announcer);
  }

  /**
   * The validation runs against the Bridelin connection.
   */
  protected void preupgradehook(UpgradeContext p_upgradeContext) throws
      InstallModelException, NoValueException {
    PostgresUtil.validateDBParameters(m_announcer,
                                      p_upgradeContext.getDatabaseInfo(),
                                      p_upgradeContext.getBridelinDbConnection());
  }

}
