/*
 * Gives default answers for most ScoreProviderTool methods, so a concrete tool implements
 * getHandle and overrides only what differs. Every supports method here returns false except
 * supportsGradeCenterPointsChange. Lookups of URLs, type names, activity types and content
 * validity return null. getContentHandlerHandle reuses getHandle, and handleNeedsGrading throws
 * unless a subclass replaces it.
 */
package blackboard.platform.gradebook2;

import blackboard.base.NameValue;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Base helper to provide defaults for many of the methods of ScoreProviderTool.
 *
 */
public abstract class BaseScoreProviderTool implements ScoreProviderTool {
    /**
     * @see blackboard.platform.gradebook2.ScoreProviderTool#getActivityTypes()
     */
    public Collection<NameValue> getActivityTypes() {
        // Returns null rather than an empty collection, so callers must check for null.
        return null;
    }

    protected static final String ACTION_GRADE_WITH_USER_NAMES_HIDDEN = "cmGradeWithUserNamesHidden";
        
    /**
     * @see blackboard.platform.gradebook2.ScoreProviderTool#supportsResetAll()
     */
    public boolean supportsResetAll() {
        return false;
    }
    
    /**
     * @see blackboard.platform.gradebook2.ScoreProviderTool#supportsViewAllActivity()
     */
    @Override
    public boolean supportsViewAllActivity()
    {
        return false;
    }

       /**
        * @see blackboard.platform.gradebook2.ScoreProviderTool#supportsAnonymousGrading()
        */
       @Override
       public boolean supportsAnonymousGrading()
       {
           return false;
       }
        
       /**
        * @see blackboard.platform.gradebook2.ScoreProviderTool#supportsTrueAnonymousGrading()
        */
     @Override
     public boolean supportsTrueAnonymousGrading()
     {
         return false;
     }
     
     /**
      * @see blackboard.platform.gradebook2.ScoreProviderTool#supportsDelegatedGrading()
      */
    @Override
    public boolean supportsDelegatedGrading()
    {
    	return false;
    }
    

    @Override
    public boolean supportsGradeCenterPointsChange() {
        // by default, the score provider tool is supporting grade center points change
        return true;
    }


	public String getGradeQuestionsUrl(String itemId, String courseId) {
		return null;
	}
	
	/**
     * @see blackboard.platform.gradebook2.ScoreProviderTool#getViewAttemptsUrl(String, String)
     */
	public String getViewAttemptsUrl(String itemId, String courseId)
	{
		return null;
	}
	
	/**
	 * @see blackboard.platform.gradebook2.ScoreProviderTool#getActivityTypesSet()
	 */
	@Override
	public Set<String> getActivityTypesSet() {
		return null;
	}

	/** 
	 * @see blackboard.platform.gradebook2.ScoreProviderTool#handleNeedsGrading(blackboard.data.gradebook.impl.OutcomeDefinition, blackboard.platform.gradebook2.AttemptDetail, blackboard.data.course.CourseMembership)
	 */
	@Deprecated
	public void handleNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attempt, CourseMembership courseMembership)
	{    	
		// Fails on every call; the message carries the provider handle and the column's external
		// id so the failing column can be traced.
		throw new RuntimeException("BaseScoreProviderTool.handleNeedsGrading, " + 
		    "needs grading is not supported for score provider handle: [" + outcomeDefinition.getScoreProviderHandle() +
		    "], gradebook column id: [" + outcomeDefinition.getId().toExternalString() + "].");
	}

	/**
	 * @see blackboard.platform.gradebook2.ScoreProviderTool#getHandle()
	 */
	public abstract String getHandle();

	/**
	 * @see blackboard.platform.gradebook2.ScoreProviderTool#getContentHandlerHandle()
	 */
	public String getContentHandlerHandle() {
		// By default the content handler handle is the tool's own handle, so a tool whose handles
		// match needs no override.
		return getHandle();
	}

	/**
	 * @see blackboard.platform.gradebook2.ScoreProviderTool#getTypeName(blackboard.platform.gradebook2.ScoreProviderTool.GradableItemInfo)
	 */
	public String getTypeName(GradableItemInfo gradableItem) {
	    return null;
	}

	/**
	 * @see blackboard.platform.gradebook2.ScoreProviderTool#getItemEditUrl(blackboard.platform.gradebook2.ScoreProviderTool.GradableItemInfo, String)
	 */
	public String getItemEditUrl(GradableItemInfo gradableItem, String returnURL) throws BbSecurityException {
		return null;
	}
	
	/**
	 * @see blackboard.platform.gradebook2.ScoreProviderTool#isHasItemEditUrl(boolean)
	 */
	public boolean isHasItemEditUrl(boolean withReturnURL) {
		return false;
	}

	/**
	 * @see blackboard.platform.gradebook2.ScoreProviderTool#isValidContent(blackboard.persist.Id, String)
	 */
	public Boolean isValidContent(Id courseId, String linkrefid) {
		// Null leaves validity undecided rather than answering true or false.
		return null;
	}
	
	/**
	 * @see blackboard.platform.gradebook2.ScoreProviderTool#getUnsupportedActionNames(blackboard.platform.gradebook2.ScoreProviderTool.GradableItemInfo)
	 */
	public List<String> getUnsupportedActionNames(GradableItemInfo gradableItem)
	{
	    // Collections.emptyList is immutable, so callers cannot add to the default result.
	    return Collections.emptyList();
	}
	
	/**
	 * @see blackboard.platform.gradebook2.ScoreProviderTool#supportsViewAttemptWithNullId(blackboard.platform.gradebook2.GradableItem)
	 */
	public boolean supportsViewAttemptWithNullId(GradableItem gradableItem)
	{
	    return false;
	}

    /**
     * @see blackboard.platform.gradebook2.ScoreProviderTool#supportsViewMultipleAttemptsDirectly()
     */
    public boolean supportsViewMultipleAttemptsDirectly()
    {
        return false;
    }

	/**
	 * @see blackboard.platform.gradebook2.ScoreProviderTool#getCanShowGrade(blackboard.platform.gradebook2.ScoreProviderTool.GradableItemInfo, blackboard.persist.Id, blackboard.persist.Id)
	 */
	public boolean getCanShowGrade(GradableItemInfo gradableItem, Id attemptId, Id studentCourseMembershipId) {
		// Grades are shown by default for any item, attempt and member.
		return true;
	}

	public GradebookColumnDisplaySettings getGradebookColumnDisplaySettings() {
		// A fresh default settings object is built on each call, so changes to one result do not
		// carry over to the next.
		return new GradebookColumnDisplaySettings();
	}
	
	/**
	 * @see blackboard.platform.gradebook2.ScoreProviderTool#canCreateGradeChangeNotifications()
	 */
    public boolean canCreateGradeChangeNotifications()
    {
        // Grade change notifications are allowed unless a subclass turns them off.
        return true;
    }
}
