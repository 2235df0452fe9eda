/*
 * Maps one row of the deployment_contact table that joins a deployment to a user, with both ids
 * required by NotNull validation. getUser loads the user through UserDbLoader on every call,
 * without caching. Equality and hashing use only this pair of ids, so two contacts for the same
 * deployment and user count as equal whatever their own ids are.
 */
package blackboard.platform.deployment;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.Identifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.validation.constraints.NotNull;

/**
 * A deployment contact is a user with privileges associated with a deployment that are not associated with any specific
 * course role on the contextId of the deployment.
 */
@Table("deployment_contact")
public class DeploymentContact extends AbstractIdentifiable implements Identifiable
{
  public static final DataType DATA_TYPE = new DataType(DeploymentContact.class);

  @Column(value = "deployment_pk1", def = "deploymentId")
  @RefersTo(value = blackboard.platform.deployment.Deployment.class)
  private Id _deploymentId;
  @Column(value = "user_pk1", def = "userId")
  @RefersTo(value = blackboard.data.user.User.class)
  private Id _userId;

  
  @NotNull(bundle = "data_validation", message = "required")
  public Id getDeploymentId()
  {
    return _deploymentId;
  }

  public void setDeploymentId(Id deploymentId)
  {
    this._deploymentId = deploymentId;
  }

  @NotNull(bundle = "data_validation", message = "required")
  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    this._userId = userId;
  }
  
  public User getUser() throws PersistenceException
  {
	  // Each call hits the loader again, and its PersistenceException passes straight to the
	  // caller.
	  return UserDbLoader.Default.getInstance().loadById(_userId);
  }

  /**
   * Combines both ids, using 0 for a null id.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_deploymentId == null) ? 0 : _deploymentId.hashCode());
    // With a deployment hash d and a user hash u, the result is 31*(31+d)+u, which is 961+31d+u;
    // two null ids give 961.
    result = prime * result + ((_userId == null) ? 0 : _userId.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if(this == obj)
    {
      return true;
    }

    // Because this uses instanceof, a subclass instance can compare equal to a plain contact
    // holding the same ids.
    if(!(obj instanceof DeploymentContact))
    {
      return false;
    }

    DeploymentContact other = (DeploymentContact)obj;

    // A null id matches only another null id; if exactly one side is null the contacts differ.
    if(_deploymentId == null && other._deploymentId != null)
    {
      return false;
    }
    if(_deploymentId != null && !_deploymentId.equals(other._deploymentId))
    {
      return false;
    }

    if(_userId == null && other._userId != null)
    {
      return false;
    }
    if(_userId != null && !_userId.equals(other._userId))
    {
      return false;
    }

    return true;
  }
}
