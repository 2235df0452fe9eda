/*
 * Reads and writes grading schemas (the gradebook_translator rows) for a course, along with their
 * symbol rows, which are handled through GradingSchemeSymbolDAO. Loads work in three ways:
 * hand-written JDBC read by column position, named external queries whose row handlers add extra
 * columns, and mapped join queries whose rows are grouped in memory. Several loads can widen the
 * course filter to the parent courses a course is crosslisted into. Writing a schema persists it
 * first, so its id exists before its symbol rows are deleted and reinserted.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.Course;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.RowVersion;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.GradingSchemaSymbol;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GradingSchemaDAO extends SimpleDAO<GradingSchema>
{
  /**
   * Creates a new instance of GradingSchemaDAO.
   */
  public static GradingSchemaDAO get()
  {
    // Each call builds a new DAO; no instance is cached.
    return new GradingSchemaDAO();
  }

  public GradingSchemaDAO()
  {
    super(GradingSchema.class, "GradingSchema");
  }

  public DbObjectMap getMap()
  {
    // The mapping comes from the annotations on GradingSchema, and the join queries here and in
    // the symbol DAO rely on it.
    return AnnotationMappingFactory.getMap(GradingSchema.class);
  }

  public List<GradingSchema> loadByCourseIdAndTitle(Id courseId, String title, boolean onlySystemDefined)
  {
    // Delegates with considerCrosslisted false, so only schemas stored directly on courseId match.
    return loadByCourseIdAndTitle(courseId, title, onlySystemDefined, false);
  }

  public List<GradingSchema> loadByCourseIdAndTitle(Id courseId, String title, boolean onlySystemDefined, boolean considerCrosslisted)
  {
    // The loop below reads columns back by position (1 is the course id through 10, the numeric
    // flag), so the select list order must stay in step with those getters. Parameter 1 is always
    // the title, and the text ends in a space so appended clauses join cleanly.
    StringBuilder query = new StringBuilder("SELECT t.crsmain_pk1 t__crsmain_pk1, t.description t__description, t.version t__version, t.user_defined t__user_defined, "
        + "t.pk1 t__pk1, t.title t__title, t.scale_type t__scale_type, t.table_ind t__table_ind, "
        + "t.percentage_ind t__percentage_ind, t.numeric_ind t__numeric_ind, t.pk1 t__pk1 FROM gradebook_translator t WHERE  ( t.title =  ?  ) ");
    if (onlySystemDefined)
    {
      // Keeps only system-defined schemas, whose user_defined flag is 'N'.
      query.append("AND t.user_defined= 'N'");
    }
    JdbcQueryHelper graderQuery;
    if (considerCrosslisted)
    {
      // The subquery yields the parent courses that course_course rows name courseId a child of,
      // or courseId itself when it has no such row. Example: child course 7 with parent 3 matches
      // schemas on course 3 only, while a course 5 with no crosslisting matches schemas on 5.
      query.append(" AND t.crsmain_pk1 IN " +
          "(SELECT cm1.pk1 cm1__pk1 FROM course_main cm1 LEFT OUTER JOIN course_course cc1 ON (cc1.crsmain_parent_pk1=cm1.pk1) WHERE ((cc1.crsmain_pk1= ?  OR ((SELECT cc2.pk1 cc2__pk1 FROM course_course cc2 " +
          "WHERE (cc2.crsmain_pk1= ? )) IS NULL AND cm1.pk1= ? ))))");
      graderQuery = new JdbcQueryHelper(query.toString());
      graderQuery.setString(1, title);
      // The same course id fills all three placeholders of the subquery, positions 2 to 4.
      graderQuery.setId(2, courseId);
      graderQuery.setId(3, courseId);
      graderQuery.setId(4, courseId);
    }
    else
    {
      query.append(" AND t.crsmain_pk1 = ? ");
      graderQuery = new JdbcQueryHelper(query.toString());
      graderQuery.setString(1, title);
      graderQuery.setId(2, courseId);
    }

    try
    {
      List<GradingSchema> results = new ArrayList<>();
      graderQuery.executeQuery();
      while (graderQuery.next())
      {
        // Builds one schema per row; symbols are not loaded here, so callers get schemas without
        // symbols.
        GradingSchema result = new GradingSchema();
        result.setCourseId(graderQuery.getId(1, Course.DATA_TYPE));
        result.setDescription(graderQuery.getString(2));
        // The version column arrives as a string and is wrapped as a RowVersion.
        result.setVersion(new RowVersion(graderQuery.getString(3)));
        result.setUserDefined(graderQuery.getYesNo(4));
        result.setId(graderQuery.getId(5, GradingSchema.DATA_TYPE));
        result.setTitle(graderQuery.getString(6));
        // scale_type holds a short name that the enum maps back to a Type.
        result.setScaleType(BaseGradingSchema.Type.fromShortName(graderQuery.getString(7)));
        result.setTabular(graderQuery.getYesNo(8));
        result.setPercentage(graderQuery.getYesNo(9));
        result.setNumeric(graderQuery.getYesNo(10));
        results.add(result);
      }
      return results;
    }
    catch (PersistenceRuntimeException e)
    {
      // Logs the failure and rethrows the same exception, so callers still see it.
      LogServiceFactory.getInstance().logError("Failed to load grading schemas", e);
      throw e;
    }
    finally
    {
      // Closes the helper on every path, whether the load succeeded or failed.
      graderQuery.close();
    }
  }


  public List<GradingSchema> getGradingSchemeForCourse(Id courseId, long bookVersionNumber) throws PersistenceRuntimeException
  {
    // Runs a named external query whose mapped columns fill each schema, plus an inuse count for
    // the given gradebook version.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.get_schemas_with_inuse", getMap());
    query.setValue("crsmain_pk1", courseId);
    query.setValue("version", bookVersionNumber);
    query.setRowHandler(new RowHandler()
    {
      @Override
      public Object processRow(SelectQuery innerQuery, ResultSet rst) throws SQLException, PersistenceException
      {
        GradingSchema s = (GradingSchema) ((ExternalSelectQuery) innerQuery).getUnmarshaller().unmarshall();
        // An inuse count above zero marks the schema in use; zero leaves it not in use.
        s.setInuse(DbUtil.getInteger(rst, "inuse") > 0);
        return s;
      }
    });

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      // Checked persistence failures are rethrown unchecked, matching the declared
      // PersistenceRuntimeException.
      throw new PersistenceRuntimeException(e);
    }

    // The results hold whatever the row handler returned, here GradingSchema objects.
    List<GradingSchema> results = query.getResults();
    return results;
  }

  public List<GradingSchema> getGradingSchemaByCourse(Id courseId)
  {
    return getGradingSchemaByCourse(courseId, false);
  }

  public List<GradingSchema> getGradingSchemaByCourse(Id courseId, boolean considerCrosslisted)
  {
    // A null or unset course id is rejected before any query is built.
    if (courseId == null || !courseId.isSet())
    {
      throw new IllegalArgumentException("courseId=" + courseId);
    }

    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), "t");
    // The left outer join keeps schemas that have no symbols; for those, the symbol half of the
    // row is null.
    query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, GradingSchemeSymbolDAO.get().getMap(), "s", "gradingSchemaId", "id", true);

    Criteria c = query.getCriteria();
    if (considerCrosslisted)
    {
      // Widens the filter to the course ids from the crosslisting subquery built for courseId.
      DbObjectMapSubquery subq = QueryUtil.getParentCourseIdSubQuery(query, courseId);
      c.add(c.in("courseId", subq));
    }
    else
    {
      c.add(c.createBuilder("t").equal("courseId", courseId));
    }

    // Because of the join, each row comes back as a list holding the schema at index 0 and its
    // symbol, or null, at index 1.
    List output = getDAOSupport().loadList(query);

    // Build schema and symbols from output

    Map<Id, GradingSchema> schemaMap = new HashMap<>();
    Map<Id, List<GradingSchemaSymbol>> symbolMap = new HashMap<>(); // Key is GradingSchema id


    for (List list : (List<List>) output)
    {
      GradingSchema gs = (GradingSchema) list.get(0);
      GradingSchemaSymbol gss = (GradingSchemaSymbol) list.get(1);

      // Save grading schema if not processed
      Id gsId = gs.getId();
      // A schema repeats once per symbol row. Only the first copy is kept, and later symbols
      // attach to it through its id.
      if (!schemaMap.containsKey(gsId))
      {
        schemaMap.put(gsId, gs);
      }

      // Add symbols to gradingSchemaId based on id
      Id gssId = gss == null ? null : gss.getId();
      // Skips the null or unset symbol that the left join yields for a schema with no symbols.
      if (gssId != null && gssId.isSet())
      {
        if (symbolMap.containsKey(gsId))
        {
          symbolMap.get(gsId).add(gss);
        }
        else
        {
          List<GradingSchemaSymbol> l = new ArrayList<>();
          l.add(gss);
          symbolMap.put(gsId, l);
        }
      }
    }

    // Merge schema map with symbol map to output list
    List<GradingSchema> results = new ArrayList<>();
    // Example: rows (S1,a), (S1,b), (S2,null) give S1 with symbols [a, b] and S2 with none. The
    // output order follows the HashMap, not the query.
    for (Map.Entry<Id, GradingSchema> entry : schemaMap.entrySet())
    {
      GradingSchema gs = entry.getValue();
      List<GradingSchemaSymbol> l = symbolMap.get(gs.getId());
      // Schemas without symbols keep whatever symbol list they already had; an empty list is never
      // set.
      if (l != null && l.size() > 0)
      {
        gs.setSymbols(l);
      }

      results.add(gs);
    }

    return results;
  }

  public void createGradingSchema(GradingSchema schema)
  {
    // Persisting first gives a new schema its id, which the symbol delete and inserts below need.
    persist(schema);

    GradingSchemeSymbolDAO gradebookSymDAO = new GradingSchemeSymbolDAO();

    // Remove symbols for this grading schema if any
    gradebookSymDAO.deleteBySchemaId(schema.getId());

    // Insert any symbols belonging to the schema
    List<GradingSchemaSymbol> symbols = schema.getSymbols();
    // Symbols are stored only for tabular schemas; for other types, the delete above leaves none.
    if (schema.isTabular() && symbols != null)
    {
      for (Iterator<GradingSchemaSymbol> it = symbols.iterator(); it.hasNext();)
      {
        GradingSchemaSymbol s = it.next();
        // Each symbol is pointed at this schema before it is saved.
        s.setGradingSchemaId(schema.getId());
        gradebookSymDAO.persist(s);
      }
    }
  }

  public List<String> getGradingSchemeForCourseByName(Id courseId, String name) throws PersistenceRuntimeException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "gradebook2/gradebook/gradebook.get_schemas_names_in_course", getMap());

    // The course id is passed as its pk1 string, and the name is passed as the title for the named
    // query.
    query.setValue("crsmain_pk1", IdWrapper.getPk1AsSqlString(courseId));
    query.setValue("title", name);
    query.setRowHandler(new RowHandler()
    {
      @Override
      public Object processRow(SelectQuery innerQuery, ResultSet rst) throws SQLException
      {
        // Only the title column is returned, so the result is a list of names that is empty when
        // nothing matches.
        return rst.getString("title");
      }
    });

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    List<String> results = query.getResults();
    return results;
  }

  public GradingSchema loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceRuntimeException

  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria c = query.getCriteria();

    // Both criteria must hold: batchUid must be non-null and must equal the argument.
    c.add(c.isNotNull("batchUid"));
    c.add(c.equal("batchUid", batchUid));
    return getDAOSupport().load(query);
  }

  // private data members
  private static final String GET_SCHEMAS_WITH_INUSE_QUERY = "gradebook2/gradebook/gradebook.get_schemas_with_inuse";
  private static final String GET_SCHEMAS_NAMES_IN_COURSE = "gradebook2/gradebook/gradebook.get_schemas_names_in_course";
}
