package blackboard.admin.persist.integration.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.data.course.IMembership;
import blackboard.admin.data.user.Person;
import blackboard.admin.integration.IntegrationImportContext;
import blackboard.admin.snapshot.persist.SnapshotPersister;
import blackboard.data.BbAttributes;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.datasource.DataSourceManager;
import blackboard.platform.datasource.DataSourceManagerFactory;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.UserLmsIntegration;
import blackboard.platform.integration.service.CourseIntegrationManagerEx;
import blackboard.platform.integration.service.CourseIntegrationManagerExFactory;
import blackboard.platform.integration.service.LmsIntegrationManagerExFactory;
import blackboard.platform.integration.service.UserIntegrationManagerEx;
import blackboard.platform.integration.service.UserIntegrationManagerExFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.AnnotationUtil;
import blackboard.util.StringUtil;

import java.util.List;

/**
 * Provides helper methods for integration-related PersisterEx implementations
 * 
 */
public abstract class LmsIntegrationPersister
{
  /**
   * Known entity type identifiers, kept in a central place.
   */
  static final String USER = "user";
  /**
   * Entity type identifier for courses, alongside USER.
   */
  static final String COURSE = "course";
  
  /**
   * The context is taken once, when the persister is constructed, not on each call.
   */
  protected IntegrationImportContext _ctx = IntegrationImportContext.getInstance();
  
  protected LmsIntegration _integration;

  protected LmsIntegrationPersister( LmsIntegration integration )
  {
    _integration = integration;
  }
  
  /**
   * @return the persister that this persister delegates to.
   */
  public abstract SnapshotPersister<?> getDelegatePersister();

  /**
   * Lookup order: integration records first; the native batch-uid match runs only if allowed and
   * nothing was found. Returns null when neither match succeeds.
   */
  protected Id getUserIdByLmsSourcedid( Person person,
                                        boolean allowMatchByDataSource )
      throws PersistenceException
  {
    Id result = getIntegratedUserId(person);
    
    if(result != null)
      return result;
    else if( allowMatchByDataSource )
      return getNativeUserByDataSource( person );
    else
      return null;
  }

  private Id getIntegratedUserId(Person person) throws PersistenceException
  {
    try
    {
      List<UserLmsIntegration> integrations = getUserLmsIntegrations(person);
      
      if(null == integrations || integrations.isEmpty())
        return null;
      else
      {
        // Only the first integration is used, even if several are returned.
        UserLmsIntegration userLmsIntegration = integrations.get(0);
        return userLmsIntegration.getUserId();
      }
    }
    catch(KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Matches a native user whose batch uid equals the person's sourcedid_id, but only when that
   * user's data source batch uid equals the person's sourcedid source. On success the user is also
   * linked to the hidden integration, so later lookups take the integration path.
   */
  private Id getNativeUserByDataSource(Person person) throws PersistenceException
  {
    User userByBatchUid = null;
    
    try
    {
      // First, check to see if the sourcedid_id is a native batch_uid
      String sourcedidId = getImsSourcedidId(person);
      userByBatchUid = UserDbLoader.Default.getInstance().loadByBatchUid(sourcedidId);
    }
    catch( KeyNotFoundException e )
    {
      // no-op
    }
    if(null == userByBatchUid)
      return null;
    
    // We've matched a native user with the person element passed in.
    // If the datasource doesn't match from the integrated package, then return null
    DataSourceManager dsLoader = DataSourceManagerFactory.getInstance();
    String dataSourceBatchUid = dsLoader.loadById(userByBatchUid.getDataSourceId()).getBatchUid();
    // Called on the loaded value, so a null person source just fails to match.
    if(!dataSourceBatchUid.equals(person.getSourcedidSource()))
      return null;
    
    // Hey we've got a winner!  Since we're sure all admin obj's are passed in with
    // the sourcedid set, we can automatically add the native user to the "hidden"
    // integration.
    addUserToHiddenIntegration(userByBatchUid, dataSourceBatchUid);
    return userByBatchUid.getId();
  }
  
  private void addUserToHiddenIntegration( User userByBatchUid, String dataSourceBatchUid)
  {
    LmsIntegration hiddenIntegration = LmsIntegrationManagerExFactory.getInstance().getHiddenIntegration();
    UserLmsIntegration userLmsIntegration = new UserLmsIntegration();
    userLmsIntegration.setUserId(userByBatchUid.getId());
    userLmsIntegration.setLmsIntegrationId(hiddenIntegration.getId());
    userLmsIntegration.setLmsUsername(userByBatchUid.getUserName());
    userLmsIntegration.setSourcedidSource(dataSourceBatchUid);
    userLmsIntegration.setSourcedidId(userByBatchUid.getBatchUid());
    
    UserIntegrationManagerEx instance = UserIntegrationManagerExFactory.getInstance();
    instance.saveUserIntegration(userLmsIntegration);
  }

  // Made this a protected method because it provides access to the UserLmsIntegration
  // object which is only valid in context of an LmsIntegrationPersister.  It's
  // convenient for updating the hidden integration when users are imported though.
  protected List<UserLmsIntegration> getUserLmsIntegrations( Person person )
      throws KeyNotFoundException, PersistenceException
  {
    String sourcedidId = getImsSourcedidId(person);
    List<UserLmsIntegration> lmsList = 
            UserIntegrationManagerExFactory.getInstance()
            .getUserLmsIntegrationsBySourcedid( person.getSourcedidSource(), 
                                                sourcedidId );
    // This code assumes that we won't get more than one...
    // Also make sure if offline that the user is loaded to compare datasources.
    if (lmsList != null && !lmsList.isEmpty() && _ctx.getIsOfflineImport())
    {
      UserLmsIntegration lms = lmsList.get( 0 );
      User user = UserDbLoader.Default.getInstance().loadById( lms.getUserId() );
      if (!user.getDataSourceId().equals( person.getDataSourceId() ))
      {
        // If the datasources do not match, then remove this sourcedid
        lmsList.clear();
      }    
    }
    return lmsList;
  }

  protected String getImsSourcedidId( IAdminObject obj )
  {
    return obj.getBbAttributes().getSafeString( "sourcedid_id" );
  }

  /**
   * When offline, a match counts only if its data source equals the incoming course's data source.
   * Online, any match is returned. A PersistenceException is logged and null is returned.
   */
  protected Course getExistingIntegratedCourse(CourseSite course)
  {
    Course crs = null;
    try
    {
      crs = CourseIntegrationManagerExFactory.getInstance()
              .getCourseBySourcedid(_integration.getId(), 
                                    course.getSourcedidSource(), 
                                    getImsSourcedidId( course ));
      if(crs == null)
        return null;
      
      if( !_ctx.getIsOfflineImport() )
        return crs;

      // In offline mode both datasources must match to be an EXISTING course, otherwise
      // we are creating a new course that has the same natural key as an existing course
      if ( crs.getDataSourceId().equals( course.getDataSourceId() ))
      {
        return crs;
      }
      else
      {
        return null;
      }
    }
    catch( PersistenceException e )
    {
      LogServiceFactory.getInstance().logError("Unexpected exception", e);
    }
    return crs;
  }
  
  /**
   * Applies the context prefix, or the suffix only if there is no prefix, to every listed
   * attribute and writes each value back. It returns true if a prefix or suffix was applied.
   */
  protected boolean resolveIdentifier( IAdminObject obj, String ...attDefIds )
  {
    boolean resolutionApplied = false;
    
    for (String attDefId : attDefIds)
    {
      String uid = obj.getBbAttributes().getSafeString( attDefId );
      
      if (StringUtil.notEmpty( _ctx.getResolutionFormattingPrefix() ))
      {
        uid = _ctx.getResolutionFormattingPrefix() + uid;
        resolutionApplied = true;
      }
      else if (StringUtil.notEmpty( _ctx.getResolutionFormattingSuffix() ))
      {
        uid = uid + _ctx.getResolutionFormattingSuffix();
        resolutionApplied = true;
      }
      obj.getBbAttributes().setString(attDefId, uid );
    }
    return resolutionApplied;
  }

  /**
   * Given an IMembership object, will load the given course and resolve the corresponding
   * batchUid on any of the given attributes. It doesn't matter whether the attribute is set to the source id 
   * or the native id since batchUid has a 1-1 mapping with both.
   * 
   * @param memObj
   * @throws PersistenceException if unable to resolve batchUid
   */
  protected void resolveBatchUid(IMembership memObj, String sourcedidSourceAttrib, String sourcedidIdAttrib) throws PersistenceException
  {
    // Stores null into the attribute when no sourcedid id was set.
    String batchUid = loadBatchUidForCourse(memObj, sourcedidSourceAttrib, sourcedidIdAttrib);
    memObj.getBbAttributes().setString(sourcedidIdAttrib, batchUid);
  }

  protected String loadBatchUidForCourse(IMembership memObj, String sourcedidSourceAttrib, String sourcedidIdAttrib)
      throws PersistenceException
  {
    Course course = loadCourseBySourcedId(memObj, sourcedidSourceAttrib, sourcedidIdAttrib);
    if(null == course)
      return null;

    return course.getBatchUid();
  }

  /**
   * Retrieves course by course identification from the given membership
   *
   * @param memObj whose source id and id belongs to that enrolled course.
   * @param sourcedidSourceAttrib bb attribute that maps to sourcedid_source
   * @param sourcedidIdAttrib bb attribute that maps to sourcedid_id
   * @return the course, or null if no sourcedid id is set
   * @throws PersistenceException if the sourcedid does not map to a valid group..
   */
  protected Course loadCourseBySourcedId(IMembership memObj,
      String sourcedidSourceAttrib, String sourcedidIdAttrib)
      throws PersistenceException
  {
    BbAttributes bbAttribs = memObj.getBbAttributes();
    String sourcedidId = bbAttribs.getString(sourcedidIdAttrib);
    String sourcedidSource = bbAttribs.getString(sourcedidSourceAttrib);

    // Only a missing id returns null. A present id that matches no course throws, and a null
    // source is passed through to the lookup.
    if (null == sourcedidId)
    {
      return null;
    }
    else
    {
      CourseIntegrationManagerEx courseIntMgr = CourseIntegrationManagerExFactory
          .getInstance();
      Course course = courseIntMgr.getCourseBySourcedid(_integration.getId(),
          sourcedidSource, sourcedidId);
      if (null == course)
      {
        throw new PersistenceException("Could not find course with sourcedid ("
                                       + sourcedidSource + ", " + sourcedidId + ")");
      }

      return course;
    }
  }

  /**
   * Truncates so that the value plus the resolution string fits the field's max length. For
   * example, with a max of 100 and a 4-character resolution string, the value is cut to 96 before
   * the string is applied. A max length of -1 means the limit is unknown and the call throws.
   */
  protected String resolveIdConflict( String stringToResolve, 
                                      Class<? extends IAdminObject> objType,
                                      String fieldGetterMethod )
  {
    int maxLength = AnnotationUtil.getMaxLength( objType, fieldGetterMethod );
    if (-1 == maxLength)
    {
      throw new IllegalArgumentException( "Couldn't determine maxLength for " 
                                          + fieldGetterMethod );
    }
    // Now apply the resolution string...
    LmsIntegration.ResolutionStringType strType = _integration.getResolutionStringType(); 
    int resolutionLength = StringUtil.valueOf(_integration.getResolutionString(), "").length();
    String result = StringUtil.truncateString(stringToResolve, maxLength - resolutionLength, "");
    return strType.apply( result, _integration.getResolutionString() );
  }
}
