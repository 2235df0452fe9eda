package blackboard.persist.impl.external;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.Properties;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Creates queries from external SQL templates. A query name such as
 * "content/content_db_specific/content.status_by_contentid" names the template resource
 * {@value #TEMPLATE_ROOT}/content/content_&lt;dbtype&gt;/content.status_by_contentid{@value #TEMPLATE_SUFFIX}:
 * the "db_specific" part is replaced by the type of the default database (oracle, mssql, pgsql).
 */
public final class ExternalQueryFactory
{
  public static final String TEMPLATE_ROOT = "blackboard/persist/sql";
  public static final String TEMPLATE_SUFFIX = ".sql.vm";
  private static final String DB_SPECIFIC = "db_specific";

  /**
   * Created when the class loads, so the engine exists before the first query is resolved.
   */
  private static final ExternalQueryFactory INSTANCE = new ExternalQueryFactory();

  private final VelocityEngine _engine;

  private ExternalQueryFactory()
  {
    Properties props = new Properties();
    props.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
    props.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
    // Loaded templates are kept by the engine and reused.
    props.setProperty("classpath.resource.loader.cache", "true");
    _engine = new VelocityEngine(props);
  }

  public static ExternalQueryFactory getInstance()
  {
    return INSTANCE;
  }

  /**
   * Package-private so typed queries can share this engine.
   */
  VelocityEngine getEngine()
  {
    return _engine;
  }

  public ExternalSelectQuery loadSelect(String queryName)
  {
    return new ExternalSelectQuery(resolve(queryName), _engine);
  }

  public ExternalSelectQuery loadSelect(String queryName, DbObjectMap map)
  {
    ExternalSelectQuery query = loadSelect(queryName);
    query.addMap(map);
    return query;
  }

  public ExternalModificationQuery loadModify(String queryName)
  {
    return new ExternalModificationQuery(resolve(queryName), _engine);
  }

  public ExternalModificationQuery loadModify(String queryName, DbObjectMap map)
  {
    ExternalModificationQuery query = loadModify(queryName);
    query.addMap(map);
    return query;
  }

  /** @return the SQL of a template, to be run by the caller. */
  public ExternalSql loadSqlExtractor(String queryName)
  {
    return new ExternalSql(resolve(queryName), _engine);
  }

  static String resolve(String queryName)
  {
    String name = queryName;
    // Every occurrence is replaced. On oracle,
    // "content/content_db_specific/content.status_by_contentid" becomes
    // "blackboard/persist/sql/content/content_oracle/content.status_by_contentid.sql.vm".
    if (name.contains(DB_SPECIFIC))
    {
      // Looked up on each call, so the persistence service must already be running. Names without
      // "db_specific" do not need it.
      String dbType = PersistenceServiceFactory.getInstance().getDbPersistenceManager().getContainer()
          .getBbDatabase().getType().getTypeName();
      name = name.replace(DB_SPECIFIC, dbType);
    }
    return TEMPLATE_ROOT + "/" + name + TEMPLATE_SUFFIX;
  }
}
