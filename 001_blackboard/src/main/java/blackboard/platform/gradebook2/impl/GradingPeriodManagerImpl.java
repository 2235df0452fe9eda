/*
 * Passes grading-period lookups, listing, deletion, reordering, saving and item association to a
 * single GradingPeriodDAO held by each manager. Every public method first runs the full-gradebook
 * access check with the flag given at construction. createGradingPeriod gives an unsaved period a
 * position, persists it, and then, only if asked, links it to items.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.gradebook2.GradingPeriodManager;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.List;

/**
 * Implementation for Gradebook Manager the handles Grading Periods
 *
 */
public class GradingPeriodManagerImpl implements GradingPeriodManager
{
    /**
     * One DAO per manager, shared by every method; it is not shared across managers.
     */
    private final GradingPeriodDAO _gradingPeriodDAO = new GradingPeriodDAO();

    /**
     * Set once in the constructor and passed unchanged to each access check.
     */
    protected final boolean _securityCheck;

        /**
         * Constructor
         */
       GradingPeriodManagerImpl(boolean securityCheck)
        {
            _securityCheck = securityCheck;
        }


    public GradingPeriod getGradingPeriod(Id gradingPointId)
                    throws KeyNotFoundException,
                    		PersistenceRuntimeException,
                    		BbSecurityException
    {
    		GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    		return _gradingPeriodDAO.loadById(gradingPointId);
    }

    public List<GradingPeriod> getGradingPeriods(Id courseId)
            throws BbSecurityException
    {
    		GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    		return _gradingPeriodDAO.getGradingPeriodsByCourse(courseId);
    }

    public void removeGradingPeriod(Id id)
    throws BbSecurityException
    {
    		GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
        _gradingPeriodDAO.deleteById(id);
    }

    public void updateGradingPeriodPosition(Id gradingPeriodId, int position)
    throws BbSecurityException
    {
        GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
        _gradingPeriodDAO.updatePostion(gradingPeriodId, position);
    }

    public void associatePeriodToItems(GradingPeriod gp)
    throws BbSecurityException
    {
    	   GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    	   _gradingPeriodDAO.associatePeriodToItems(gp);
    }

    /**
    * Create or save a grading period.  A new grading period (no Id set) is added at the bottom of the list.
    */
    public void createGradingPeriod(GradingPeriod g, boolean associate)
    throws BbSecurityException
    {
    	GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    	// A period counts as new when its Id is null or equals Id.UNSET_ID. Only a new period gets
    	// a position here, so saving an existing period keeps its current order.
    	if ((g.getId() == null) || (g.getId().equals(Id.UNSET_ID)))
    	{
    		// Puts the new period after the course's last one; for example, a highest position of
    		// 3 gives 4.
    		g.setPosition(_gradingPeriodDAO.getMaxPosition(g.getCourseId())+1);
    	}

    	_gradingPeriodDAO.persist(g);
    	// Association runs only after persist, so it works on the saved period.
    	if (associate)
    	{
    		_gradingPeriodDAO.associatePeriodToItems(g);
    	}
    }
}
