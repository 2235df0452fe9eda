package blackboard.admin.persist.integration.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.AdminCourseCourse;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.persist.course.AdminCourseCoursePersister;
import blackboard.admin.persist.course.CourseSitePersister;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.SnapshotPersister;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseCourseDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.integration.CourseLmsIntegration;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.service.CourseIntegrationManager;
import blackboard.platform.integration.service.CourseIntegrationManagerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Persists AdminCourseCourse objects so that integration events/logs are captured.
 * 
 */
public class CourseCourseLmsIntegrationPersister extends LmsIntegrationPersister implements SnapshotPersister<AdminCourseCourse>
{
  /**
   * Attribute key under which validateCrosslisting stores the parent's converted flag, read back
   * by finalizeForIntegratedImport after the delegate save.
   */
  private static final String COURSE_CONVERSION_STATUS = "COURSE_CONVERSION_STATUS";
  /**
   * Attribute key that keeps the child's incoming sourcedId, because resolveChildCourse overwrites
   * "ChildGroupSourcedid" with the child's batch uid.
   */
  private static final String CHILD_LMS_SOURCEDID_ID = "CHILD_LMS_SOURCEDID_ID";
  private AdminCourseCoursePersister _internalPersister = null;
  private Authority _authority = null;
  
  /**
   * Every SnapshotPersister call not handled here is forwarded to the given persister; the
   * authority supplies the logger for license warnings.
   */
  public CourseCourseLmsIntegrationPersister(LmsIntegration integration, AdminCourseCoursePersister persister, 
                                             Authority authority)
  {
    super(integration);
    _internalPersister = persister;
    _authority = authority;
  }
  
  public SnapshotPersister<?> getDelegatePersister()
  {
    return _internalPersister;
  }
  
  public void closeSession(String strSessionId) throws PersistenceException,
      KeyNotFoundException
  {
    _internalPersister.closeSession(strSessionId);
  }

  public String createSession(String dataSourceBatchUid)
      throws PersistenceException
  {
    return _internalPersister.createSession(dataSourceBatchUid);
  }

  public void createSession(String dataSourceBatchUid, String sessionId)
      throws PersistenceException
  {
    _internalPersister.createSession(dataSourceBatchUid, sessionId);
  }

  public Results remove(List<AdminCourseCourse> objList)
      throws PersistenceException
  {
    return _internalPersister.remove(objList);
  }

  /**
   * Wraps the single object in a list so it takes the same validation and license filtering as a
   * batch. Only the first recorded error is rethrown; the object cannot be filtered out by the
   * license check without an error, so an empty result just means nothing was written.
   */
  public void save(IAdminObject obj, String strSessionId)
      throws PersistenceException, KeyNotFoundException, ValidationException
  {
    List<AdminCourseCourse> myList = new ArrayList<AdminCourseCourse>();
    myList.add((AdminCourseCourse)obj);
    Results myResults = save( myList, strSessionId );
    if (myResults.getErrorCount() > 0)
    {
      throw new PersistenceException( myResults.getError(0).getException() );
    }
  }

  /**
   * Order matters: identifiers are resolved to batch uids before the license check, which loads
   * courses by those uids, and finalization runs after the delegate save. Objects that fail
   * validation go into the results as errors and are never sent to the delegate.
   */
  public Results save(List<AdminCourseCourse> objList, String strSessionId)
      throws PersistenceException
  {
    Results results = new Results();
    
    // First check to make sure that the membership objects identify valid
    // parent and child groups
    List<AdminCourseCourse> filteredObjects = resolveIdentifiersAndValidate( results, objList );

    // Filter out anything that cannot be edited with the current license
    filteredObjects = getEditableObjects( filteredObjects );
    
    Results persisterResults = _internalPersister.save( filteredObjects,
                                                        strSessionId );
    results.addAllResults( persisterResults );
    
    // Id's are now set on the object, so it's safe to do any post-processing.
    finalizeObjects( results, filteredObjects );
    return results;
  }

  /**
   * Returns only the objects whose parent and child both resolve and pass the crosslisting checks.
   * A failure on one object is recorded against that object and does not stop the rest.
   */
  private List<AdminCourseCourse> resolveIdentifiersAndValidate( Results errorResults, 
                                                                 List<AdminCourseCourse> objList )
  {
    List<AdminCourseCourse> allowed = new ArrayList<AdminCourseCourse>();
    
    for (AdminCourseCourse memObj : objList)
    {
      try
      {
        Course parentCourse = resolveParentCourse( memObj );
        
        Course childCourse  = resolveChildCourse( memObj );
        
        // Validate crosslisting
        validateCrosslisting( memObj, parentCourse, childCourse );
        // We passed all our tests, allow the object/
        allowed.add( memObj );
      }
      catch( PersistenceException pe )
      {
        errorResults.addError( memObj, pe );
      }
    }
    
    return allowed;
  }

  /**
   * Rewrites "GroupSourcedid" from the incoming sourcedId to the parent's batch uid, so the
   * delegate persister sees native keys. A missing sourcedId throws here; an unknown one throws
   * from loadCourseBySourcedId.
   */
  private Course resolveParentCourse( AdminCourseCourse memObj )
      throws PersistenceException
  {
    // Attribute names are fixed strings and must match those set on the incoming object.
    Course parentCourse = loadCourseBySourcedId(memObj, "GroupSourcedidSource", 
        "GroupSourcedid");
   
    if (null == parentCourse)
    {
      throw new PersistenceException( "No sourcedId specified for parent course" );
    }
    else
    {
      memObj.setParentBatchUid(parentCourse.getBatchUid());
      memObj.getBbAttributes().setString( "GroupSourcedid", 
                                          parentCourse.getBatchUid() );
    }
    return parentCourse;
  }

  private Course resolveChildCourse( AdminCourseCourse memObj )
      throws PersistenceException
  {
    // Must run after resolveParentCourse within the loop, but its result does not depend on it.
    Course childCourse = loadCourseBySourcedId(memObj, "ChildGroupSourcedidSource", 
        "ChildGroupSourcedid");

    if (null == childCourse)
    {
      throw new PersistenceException( "No sourcedId specified for child course" );
    }
    else
    {
      // Cache a copy of the original sourcedId, we need it for offline.
      String lmsSourcedId = memObj.getBbAttributes().getString( "ChildGroupSourcedid" );
      // Must be saved before the next lines overwrite "ChildGroupSourcedid" with the batch uid.
      memObj.getBbAttributes().setString( CHILD_LMS_SOURCEDID_ID, lmsSourcedId );
      
      memObj.setChildBatchUid( childCourse.getBatchUid() );
      memObj.getBbAttributes().setString( "ChildGroupSourcedid", childCourse.getBatchUid() );
    }
    return childCourse;
  }

  /**
   * Both courses must be integrated and share the same converted state. The parent's state is
   * stored on the object for use after the save.
   */
  private void validateCrosslisting( AdminCourseCourse adminObj, 
                                     Course parentCourse,
                                     Course childCourse )
      throws PersistenceException
  {
    CourseIntegrationManager courseIntMgr = CourseIntegrationManagerFactory.getInstance();
    
    CourseLmsIntegration parentCourseInt = courseIntMgr.getCourseIntegration( parentCourse.getId() );
    if (null == parentCourseInt)
    {
      throw new PersistenceException( "No integrated parent found" );
    }
    CourseLmsIntegration childCourseInt  = courseIntMgr.getCourseIntegration( childCourse.getId() );
    if (null == childCourseInt)
    {
      throw new PersistenceException( "No integrated child found" );
    }
    // When the flags differ exactly one is true, so one of the two branches always throws.
    if (parentCourseInt.isConverted() != childCourseInt.isConverted())
    {
      if (parentCourseInt.isConverted())
      {
        throw new PersistenceException( "Cannot crosslist when parent is converted and child is not" );
      }
      else if (childCourseInt.isConverted())
      {
        throw new PersistenceException( "Cannot crosslist when child is converted and parent is not" );
      }
    }
    
    // Cache the "convertedness" of this import.  We won't have this capability
    // later on, but we need it for automatically converting the child course,
    // if it is a converted xlist
    adminObj.getBbAttributes().setBoolean( COURSE_CONVERSION_STATUS, 
                                           parentCourseInt.isConverted() );
  }

  /**
   * Different licenses support different levels of CourseCourse editing.  We've
   * already established that the integration can handle this entity type.  However,
   * the updates may not be supported by the current license, and if that's the case
   * they won't happen,
   * @param obj - The snapshot object to evaluate.
   * @return - returns TRUE if the object can be edited, FALSE otherwise.
   * @throws PersistenceException thrown if something unexpected happens during
   * loading.
   */
  private boolean licenseAllowsObjectImport( AdminCourseCourse obj )
      throws PersistenceException
  {
    // With the enterprise platform license every object passes. Without it, only links that do not
    // yet exist pass, so new crosslists can be inserted but existing ones are never updated.
    if (!LicenseManagerFactory.getInstance().isLicensed( LicenseComponent.ENTERPRISE_PLATFORM ))
    {
      try
      {
        Course parent = CourseDbLoader.Default.getInstance().loadByBatchUid( obj.getParentBatchUid() );
        Course child  = CourseDbLoader.Default.getInstance().loadByBatchUid( obj.getChildBatchUid() );
        // Throws KeyNotFoundException when the parent-child link is absent, and that is the path
        // that allows the import.
        CourseCourseDbLoader.Default.getInstance().loadByParentChildIds( parent.getId(), child.getId() );
        // If we got here, then all according to keys snapshot object should
        // be updated.  But, our license disallows that, so we won't.
      
        String str = "Current license does not allow edit of crosslisted " +
        		"information for [parent,child] [%s,%s].  This record will not be updated.";
        str = String.format( str, parent.getBatchUid(), child.getBatchUid() );
        _authority.getLogger().logWarning( str );
        return false;
      }
      catch( KeyNotFoundException knf )
      {
        // No node in platform.  So allow the insert to happen.
        return true;
      }
    }
    return true;
  }

  /**
   * Remove objects from the list that cannot be edited with the current license
   * @param objList
   * @return Returns the editable objects from the list.
   * @throws PersistenceException
   */
  private List<AdminCourseCourse> getEditableObjects( List<AdminCourseCourse> objList )
      throws PersistenceException
  {
    // Any PersistenceException from the license check aborts the whole batch instead of being
    // recorded against one object.
    List<AdminCourseCourse> filteredList = new ArrayList<AdminCourseCourse>();
    for (AdminCourseCourse obj : objList)
    {
      if (licenseAllowsObjectImport( obj ))
      {
        filteredList.add( obj );
      }
    }
    return filteredList;
  }

  /**
   * Errors here are added to results after the delegate has already saved, so an object can count
   * as saved and also report an error.
   */
  private void finalizeObjects( Results errorResults, List<AdminCourseCourse> filteredObjects )
  {
    // Finalize each object separately so that an error is reported against the object it belongs to
    for (AdminCourseCourse obj : filteredObjects)
    {
      try
      {
        finalizeXListChild( obj );
      }
      catch( Exception e )
      {
        errorResults.addError( obj, e );
      }
    }
  }

  private void finalizeXListChild( AdminCourseCourse objInput )
    throws PersistenceException, ValidationException
  {
    if( _ctx.getIsOfflineImport() )
    {
      finalizeForOfflineImport( objInput );
    }
    else
    {
      finalizeForIntegratedImport( objInput );
    }
  }

  /**
   * Does nothing when there is no integration in the context or when crosslist exclusion is set.
   */
  private void finalizeForOfflineImport( AdminCourseCourse objInput )
      throws PersistenceException
  { 
    if ( (_ctx.getIntegration() != null) && ( !_ctx.getExcludeXlistOption()))
    {
      try
      {
        // Disable the crosslisted child course
        CourseSite crs = new CourseSite();
        crs.setBatchUid( objInput.getChildGroupBatchUid() );
        // Enterprise licenses disable the child row; otherwise the child is only made unavailable.
        if ( LicenseManagerFactory.getInstance().isLicensed( LicenseComponent.ENTERPRISE_PLATFORM ) )
        {
          crs.setRowStatus( IAdminObject.RowStatus.DISABLED );
        }
        else
        {
          crs.setIsAvailable( false );
        }
  
        CourseSitePersister.Default.getInstance().update( crs );
      }
      catch ( PersistenceException pe )
      {
        // Rethrown unchanged so that it is not wrapped by the general catch below.
        throw pe;
      }
      catch ( Exception e )
      {
        throw new PersistenceException( "XList finalization failed.", e );
      }
    }
  }

  private void finalizeForIntegratedImport( AdminCourseCourse objInput )
    throws PersistenceException, ValidationException
  {
    // A null value (the attribute never set) does not return early, so the child is updated in
    // that case too.
    Boolean coursesAreConverted = objInput.getBbAttributes().getBoolean( COURSE_CONVERSION_STATUS );
    if (Boolean.FALSE.equals( coursesAreConverted ))
    {
      return;
    }
    
    // The course really should be flagged as a valid crosslisting.  We need
    // to set SourceId source and RowStatus...
    Course child = CourseDbLoader.Default.getInstance().loadByBatchUid( objInput.getChildBatchUid() );
    String lmsSourcedId = objInput.getBbAttributes().getString( CHILD_LMS_SOURCEDID_ID );
    // Writes the cached incoming child sourcedId into the child's "SourcedidSource" attribute.
    child.getBbAttributes().setString( "SourcedidSource", lmsSourcedId );
    child.getBbAttributes().setInteger( "RowStatus", 2 );
    CourseDbPersister.Default.getInstance().persist( child );
  }

}
