package blackboard.platform.gradebook2.impl;

import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.ScoreProvider;

import java.util.List;

/**
 * DAO for score providers, the tools that supply scores to gradable items.
 */
public class ScoreProviderDAO extends SimpleDAO<ScoreProvider>
{
  private static final ScoreProviderDAO INSTANCE = new ScoreProviderDAO();

  private ScoreProviderDAO()
  {
    super(ScoreProvider.class, "ScoreProvider");
  }

  public static ScoreProviderDAO get()
  {
    return INSTANCE;
  }

  /**
   * @return the provider with the handle, or null
   */
  public ScoreProvider getByHandle(String handle)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("handle", handle);
    List<ScoreProvider> providers = getDAOSupport().loadList(q);
    // When several providers share the handle, the first one loaded is returned. The query sets no
    // order, so which one that is is not fixed.
    return providers.isEmpty() ? null : providers.get(0);
  }

  /**
   * @return the providers not installed by a plugin (the built-in ones)
   */
  public List<ScoreProvider> getAllWithNullPluginId()
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    // Matches rows whose plugin id is null.
    q.addNullWhere("pluginId");
    return getDAOSupport().loadList(q);
  }
}
