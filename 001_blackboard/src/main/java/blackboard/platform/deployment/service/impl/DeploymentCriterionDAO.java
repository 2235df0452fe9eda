package blackboard.platform.deployment.service.impl;

import blackboard.data.role.PortalRole;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.deployment.service.DeploymentCriterion;
import blackboard.platform.deployment.service.DeploymentCriterionType;
import blackboard.platform.log.LogServiceFactory;

import java.util.List;

/**
 * DAO for the recipient criteria of deployments.
 */
public class DeploymentCriterionDAO extends SimpleDAO<DeploymentCriterion>
{
  private static final DeploymentCriterionDAO INSTANCE = new DeploymentCriterionDAO();

  private DeploymentCriterionDAO()
  {
    super(DeploymentCriterion.class, "DeploymentCriterion");
  }

  public static DeploymentCriterionDAO getInstance()
  {
    return INSTANCE;
  }

  public List<DeploymentCriterion> loadByDeploymentId(Id deploymentId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    // This is the property name, not the column; the annotations on DeploymentCriterion map it to
    // deployment_pk1.
    q.addWhere("deploymentId", deploymentId);
    return getDAOSupport().loadList(q);
  }

  /**
   * @return the criteria of the deployment, with their labels: the role name for portal roles, the
   *         role identifier for course and organization roles
   */
  public List<DeploymentCriterion> loadByDeploymentIdWithTransientFields(Id deploymentId)
  {
    List<DeploymentCriterion> criteria = loadByDeploymentId(deploymentId);
    for (DeploymentCriterion criterion : criteria)
    {
      // A PortalRole criterion without a valid reference id goes to the else branch and is
      // labelled with its course role.
      if (criterion.getReferenceType() == DeploymentCriterionType.PortalRole && Id.isValid(criterion.getReferenceId()))
      {
        try
        {
          PortalRole role = PortalRoleDbLoader.Default.getInstance().loadById(criterion.getReferenceId());
          criterion.setLabel(role.getRoleName());
        }
        catch (PersistenceException e)
        {
          // The failure is logged and the loop goes on. This criterion's label stays as loaded,
          // null, while the others are still filled.
          LogServiceFactory.getInstance().logError("Could not load portal role of deployment criterion " + criterion.getId(), e);
        }
      }
      else
      {
        // Course and organization role criteria use the stored role string as their label.
        criterion.setLabel(criterion.getCourseRole());
      }
    }
    return criteria;
  }
}
