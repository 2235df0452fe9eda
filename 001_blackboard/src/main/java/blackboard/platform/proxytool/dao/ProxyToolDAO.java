package blackboard.platform.proxytool.dao;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.query.Criteria;

/**
 * Reads and writes proxy tools.
 */
public class ProxyToolDAO extends SimpleDAO<ProxyTool>
{
  /**
   * Shared instance; the public constructor still allows separate ones.
   */
  private static final ProxyToolDAO INSTANCE = new ProxyToolDAO();

  public static ProxyToolDAO get()
  {
    return INSTANCE;
  }

  public ProxyToolDAO()
  {
    super(ProxyTool.class);
  }

  /**
   * The table and columns come from the annotations on ProxyTool.
   */
  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(ProxyTool.class);
  }

  /**
   * The tool with this guid; null when there is none.
   */
  public ProxyTool loadByGuid(String guid)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    // equal turns a null guid into "IS NULL", so loadByGuid(null) finds a tool whose guid is unset
    // instead of nothing.
    c.add(c.createBuilder().equal("ourGuid", guid));
    return loadOrNull(q);
  }

  /**
   * The tool logging in as this web service client; null when there is none.
   */
  public ProxyTool loadByWsClientId(Id wsClientId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    // A null id likewise becomes "IS NULL".
    c.add(c.createBuilder().equal("wsClientId", wsClientId));
    return loadOrNull(q);
  }

  /**
   * Absence is reported as null, not as KeyNotFoundException.
   */
  private ProxyTool loadOrNull(SimpleSelectQuery q)
  {
    try
    {
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }
}
