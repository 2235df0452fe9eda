package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.PortalBranding;
import blackboard.portal.persist.PortalBrandingDbPersister;

import java.sql.Connection;

/**
 * Persists PortalBranding rows.
 */
public class PortalBrandingDbPersisterImpl extends NewBaseDbPersister<PortalBranding> implements PortalBrandingDbPersister
{
  /**
   * Same as persist(portalBranding, null): no caller connection is passed on.
   */
  public void persist( PortalBranding portalBranding ) throws ValidationException, PersistenceException
  {
    persist( portalBranding, null );
  }

  public void persist( PortalBranding portalBranding, Connection con ) throws ValidationException, PersistenceException
  {
    // Table and columns come from PortalBrandingDbMap.MAP, shared by every call.
    super.doPersist( PortalBrandingDbMap.MAP, portalBranding, con );
  }
}
