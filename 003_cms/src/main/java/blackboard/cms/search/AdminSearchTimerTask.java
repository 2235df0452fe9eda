package blackboard.cms.search;

import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.singleton.SingletonTimerTask;

/**
 * This task looks for orphaned course content
 *
 */
@BackendProcess
public class AdminSearchTimerTask extends SingletonTimerTask
{
    /**
     * The lock id passed to SingletonTimerTask, so only one holder of this lock runs the scan at a
     * time.
     */
    private static final String LOCK_ID = "bb.bridelin.search.adminsearch";

    public AdminSearchTimerTask()
    {
        super(LOCK_ID);
    }

    @Override
    public void execute() throws Exception
    {
        // Exceptions are logged and swallowed here so a failed run does not propagate out of
        // execute; location runs before user, and a failure inside either manager method is
        // already caught there.
        try
        {
            // walk through the tlds and mark folders whose names match no course, org or user
            // with a boolean property.
            // we determine orphaned content by naive name check.

            // note - this won't remove any properties that were incorrectly set
            PopulateOrphanedContentManager.populateOrphanedByLocation();
            PopulateOrphanedContentManager.populateOrphanedByUser();

        }
        catch (Exception e)
        {
            LogServiceFactory.getInstance().logError("AdminSearchTimerTask failure", e);
        }

    }

}
