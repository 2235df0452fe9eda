package blackboard.data.content.avlrule;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A membership criterion entry: the user meets the criterion.
 */
public class ACLUserPredicate extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( ACLUserPredicate.class );

  /**
   * Both ids start as UNSET_ID, so a new entry names neither a criterion nor a user.
   */
  public ACLUserPredicate()
  {
    _bbAttributes.setId( "CriteriaId", Id.UNSET_ID );
    _bbAttributes.setId( "UserId", Id.UNSET_ID );
  }

  /**
   * The criterion this entry belongs to.
   */
  public Id getCriteriaId()
  {
    return _bbAttributes.getSafeId( "CriteriaId" );
  }

  public void setCriteriaId( Id value )
  {
    _bbAttributes.setId( "CriteriaId", value );
  }

  public Id getUserId()
  {
    return _bbAttributes.getSafeId( "UserId" );
  }

  public void setUserId( Id value )
  {
    _bbAttributes.setId( "UserId", value );
  }

}
