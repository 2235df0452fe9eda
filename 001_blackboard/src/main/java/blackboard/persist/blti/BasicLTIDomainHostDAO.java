package blackboard.persist.blti;

import blackboard.data.blti.BasicLTIDomainHost;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

/**
 * A data access object for the {@link BasicLTIDomainHost} data object: the host names of a
 * domain config.
 */
public class BasicLTIDomainHostDAO extends SimpleDAO<BasicLTIDomainHost>
{
  private static final BasicLTIDomainHostDAO INSTANCE = new BasicLTIDomainHostDAO();

  private BasicLTIDomainHostDAO()
  {
    super(BasicLTIDomainHost.class);
  }

  public static BasicLTIDomainHostDAO getInstance()
  {
    return INSTANCE;
  }

  /**
   * All hosts of the config, primary and secondary alike.
   */
  public List<BasicLTIDomainHost> loadByDomainConfigId(Id domainConfigId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("domainConfigId", domainConfigId);
    return getDAOSupport().loadList(query);
  }

  /** Loads the hosts with the given domain name (at most one in practice). */
  public List<BasicLTIDomainHost> loadByDomain(String domain)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    // Matches the stored name exactly as the query compares it; no lowercasing is done here.
    query.addWhere("domainName", domain);
    return getDAOSupport().loadList(query);
  }

  /**
   * Deletes every host of the given domain config.
   */
  public void deleteByDomainConfigId(Id domainConfigId)
  {
    // Removes every host row of the config in one statement.
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere("domainConfigId", domainConfigId);
    getDAOSupport().execute(query);
  }
}
