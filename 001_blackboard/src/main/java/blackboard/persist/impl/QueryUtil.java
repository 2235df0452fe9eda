package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.db.DbTypeDML;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.impl.CourseCourseDbMap;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.impl.external.ExternalQueryHelper;
import blackboard.persist.impl.external.StatementPreparer;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.persist.impl.mapping.query.SimpleDbMappingQueryContext;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.Junction;
import blackboard.platform.query.impl.SimpleCriteria;
import blackboard.util.CollectionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collection of static methods useful for queries
 */
public class QueryUtil
{
  /**
   * Create a query to select objects based on their Id
   */
  public static SimpleSelectQuery buildInSelectQuery(List<Id> ids, DbObjectMap map, String alias)
    throws PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(map, "o");
    Criteria idFilter = q.getCriteria();
    CriterionBuilder cb = idFilter.createBuilder();
    // The alias given here names the column in the 'in' clause. The query itself is always built
    // with the alias "o".
    idFilter.add(buildInClause(cb, alias, ids));
    return q;
  }

  /**
   * Build an 'in' clause using the given CriterionBuilder against the specified column/column defn.
   *
   * <p>If the number of values is larger than the parameter limit of the default database, an
   * {@code id in (1,2,3..n) or id in (n+1, n+2, n+3...o) or ...} sql clause will be produced instead.
   *
   * @param cb the criterion builder to use to generate the 'in' clause.
   * @param columnDef the column/expression (Ex. {@code foo.id}, or
   *  {@code lower(bar)}) to use for testing in the clause.
   * @param values the values to include in the 'in' clause.
   * @return an 'in' expression utilizing the given value(s)
   */
  public static <T> Junction buildInClause(CriterionBuilder cb, String columnDef, List<T> values)
    throws PersistenceRuntimeException
  {
    DbTypeDML     dml = BbDatabase.getDefaultInstance().getType().getDML();
    // slice the values into groups no larger than the database's 'in' parameter limit and join them with an or.
    int           batchSize = dml.getDefaultInExpressionParameterLimit();
    List<List<T>> valueGroups = CollectionUtils.splitListIntoGroups(values, batchSize);

    List<Criterion> criteria = new ArrayList<Criterion>();
    for(Iterator<List<T>> i = valueGroups.iterator(); i.hasNext();)
    {
      List<T> value = i.next();
      criteria.add(cb.in(columnDef, value.toArray()));
    }

    // The clause is always an OR junction, even when there is only one group. Callers can
    // therefore treat the result uniformly.
    return cb.or(criteria.toArray(new Criterion[criteria.size()]));
  }
  /**
   * Return a subquery over courses aliased "cm1" that selects the Ids of the courses which are parents of the
   * given course, or the given course itself when it has no parent relationship.
   */
  public static DbObjectMapSubquery getParentCourseIdSubQuery(Query masterQuery, Id courseId)
  {
    DbObjectMapSubquery subq1 = new DbObjectMapSubquery(masterQuery, CourseDbMap.MAP, "cm1", "id");
    subq1.addJoin(SimpleJoinQuery.JoinType.LeftOuter, CourseCourseDbMap.MAP, "cc1", "ParentCourseId", "id", false);

    DbObjectMapSubquery subq2 = new DbObjectMapSubquery(masterQuery, CourseCourseDbMap.MAP, "cc2", "id");
    Criteria c = subq2.getCriteria();
    c.add(c.createBuilder("cc2").equal("ChildCourseId", courseId));

    c = subq1.getCriteria();
    // A row matches when its link names the course as child, which makes it the parent. It also
    // matches when the course is the row itself and the course has no parent link at all.
    c.add(c.or(c.createBuilder("cc1").equal("ChildCourseId", courseId),
               c.and(c.createBuilder().isQueryNull(subq2),
                     c.createBuilder("cm1").equal("id", courseId))));

    return subq1;
  }

  /**
   * Create a criteria which constraints the values for the provided identifier to those values
   * in the given list.
   */
  public static final Criteria createInCriteria(DbObjectMap map, String alias, String identifierDef, List<?> values)
  {
    SimpleDbMappingQueryContext qc = new SimpleDbMappingQueryContext();
    qc.registerMap(alias, map);
    // This criteria has its own context that registers only the given alias. It is therefore built
    // independently of any query.
    Criteria c = new SimpleCriteria(qc);

    c.add(buildInClause(c.createBuilder(alias), identifierDef, values));

    return c;
  }

  /**
   * Create a statement preparer which can be used to bind to a {@link ModificationQuery}.  Each of the provided
   * Criteria will be bound in sequence.
   */
  public static final StatementPreparer createStatementPreparer(Criteria... cArray)
  {
    return createStatementPreparer(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, cArray);
  }

  /**
   * Create a statement preparer which can be used to bind to a {@link ModificationQuery}.  Each of the provided
   * Criteria will be bound in sequence.
   */
  public static final StatementPreparer createStatementPreparer(final int type, final int concurrency, final Criteria... cArray)
  {
    return new StatementPreparer()
    {
        public PreparedStatement execute(ExternalQueryHelper helper, Connection con) throws SQLException, PersistenceException
        {
          // The cursor type and concurrency are fixed when the statement is prepared, because they
          // cannot be changed afterwards.
          PreparedStatement stmt = con.prepareStatement(helper.getSql(), type, concurrency);
          // The helper binds its own parameters first. The count it returns seeds the index, so
          // the criteria placeholders continue right after the helper's.
          BindIndex idx = new BindIndex(helper.bind(stmt));
          if (cArray != null && cArray.length > 0)
          {
            for (Criteria c : cArray)
            {
              // Null entries in the array are skipped without consuming any bind positions.
              if (c != null)
                c.bind(stmt, idx);
            }
          }
          return stmt;
        }
    };
  }
}
