package blackboard.portal.persist.impl;

import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.portal.data.LayoutFamily;

/**
 * Data access for LayoutFamily rows, with its mapping built from annotations on the data class.
 */
public final class LayoutFamilyDAO extends SimpleDAO<LayoutFamily>
{
  /**
   * Returns a new DAO on every call; no instance is shared.
   */
  public static LayoutFamilyDAO get()
  {
    return new LayoutFamilyDAO();
  }

  private LayoutFamilyDAO()
  {
    super( LayoutFamily.class, "LayoutFamily" );
  }
}
