/*
 * Adds search filters to response queries and turns result rows into submitter and evaluator
 * users. A subclass must set _query before addCriteria or addDateCriteria reads its criteria. Text
 * criteria are always built on the users alias, while date criteria use whatever alias a subclass
 * passes to the protected overload. The nested query reads each row's submitter columns and picks
 * the finished or the in-progress evaluation as the evaluator. It then hands both to addRow, which
 * each concrete subclass implements for its search type.
 */
package blackboard.platform.response.service;

import blackboard.data.user.User;
import blackboard.db.ConstraintViolationException;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.SearchOperator;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.portfolio.PortfolioExtractionHelper;
import blackboard.platform.query.Criteria;
import blackboard.util.SearchUtil;
import blackboard.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * Common query logic for all response search queries
 */
public abstract class AbstractResponseDetailQuery
{
  /**
   * This alias is passed to createBuilder by addCriteria, so name fields are resolved against the
   * table the query aliases as u.
   */
  protected static final String USERS = "u";
  /**
   * Starts null, so a subclass must assign it before criteria are added or getQuery is used.
   */
  protected SelectQuery _query = null;

  /**
   * add search criteria
   * 
   * @param field
   * @param operator
   * @param searchText
   */
  public void addCriteria(SearchField field, SearchOperator operator, String searchText)
  {
    // Text that StringUtil.notEmpty rejects adds no condition, so a blank search box leaves the
    // query unfiltered on that field.
    if(StringUtil.notEmpty(searchText))
    {
      Criteria c = _query.getCriteria();
      SearchUtil.addCriteria(c, c.createBuilder(USERS), field.getSearchFieldDefinition(), operator, searchText);
    }
  }

  /**
   * add date search criteria
   * 
   * @param field
   * @param operator
   * @param searchDate
   */
  public abstract void addDateCriteria(SearchField field, SearchOperator operator, Calendar searchDate);

  /**
   * add date search criteria
   * 
   * @param field
   * @param operator
   * @param searchDate
   * @param tableAlias
   */
  protected void addDateCriteria(SearchField field, SearchOperator operator, Calendar searchDate, String tableAlias)
  {
    // A null date adds no condition.
    if(searchDate == null)
    {
      return;
    }
    Criteria c = _query.getCriteria();
    //for Equals do a between
    if(operator.compareTo(SearchOperator.Equals) == 0)
    {      
      // Both bounds are clones, so the caller's Calendar is not changed.
      Calendar calt = (Calendar) searchDate.clone();
      Calendar calf = (Calendar) searchDate.clone();
      // For day D at 14:30, calt becomes D+1 at 00:00:00 and calf becomes D-1 at 23:59:59.999. The
      // strict GreaterThan and LessThan conditions below then keep any time on day D.
      calt.add(Calendar.DATE, 1);
      calt.set(Calendar.MINUTE, 0);
      calt.set(Calendar.HOUR_OF_DAY, 0);
      calt.set(Calendar.SECOND, 0);
      calf.add(Calendar.DATE, -1);
      calf.set(Calendar.HOUR_OF_DAY, 23);
      calf.set(Calendar.MINUTE, 59);
      calf.set(Calendar.SECOND, 59);
      calf.set(Calendar.MILLISECOND, 999);
      SearchUtil.addCriteria(c, c.createBuilder(tableAlias), field.getSearchFieldDefinition(), SearchOperator.GreaterThan, calf);
      SearchUtil.addCriteria(c, c.createBuilder(tableAlias), field.getSearchFieldDefinition(), SearchOperator.LessThan, calt);
    }
    else 
    {
      // Any other operator compares against the exact moment passed in.
      SearchUtil.addCriteria(c, c.createBuilder(tableAlias), field.getSearchFieldDefinition(), operator, searchDate);
    }
   
  }
  
  /**
   * Return the search query.
   * 
   * @return SelectQuery
   */
  public SelectQuery getQuery()
  {
    return _query;
  }
  
  
  public enum SearchType
  {
    LATEST_SUBMISSION,
    ALL_SUBMISSIONS,
    UNEVALUATED_SUBMISSIONS,
    INPROGRESS_SUBMISSIONS;

    public String getName()
    {
      return name();
    }

  }
  public enum SearchField
  {
    USERNAME(new SearchUtil.SearchFieldDefinition("UserName",SearchUtil.SearchFieldDefinition.DataType.STRING)),
    FIRSTNAME(new SearchUtil.SearchFieldDefinition("GivenName",SearchUtil.SearchFieldDefinition.DataType.STRING)),
    LASTNAME(new SearchUtil.SearchFieldDefinition("FamilyName",SearchUtil.SearchFieldDefinition.DataType.STRING)),
    EA_DATE(new SearchUtil.SearchFieldDefinition("submittedDate",SearchUtil.SearchFieldDefinition.DataType.DATE)),
    /**
     * This column name is fetched from the portfolio helper when SearchField is initialized, so
     * that factory must work before any SearchField is used.
     */
    P_DATE(new SearchUtil.SearchFieldDefinition(PortfolioExtractionHelper.Factory.getInstance().getPortfolioSubmittedDateColumnName(),SearchUtil.SearchFieldDefinition.DataType.DATE));
  
    private SearchUtil.SearchFieldDefinition _searchFieldDefinition;
  
    private SearchField(SearchUtil.SearchFieldDefinition searchFieldDefinition)
    {
      _searchFieldDefinition = searchFieldDefinition;
    }
  
    public SearchUtil.SearchFieldDefinition getSearchFieldDefinition()
    {
      return _searchFieldDefinition;
    }
  }
  protected static abstract class AbstractResponseSearchQuery extends UnmarshallSelectQuery
  {
    public static final String DEPLOYMENT_RESPONSE = "d";

    protected final Id _deploymentId;
    protected final SearchType _searchType;
    protected final DbObjectMap _instrumentMap;
    protected final DbObjectMap _instrumentReviewMap;
    /** Unmarshaller built from the first row and reused for the later rows. */
    protected blackboard.persist.impl.DbUnmarshaller _um;

    /**
     * Constructor for abstract response search query.
     */
    public AbstractResponseSearchQuery(SearchType searchType, Id deploymentId, DbObjectMap instrumentMap,
        DbObjectMap instrumentReviewMap)
    {
      // A null search type or an invalid deployment id is rejected. The two object maps are not
      // checked.
      if(searchType == null || !Id.isValid(deploymentId))
      {
        throw new IllegalArgumentException();
      }
      _deploymentId = deploymentId;
      _searchType = searchType;
      _instrumentMap = instrumentMap;
      _instrumentReviewMap = instrumentReviewMap;
    }


    /**
     * @see blackboard.persist.impl.UnmarshallSelectQuery#processRow(ResultSet)
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void processRow(ResultSet rst) throws SQLException, PersistenceException
    {
      // Only initialization happens here; the rest of this method reads columns directly and does
      // not use _um.
      if(_um == null)
      {
        _um = createUnmarshaller();
        _um.init(getContainer(), rst);
      }

      User submitter = new User();
      submitter.setId(Id.generateId(User.DATA_TYPE, rst.getLong("user_pk1")));
      submitter.setUserName(rst.getString("user_id"));
      submitter.setFamilyName(rst.getString("lastname"));
      submitter.setGivenName(rst.getString("firstname"));
      submitter.setTitle(rst.getString("title"));
      submitter.setMiddleName(rst.getString("middlename"));
      submitter.setOtherName(rst.getString("othername"));
      submitter.setSuffix(rst.getString("suffix"));

      User evaluator = new User();
      boolean evalInProgress = false;

      // evalPk and evalIPPk are the finished and in-progress evaluation keys; getInt returns 0 for
      // SQL NULL, so 0 means absent. If neither is present, the evaluator stays an empty User and
      // evalInProgress stays false.
      if(rst.getInt("evalIPPk") == 0 && rst.getInt("evalPk") > 0)
      {
        setEvaluator(evaluator, rst, "eval");
      }
      else if(rst.getInt("evalIPPk") > 0 && rst.getInt("evalPk") == 0)
      {
        evalInProgress = true;
        setEvaluator(evaluator, rst, "evalIP");
  
      }
      else if(rst.getInt("evalIPPk") > 0 && rst.getInt("evalPk") > 0)
      {
        // When both evaluations exist, the finished one wins only if it was modified strictly
        // later; equal dates pick the in-progress one.
        if(DbUtil.getCalendar(rst, "evalDateModified").compareTo(DbUtil.getCalendar(rst, "evalIPDateModified")) > 0)
        {
          setEvaluator(evaluator, rst, "eval");
        }
        else
        {
          evalInProgress = true;
          setEvaluator(evaluator, rst, "evalIP");
        }
      }
      Calendar cal = null;
      try
      {
        // The finished evaluation's date is used even when the in-progress evaluator was chosen. A
        // null column surfaces as ConstraintViolationException and leaves cal null.
        cal = DbUtil.getCalendar(rst, "evalDateModified");
      }
      catch(ConstraintViolationException cve)
      {
        // The date was null in the database no problem.
      }
      addRow(submitter, evaluator, cal, rst.getInt("eval_count"), evalInProgress);
    }

    /**
     * This method will add the row based on the search type.
     */
    protected abstract void addRow(User submitter, User evaluator, Calendar dateModified, int evalCount, boolean evalInProgress) throws PersistenceException, SQLException;
    
   /**
     * setEvaluator
     * @param evaluator
     * @param rst
     * @param prefix
     * @throws PersistenceException
     * @throws SQLException
     */ 
    public void setEvaluator(User evaluator, ResultSet rst, String prefix) throws SQLException, PersistenceException
    {
      // The prefix selects a column group: eval reads evalPk, evalUserName and so on, and evalIP
      // reads evalIPPk, evalIPUserName and so on.
      evaluator.setId(Id.generateId(User.DATA_TYPE, rst.getLong(prefix + "Pk")));
      evaluator.setUserName(rst.getString(prefix + "UserName"));
      evaluator.setFamilyName(rst.getString(prefix + "LastName"));
      evaluator.setGivenName(rst.getString(prefix + "FirstName"));
      evaluator.setMiddleName(rst.getString(prefix + "MiddleName"));
      evaluator.setTitle(rst.getString(prefix + "Title"));
      evaluator.setOtherName(rst.getString(prefix + "OtherName"));
      evaluator.setSuffix(rst.getString(prefix + "Suffix"));
    }
  }
}
