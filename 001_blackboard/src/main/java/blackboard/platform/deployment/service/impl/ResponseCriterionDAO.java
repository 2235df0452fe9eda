package blackboard.platform.deployment.service.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.deployment.ResponseCriterion;

import java.util.List;

/**
 * DAO for the records of which deployment criteria reached a response's recipient.
 */
public class ResponseCriterionDAO extends SimpleDAO<ResponseCriterion>
{
  /**
   * One shared instance. The constructor is private, so getInstance is the only way to reach it.
   */
  private static final ResponseCriterionDAO INSTANCE = new ResponseCriterionDAO();

  private ResponseCriterionDAO()
  {
    super(ResponseCriterion.class, "ResponseCriterion");
  }

  public static ResponseCriterionDAO getInstance()
  {
    return INSTANCE;
  }

  /**
   * Loads every criterion record whose responseId matches.
   */
  public List<ResponseCriterion> loadByResponseId(Id responseId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("responseId", responseId);
    return getDAOSupport().loadList(q);
  }
}
