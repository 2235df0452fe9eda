package blackboard.persist.impl.external;

import blackboard.db.DbType;
import blackboard.db.DbTypeLimit;
import blackboard.db.SQLFunctionHelper;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.ChainedDbUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.QueryParameter;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.util.StringUtil;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.IncludeEventHandler;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.context.Context;
import org.apache.velocity.util.ContextAware;

/**
 * Concrete query implementation that provides a templating system backed by Velocity.
 */
public class ExternalQueryHelper
implements ExternalQuery, LimitQuery
{
  /**
   * The name of the property that will contain the primary map.
   */
  private static final String MAP_PREFIX = "map";
  
  /**
   * The name of the property that will contain the current query.
   */
  private static final String QUERY_VAR = "query";
  
  /**
   * The character encoding used in the template merge operation.
   */
  private static final String ENCODING = "iso-8859-1";
  
  /**
   * The query name.
   */
  private final String _queryName;
  
  /**
   * The query that will be bound to the velocity context.
   */
  private final Query _query;
  
  /**
   * The template engine.
   */
  private final VelocityEngine _engine;
  
  /**
   * Maps that will be referenced in the template (plus any relevant object instance).
   */
  private final List<MapContainer> _maps = new ArrayList<MapContainer>();
  
  /**
   * Non-mapped named values.
   */
  private final Map<String,Object> _values = new HashMap<String,Object>();
    
  /**
   * Non-mapped arbitrary variable values.
   */
  private final Map<String, Object> _variables = new LinkedHashMap<String, Object>();
  
  /**
   * Parameters that have been added to the query through the template.
   */
  private final List<QueryParameter> _params = new ArrayList<QueryParameter>();
  
  /**
   * Optional statement preparer when custom bind behavior is required.
   */
  private StatementPreparer _statementPreparer;
  
  /**
   * The maximum number of results to return.
   */
  private int _maxResult = Integer.MAX_VALUE;
  
  /**
   * The index of the first result.
   */
  private int _startPosition = 0;
  
  /**
   * Creates a query with the specified name.
   * 
   * @param queryName query name in the format file:name
   * @param engine template engine
   * @param query the parent query
   */
  public ExternalQueryHelper(String queryName, VelocityEngine engine, Query query)
  {
    _queryName = queryName;
    _query = query;
    _engine = engine;
  }

  
  /**
   * Return the query name.
   * 
   * @return the query name
   */
  public String getQueryName()
  {
    return _queryName;
  }
  
  
  /**
   * Return the underlying query.
   * 
   * @return the query
   */
  public Query getQuery()
  {
    return _query;
  }
  
  /**
   * {@inheritDoc}
   */
  public void addMap(DbObjectMap map)
  {
    addMap(map, null);
  }
  
  /**
   * {@inheritDoc}
   */
  public void addMap(DbObjectMap map, Object obj)
  {
    _maps.add(new MapContainer(map, obj));
  }

  /**
   * {@inheritDoc}
   */
  public void setValue(String paramName, Object value)
  {
    _values.put(paramName, value);
  }
  
  /**
   * {@inheritDoc}
   */
  public void setVariable(String variableName, Object value)
  {
    _variables.put(variableName, value);
  }
  
  /**
   * {@inheritDoc}
   */
  public Query setMaxResults(int maxResult)
  {
    Preconditions.checkArgument(maxResult >= 0, "The number of results cannot be negative");
    
    _maxResult = maxResult;
    
    return _query;
  }
  
  /**
   * {@inheritDoc}
   */
  public int getMaxResults()
  {
    return _maxResult;
  }
  
  /**
   * {@inheritDoc}
   */
  public Query setFirstResult(int startPosition)
  {
    Preconditions.checkArgument(startPosition >= 0, 
        "The first result position cannot be negative");
    
    _startPosition = startPosition;
    
    return _query;
  }
  
  /**
   * {@inheritDoc}
   */
  public int getFirstResult()
  {
    return _startPosition;
  }
  
  /**
   * Get the SQL for the query.
   * 
   * @return SQL
   * @throws PersistenceException if an error occurs while getting the SQL
   */
  public String getSql()
  throws PersistenceException
  {
    boolean success = false;
    String sql = null;
    
    try
    {
      StringWriter writer = new StringWriter();
      // Velocity reports a failed merge through the return value as well as through exceptions, so
      // both are checked.
      success = _engine.mergeTemplate(_queryName, ENCODING, getVelocityContext(), writer);
      sql = writer.toString();
    } 
    catch (Exception e)
    {
      throw new PersistenceException(e);
    }
    
    if (success)
    {
      return sql;
    }
    throw new RuntimeException("Sql template processing failed.  Please check the logs.");
  }
  
  /**
   * Create a velocity context and bind all maps and parameters.
   * 
   * @return velocity context
   */
  private VelocityContext getVelocityContext()
  {
    // Each call builds a fresh context, and the parameter handler appends to the shared _params
    // list, so it is emptied before every render.
    _params.clear();
    final VelocityContext context = new VelocityContext();
    
    // non-mapped variables
    for (final String key: _variables.keySet())
    {
      // Variables are put first, so a variable named map, mapN or query is overwritten by the
      // bindings below.
      context.put(key, _variables.get(key));
    }
    
    // maps and instances
    if (!_maps.isEmpty())
    {
      // serves as named and default
      final SqlMapWrapper primaryMap = _maps.get(0).getWrapper();
      context.put(MAP_PREFIX, primaryMap);
      // The first map is bound both as map and map1; later maps are map2, map3 and so on, matching
      // the one-based names in parameter references.
      context.put("map1", primaryMap);
      
      // map instance: mapN
      for (int i = 1; i < _maps.size(); i++)
      {
        context.put(MAP_PREFIX + (i + 1), _maps.get(i).getWrapper());
      }
    }
    
    // parent template/query
    context.put(QUERY_VAR, new SqlQueryWrapper(_query));
    
    final EventCartridge ec = new EventCartridge();
    ec.addEventHandler(new ParseEventHandler());
    // Parameter references are turned into "?" here, and their values collected in render order,
    // which must match the placeholder order used by bind.
    ec.addEventHandler(new ParameterReferenceHandler(_query, _params, _maps, _values));
    ec.addEventHandler(new FunctionReferenceHandler(_query, _engine));
    ec.attachToContext(context);
    
    return context;
  }
  
  /**
   * Returns an unmarshaller that will work with the result set.
   * 
   * @return unmarshaller
   */
  public DbUnmarshaller getUnmarshaller()
  {
    if (_maps.isEmpty())
    {
      final String msg = "Automated result set unmarshalling can not be performed because no "
        + "maps were added.  Add a map to the query or override result set processing";
      throw new RuntimeException(msg);
    }
    
    final List<DbUnmarshaller> ums = new ArrayList<DbUnmarshaller>();
    for (int i = 0; i < _maps.size(); i++)
    {
      final MapContainer container = _maps.get(i);
      final SqlMapWrapper wrapper = container.getWrapper();
      // do not add an unmarshaller for a map that was not referenced
      if (wrapper.wasIncludedInSelect())
      {
        ums.add(container.getMap().getUnmarshaller(wrapper.getTableAlias()));
      }
    }
    
    if (ums.size() > 1)
    {
      return new ChainedDbUnmarshaller(ums.toArray(new DbUnmarshaller[ums.size()]));
    }
    else if (1 == ums.size())
    {
      return ums.get(0);
    }
    else
    {
      final String msg = "An unmarshaller can not be created because no map was used in the "
        + "creation of the select clause. To correct this, use a map to generate the select "
        + "column list or override result set processing. ";
      throw new RuntimeException(msg);
    }
    
  }

  /**
   * Prepare the statement and bind all parameters.
   * 
   * @param con connection
   * @return prepared statement
   * @throws SQLException if a database access error occurs
   * @throws PersistenceException if an error occurs during parameter binding
   */
  public PreparedStatement prepareStatement(Connection con)
  throws SQLException, PersistenceException
  {
    PreparedStatement stmt = null;
    
    if (null != _statementPreparer)
    {
      // A custom preparer bypasses limit handling, so limits and a preparer cannot be combined.
      Preconditions.checkState(!hasLimits(), "You cannot use a statement preparer with "
          + "a limited query");
      
      stmt = _statementPreparer.execute(this, con);
    }
    else
    {
      final String sql = getSql();
      
      if (hasLimits())
      {
        final DbTypeLimit typeLimit = _query.getBbDatabase().getType().getLimit();
            
        // The database type rewrites the SQL for paging and binds _params itself, so bind is not
        // called on this path.
        stmt = typeLimit.prepareLimitStatement(sql, _params, con, _startPosition, _maxResult);
      }
      else
      {
        stmt = con.prepareStatement(sql);
        bind(stmt);
      }
    }
    
    return stmt;
  }
  
  /**
   * Bind query parameters to the prepared statement.
   * 
   * @param stmt prepared statement
   * @return one-based next ordinal parameter position
   * @throws SQLException if a database access error occurs
   * @throws PersistenceException if an error occurs during parameter binding
   */
  public int bind(PreparedStatement stmt)
  throws SQLException, PersistenceException
  {
    // With limits, the placeholder layout depends on the database rewrite, so plain sequential
    // binding would misalign.
    Preconditions.checkState(!hasLimits(), 
        "You cannot call bind directly with a limited query. Use prepareStatement(Connection)");
    
    int idx = 1;
    for (QueryParameter param: _params)
    {
      // A parameter may occupy several positions; its return value advances the index, e.g. two
      // single-slot params give next index 3.
      idx += param.bind(stmt, idx);
    }
    
    return idx;
  }
  
  public boolean hasLimits()
  {
    // The defaults, start 0 and max Integer.MAX_VALUE, mean no limit; changing either makes the
    // query limited.
    return _startPosition > 0 || _maxResult < Integer.MAX_VALUE;
  }

  
  /**
   * {@inheritDoc}
   */
  public void setStatementPreparer(StatementPreparer statementPreparer)
  {
    _statementPreparer = statementPreparer;
  }
  
  /**
   * Container for a DbObjectMap and an opaque object.  When the object is not specified, mapped 
   * parameters will be bound to the map by name (attribute reference).  Otherwise, object 
   * (by-example) binding will be employed.
   */
  private static final class MapContainer
  {
    private final DbObjectMap _map;
    private final Object _obj;
    private final SqlMapWrapper _wrapper;
    
    
    /**
     * Creates a new container.
     * 
     * @param map ORM mapping
     * @param obj optional object instance, may be null
     */
    public MapContainer(DbObjectMap map, Object obj)
    {
      _map = map;
      _obj = obj;
      _wrapper = new SqlMapWrapper(_map, _obj); 
    }

    
    /**
     * Returns the raw DbObjectMap.
     * 
     * @return raw DbObjectMap
     */
    public DbObjectMap getMap()
    {
      return _map;
    }

    /**
     * Retrieve the underlying object being bound.
     * 
     * @return object instance or null
     */
    public Object getObject()
    {
      return _obj;
    }
    
    /**
     * Retrieve the map wrapper for this container.
     * 
     * @return wrapper around the underlying map
     */
    public SqlMapWrapper getWrapper()
    {
      return _wrapper;
    }
    
  }

  
  /**
   * Handles parse events for nested files and paths.
   */
  private static final class ParseEventHandler
  implements IncludeEventHandler
  {
    public String includeEvent(String includeResourcePath, String currentResourcePath, 
        String directiveName)
    {
      String resourcePath = includeResourcePath;
      
      // An include without a file part is resolved against the current template's file, so #parse
      // of a bare name stays in the same file.
      if (null == ExternalSqlLoader.getFileComponent(includeResourcePath))
      {
        final String fileComp = ExternalSqlLoader.getFileComponent(currentResourcePath);
        resourcePath = ExternalSqlLoader.createResourceName(fileComp, includeResourcePath);
      }
      
      return resourcePath;
    }
  }
  
  /**
   * Intercept parameter values and replace them with placeholders that 
   * will be resolved during statement preparation.
   */
  private static final class ParameterReferenceHandler
  implements ReferenceInsertionEventHandler
  {
    /**
     * Matches $param.name, ${param.name} and ${param.map2.name}; mapName is optional and must
     * begin with "map".
     */
    private static final Pattern PARAM_PATTERN = Pattern.compile(
        "\\$\\{?(param)\\.(?<mapName>map\\d*)?\\.?(?<paramName>\\w+)\\}?");
    
    private final Query _query;
    private final List<QueryParameter> _params;
    private final List<MapContainer> _maps;
    private final Map<String,Object> _values;
    
    
    /**
     * Creates a new handler.
     * 
     * @param query containing query
     * @param params parameter list
     * @param maps map list
     * @param values non-mapped, named values 
     */
    public ParameterReferenceHandler(final Query query, final List<QueryParameter> params, 
        final List<MapContainer> maps, final Map<String,Object> values)
    {
      _query = query;
      _params = params;
      _maps = maps;
      _values = values;
    }
    
    
    public Object referenceInsert(String reference, Object value)
    {
      Object returnValue = value;
      final Matcher paramMatcher = PARAM_PATTERN.matcher(reference);
      if (paramMatcher.matches())
      {
        final String paramName = paramMatcher.group("paramName");
        final String mapName = paramMatcher.group("mapName");
        
        // The value is resolved now, while rendering, so a missing value fails the merge rather
        // than execution.
        _params.add(getQueryParameter(paramName, mapName));

        // parameter placeholder
        returnValue = "?";
      }
      
      return returnValue;
    }
    
    /**
     * Create a new query parameter with the specified identity.
     * 
     * @param paramName name of the parameter
     * @param mapName map name (undefined is the default)
     * @return query parameter
     */
    private QueryParameter getQueryParameter(final String paramName, final String mapName)
    {
      Mapping mapping = null;
      MapContainer container = null;
          
      // no map name provided, search all maps
      if (!StringUtil.notEmpty(mapName))
      {
        for (final Iterator<MapContainer> i = _maps.iterator(); i.hasNext();)
        {
          container = i.next();
          mapping = container.getMap().getMapping(paramName);
          if (null != mapping)
          {
            break;
          }
        }
      }
      else
      {
        // index is limited to the int data type
        int index = 0;
        // "map" gives index 0, "map1" also 0, "map3" gives 2; an index past the added maps throws
        // IndexOutOfBoundsException.
        final String mapIndexStr = mapName.substring(MAP_PREFIX.length());
        
        if (mapIndexStr.length() > 0)
        {
          // index is not defined for map
          index = Integer.parseInt(mapIndexStr) - 1;
        }
        
        container = _maps.get(index);
        mapping = container.getMap().getMapping(paramName);
        
        if (null == mapping)
        {
          final String msg = String.format("Unable to locate a mapping named \"%s\" in \"%s\".", 
              paramName, mapName);
          throw new RuntimeException(msg);
        }
      }
      
      // 1) non-mapped value
      Object obj = _values.get(paramName);
      
      // 2) attempt to get the mapping by example
      if (null == obj && null != mapping && null != container)
      {
        try
        {
          final Object exampleObj = container.getObject();
          if (null != exampleObj)
          {
            obj = container.getMap().getTargetValue(container.getObject(), paramName);
          }
        }
        catch (PersistenceException pe)
        {
          final String msg = String.format("Failed to retrieve a value by example for \"%s\".", 
             paramName);
          throw new RuntimeException(msg, pe);
        }
      }
                
      // A null value is never bound; the parameter must resolve to a non-null object.
      if  (null == obj)
      {
        final String msg = String.format("Unable to locate a value for parameter \"%s\".", paramName);
        throw new RuntimeException(msg);
      }
      return new QueryParameter(_query, obj, Optional.fromNullable(mapping));
    }
  }
  
  
  /**
   * Intercept function references and render them for the database type 
   * of the query.
   */
  private static final class FunctionReferenceHandler
  implements ReferenceInsertionEventHandler, ContextAware
  {
    /**
     * Matches $func.name, $f.name and forms with a parenthesized argument list such as
     * ${f.upper($x)}.
     */
    private static final Pattern FUNCTION_PATTERN = Pattern.compile(
        "\\$\\{?(func|f)\\.(?<name>\\w+)(?<args>\\(.*\\))?\\}?");
    
    private final Query _query;
    private final VelocityEngine _engine;
    private Context _context;
    
    /**
     * Creates a new handler.
     * 
     * @param query containing query
     * @param engine velocity template engine
     */
    public FunctionReferenceHandler(final Query query, final VelocityEngine engine)
    {
      _query = Preconditions.checkNotNull(query);
      _engine = Preconditions.checkNotNull(engine);
    }
    
    public Object referenceInsert(String reference, Object value)
    {
      Object returnValue = value;
      
      if (isFunctionReference(reference))
      {
        returnValue = renderFunction(reference);
      } 
      
      return returnValue;
    }
    
    /**
     * Velocity supplies the rendering context so nested references in arguments see the same
     * variables and handlers.
     */
    public void setContext(Context context)
    {
      _context = context;
    }

    /**
     * Determine whether the specified reference is a function.
     * 
     * @param reference velocity reference
     * @return true if the reference is a function reference
     */
    private boolean isFunctionReference(final String reference)
    {
      return FUNCTION_PATTERN.matcher(reference).matches();
    }
    
    /**
     * Render the function for the appropriate database type.
     * 
     * @param reference function reference
     * @return rendered function text
     */
    private String renderFunction(final String reference)
    {
      final Matcher matcher = FUNCTION_PATTERN.matcher(reference);
      Preconditions.checkState(matcher.matches());
      
      final String name = matcher.group("name");

      // no arguments == argumentless function
      String args = (null == matcher.group("args")) ?  "" : matcher.group("args");
      final boolean hasArgs = !args.isEmpty();
      
      if (hasArgs)
      {
        // render any nested references in the arguments
        try
        {
          final StringWriter writer = new StringWriter();
          // Nested parameter references in the arguments also pass through
          // ParameterReferenceHandler, adding placeholders in order.
          _engine.evaluate(_context, writer, "", args);
          args = writer.toString();
        }
        catch (Exception e)
        {
          Throwables.propagate(e);
        }
        
        // Strips the outer parentheses, e.g. "(a, b)" becomes "a, b".
        args = args.substring(1, args.length() - 1);
      }
      
      final DbType dbType = _query.getBbDatabase().getType();
      final SQLFunctionHelper functionHelper = new SQLFunctionHelper(dbType);
      
      String renderedFunction = null;
      // Names known to the database type render as system functions; any other name is treated as
      // a user function.
      if (dbType.getFunctions().hasFunction(name))
      {
        renderedFunction = functionHelper.renderSystem(name, args);
      }
      else
      {
        renderedFunction = functionHelper.renderUser(name, !hasArgs, args);
      }
      
      return renderedFunction;
    }
  }
}
