package blackboard.platform.gradebook2.lti;

import blackboard.blti.outcomes.consumer.NotValidSourcedIdException;
import blackboard.blti.outcomes.consumer.POXOutcomesRequestHandler;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A concrete implementation of a RequestHandler that utilizes the Sourced Id Resolver and manages
 * just the Gradebook2 API to actually post grades and pull grades.
 */
public class LTI11GradableContentRequestHandler extends POXOutcomesRequestHandler
{
  /**
   * Set by validateSourcedId; getKeySecret and the grade operations assume it ran first, otherwise
   * _resolvedSourcedId is null.
   */
  LTISourcedIdResolver _sourcedIdResolver;
  LTISourcedIdResolver.ResolvedSourcedId _resolvedSourcedId;

  public LTI11GradableContentRequestHandler(LTISourcedIdResolver sourcedIdResolver, HttpServletRequest req, HttpServletResponse res)
  {
    super(req, res);
    _sourcedIdResolver = sourcedIdResolver;
  }

  @Override
  /**
   * Resolve the request's sourced id and keep it for the later grade operations.
   */
  protected void validateSourcedId() throws NotValidSourcedIdException
  {
    // Resolving here also checks the membership/item pair and loads the key and secret, so later
    // calls use the already verified ids.
    _resolvedSourcedId = _sourcedIdResolver.resolve(getSourcedId());
  }

  @Override
  protected String[] getKeySecret() throws NotValidSourcedIdException
  {
    return new String[]{_resolvedSourcedId.getKey(), _resolvedSourcedId.getSecret()};
  }

  @Override
  /**
   * Remove the last attempt, if graded
   */
  protected void clearGrade()
  {
    AttemptDetail attempt = getLastAttempt();
    // Only a graded attempt is removed; an ungraded last attempt or no attempt leaves the
    // gradebook unchanged.
    if (null != attempt && attempt.getStatus().isGraded())
    {
      try
      {
        GradebookManagerFactory.getAttemptManager().removeAttempt(attempt.getId());
      }
      catch (BbSecurityException e)
      {

      }
    }
  }

  @Override
  /**
   * Get the score, return a percentage of the last attempt if graded.
   */
  protected Double getScore()
  {
    AttemptDetail attempt = getLastAttempt();
    if (null != attempt && attempt.getStatus().isGraded())
    {
      double points = getPointsPossible();
      // Zero or negative possible points give null rather than dividing by zero; e.g. score 8 of
      // 10 points returns 0.8.
      if (points > 0d)
        return attempt.getScore() / points;
    }
    return null;
  }

  @Override
  /**
   * Create a status complete attempt with this score, or update an existing one just like this.
   */
  protected void setScore(double newScore)
  {
    double points = getPointsPossible();
    if (points > 0d)
    {
      // The incoming score is a fraction of possible points; 0.8 with 10 points becomes 8.0 stored
      // as both grade and score.
      newScore *= points;
      AttemptDetail attempt = getLastAttempt();
      // Without a non-exempt attempt a new one is created with the current date; otherwise the
      // last one is overwritten.
      if (null == attempt)
      {
        attempt = new AttemptDetail();
        attempt.setAttemptDate(Calendar.getInstance());
      }
      attempt.setStatus(AttemptStatus.COMPLETED);
      attempt.setGrade(Double.toString(newScore));
      attempt.setScore(newScore);
      
      try
      {
        GradebookManagerFactory.getAttemptManager().updateAttemptGrade(attempt, _resolvedSourcedId.getCourseMembershipId(), _resolvedSourcedId.getGradableItemId(), null);
      }
      catch (BbSecurityException e)
      {
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  protected void logException(Exception e)
  {
    LogServiceFactory.getInstance().logError("Failure/Unsupported error sent to LTI Grade Callback request: ", e);
  }

  /**
   * Load this and get the points for our resolved gradable item
   * @return the item's points
   */
  private double getPointsPossible()
  {
    try
    {
      // A missing gradable item becomes an unchecked exception, since it was already confirmed to
      // exist during resolution.
      return GradableItemDAO.get().loadById(_resolvedSourcedId.getGradableItemId()).getPoints();
    }
    catch (KeyNotFoundException ignored)
    {
      throw new RuntimeException(ignored);
    }
  }

  /**
   * Get the last non-exempt attempt
   * @return the last non-exempt attempt, or null if there is none
   */
  private AttemptDetail getLastAttempt()
  {
    List<AttemptDetail> attempts = GradebookManagerFactory.getAttemptManager().getAttempts(_resolvedSourcedId.getGradableItemId(), _resolvedSourcedId.getCourseMembershipId());
    Iterator<AttemptDetail> it = attempts.listIterator();
    while(it.hasNext())
    {
      // Exempt attempts are removed from the returned list so they are never read or overwritten
      // as the last attempt.
      if (it.next().isExempt())
        it.remove();
    }
    if (!attempts.isEmpty())
      return attempts.get(attempts.size()-1);
    return null;
  }

}
