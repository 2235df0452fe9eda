package blackboard.cms.portfolio;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A pass giving a user without an account access to one portfolio; users signed in with a pass
 * are known by the pass Id.
 */
@Table("portfolio_pass")
public class PortfolioPass extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(PortfolioPass.class);

  /**
   * Starts as Id.UNSET_ID rather than null. The setter stores whatever it is given, null included.
   */
  @Column("portfolio_pk1")
  @RefersTo(Portfolio.class)
  private Id _portfolioId = Id.UNSET_ID;

  public Id getPortfolioId()
  {
    return _portfolioId;
  }

  public void setPortfolioId(Id portfolioId)
  {
    _portfolioId = portfolioId;
  }
}
