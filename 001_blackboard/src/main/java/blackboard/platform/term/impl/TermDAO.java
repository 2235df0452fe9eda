package blackboard.platform.term.impl;

import blackboard.base.FormattedText;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleCachedDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.term.Term;
import blackboard.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides persistence services for {@link Term} objects.
 * 
 */
public class TermDAO extends SimpleCachedDAO<Term>
{
  private TermDAO()
  {
    super(Term.class, TermCache.getInstance());
    getDAOSupport().setPermissionTarget("Term");
  }

  /**
   * Get a new instance of this DAO.
   * 
   * @return a new instance of this DAO.
   */
  public static TermDAO get()
  {
    return new TermDAO();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.persist.dao.impl.SimpleCachedDAO#getMap()
   */
  @Override
  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(Term.class);
  }

  /**
   * Load {@link Term} objects. This query uses a {@link ResultHandler}
   * for specialised processing of the {@link ResultSet}.<br>
   * <br>
   * The main lines to look at are the "loadSelect" method and the "setResultHandler"
   * method call.
   * @param onlyAvailable whether to filter selection to available terms
   * @return A list of {@link Term} objects
   */
  public List<Term> loadTerms(boolean onlyAvailable)
  {
    // Load the external query
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "core/term/term.load_terms_with_course_counts");
    // "onlyAvailable" must match the parameter name used in the external query.
    query.setValue("onlyAvailable", onlyAvailable);
    query.addMap(getMap());
    // Container for results
    final List<Term> terms = new ArrayList<Term>(100);
    // Now set up the ResultHandler for processing the ResultSet. The handler
    // will be called with the ResultSet containing our database query results.
    // We will convert the ResultSet to a List<Term>
    query.setResultHandler(new ResultHandler()
    {
      // This method adds the data returned by the query to our container "terms"
      @Override
      public List<Object> processResults(SelectQuery selectQuery, ResultSet rst)
      {
        // The handler fills the outer list as a side effect and returns an empty list, so callers
        // must read "terms" and not the query's own results.
        try
        {
          // Query helper class - syntax is similar to ResultSet
          JdbcQueryHelper qh = new JdbcQueryHelper(rst);
          // Cache the column indices as they do not change between records
          int pk1Index = rst.findColumn("pk1");
          int availableIndex = rst.findColumn("available_ind");
          int coursesPerTermIndex = rst.findColumn("courses_per_term");
          int dataSrcIdIndex = rst.findColumn("data_src_pk1");
          int descriptionIndex = rst.findColumn("description");
          int descriptionFormatTypeIndex = rst.findColumn("description_format_type");
          int durationIndex = rst.findColumn("duration");
          int startDateIndex = rst.findColumn("start_date");
          int endDateIndex = rst.findColumn("end_date");
          int nameIndex = rst.findColumn("name");
          int rowStatusIndex = rst.findColumn("row_status");
          int sourcedidSourceIndex = rst.findColumn("sourcedid_source");
          int sourcedidIdIndex = rst.findColumn("sourcedid_id");
          int daysOfUseIndex = rst.findColumn("days_of_use");
          int dtmodifiedIndex = rst.findColumn("dtmodified");

          while(qh.next())
          {
            // Populate a Term from the result set
            Term term = new Term();
            term.setId(qh.getId(pk1Index, Term.DATA_TYPE));
            term.setIsAvailable(qh.getYesNo(availableIndex));
            term.setCoursesPerTerm(qh.getInt(coursesPerTermIndex));
            term.setDataSrcId(qh.getId(dataSrcIdIndex, Term.DATA_TYPE));
            // An empty format type leaves the description's type null instead of passing "" to
            // stringToType.
            String s = qh.getString(descriptionFormatTypeIndex);
            term.setDescription(new FormattedText(qh.getString(descriptionIndex),
                (StringUtil.isEmpty(s)) ? null : FormattedTextMapping.stringToType(s)));
            s = qh.getString(durationIndex);
            // An empty duration becomes a null duration instead of going to fromValue.
            term.setDuration((StringUtil.isEmpty(s)) ? null : Term.TermDuration.fromValue(s));
            term.setStartDate(qh.getCalendar(startDateIndex));
            term.setEndDate(qh.getCalendar(endDateIndex));
            term.setName(qh.getString(nameIndex));
            term.setRowStatus(qh.getInt(rowStatusIndex));
            term.setSourcedidSource(qh.getString(sourcedidSourceIndex));
            term.setSourcedidId(qh.getString(sourcedidIdIndex));
            // A null days_of_use is stored as 0.
            Integer daysOfUse = qh.getInt(daysOfUseIndex);
            term.setDaysOfUse(daysOfUse==null?0:daysOfUse);
            term.setModifiedDate(qh.getCalendar(dtmodifiedIndex));
            // Add the result to our container
            terms.add(term);
          }
          // The results are returned through the "terms" container
          return Collections.emptyList();
        }
        catch(SQLException e)
        {
          // SQLException is checked, so it is wrapped to escape processResults.
          throw new RuntimeException(e);
        }
      }
    });
    try
    {
      query.run();
      return terms;
    }
    catch(PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Load all terms with the provided name.
   * @param name the name field of the Term
   * @return The list of Terms
   */
  public List<Term> loadByName(String name)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    // This filters on exact equality, so different case or surrounding whitespace will not match.
    q.addWhere("name",name);
    return getDAOSupport().loadList(q);
  }

  /**
   * Loads a single term object by sourcedidId.
   * 
   * @param sourcedidId the sourcedid id
   * @return The term
   * @throws KeyNotFoundException if no such term exists
   * @throws PersistenceRuntimeException
   */
  public Term loadBySourcedidId(String sourcedidId) throws KeyNotFoundException,
      PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    // load expects a single row; if there is none, KeyNotFoundException is thrown.
    q.addWhere("sourcedidId", sourcedidId);
    return getDAOSupport().load(q);
  }

}
