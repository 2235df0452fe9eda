package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.PortalBranding;

import java.sql.Connection;

public interface PortalBrandingDbPersister extends Persister
{
  public static final String TYPE = "PortalBrandingDbPersister";
  public static final DbPersisterFactory<PortalBrandingDbPersister> Default = DbPersisterFactory.newInstance( PortalBrandingDbPersister.class, TYPE );

  /**
   * PortalBranding.persist() reaches this one-argument form through Default.
   */
  public void persist( PortalBranding portalBranding ) throws ValidationException, PersistenceException;

  /**
   * This form saves on the caller's connection.
   */
  public void persist( PortalBranding portalBranding, Connection conn ) throws ValidationException, PersistenceException;
}
