package blackboard.platform.install.impl;

import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.install.SystemHistoryEntry;

import java.util.List;

/**
 * Data access for the system history.
 */
public class SystemHistoryEntryDAO extends SimpleDAO<SystemHistoryEntry>
{
  public SystemHistoryEntryDAO()
  {
    super( SystemHistoryEntry.class );
  }

  /**
   * @return all entries, oldest first
   */
  @Override
  public List<SystemHistoryEntry> loadAll()
  {
    // No where clause, so every recorded step is returned.
    SimpleSelectQuery query = new SimpleSelectQuery( getDAOSupport().getMap() );
    // Sorting by install date gives the oldest-first order the method promises.
    query.addOrderBy( "installDate" );
    return getDAOSupport().loadList( query );
  }
}
