package blackboard.platform.gradebook2.lti;

import blackboard.blti.outcomes.consumer.NotValidSourcedIdException;
import blackboard.data.blti.BasicLTIContent;
import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTILinkCredential;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.blti.BasicLTIDomainConfigDAO;
import blackboard.persist.blti.BasicLTIPlacementDAO;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.blti.BasicLTIContentManager;
import blackboard.platform.blti.BasicLTIContentManagerFactory;
import blackboard.platform.blti.BasicLTIDomainConfigManager;
import blackboard.platform.blti.BasicLTIDomainConfigManagerFactory;
import blackboard.platform.blti.BasicLTIGlobalSettingsManagerFactory;
import blackboard.platform.blti.impl.BasicLTIParameterFilterHelper;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;

public class GradableContentSourcedIdResolver implements LTISourcedIdResolver
{
  /**
   * Generate an LTI Outcomes Id given a gradable Item (e.g. Link) and a membership for a specific user's attempt
   * @param courseMembershipId the id of the membership for a user
   * @param gradableItemId the Id of an gradable item, e.g. link that was clicked 
   * @return the generated Outcomes/LIS Sourced Id
   */
  public static String toSourcedId(Id courseMembershipId, Id gradableItemId)
  {
    return "bbgc" + IdWrapper.getPk1AsString(courseMembershipId) + "gi" +  IdWrapper.getPk1AsString(gradableItemId);
  }

  /**
   * Resolve a given sourced id to membership and gradable item.
   * 
   * @param sourcedId
   * @return The resolved tuple of pieces.
   * @throws NotValidSourcedIdException if the given string is not correctly formed or if the generated Id doesn't match to a known gradable item/membership pair
   * @throws UnsupportedOperationException if LTI grading is not enabled by this system
   */
  @Override
  public ResolvedSourcedId resolve(String sourcedId) throws NotValidSourcedIdException, UnsupportedOperationException
  {
    if (!sourcedId.startsWith("bbgc"))
      throw new NotValidSourcedIdException(sourcedId);
    
    // Strips the four-character "bbgc" prefix checked above, so for "bbgc12gi34" the remainder is
    // "12gi34".
    sourcedId = sourcedId.substring(4);

    // feature check
    if (!BasicLTIGlobalSettingsManagerFactory.getInstance().isGradingEnabled())
      throw new UnsupportedOperationException("LTI Grade callbacks are currently disabled");

    if (StringUtil.notEmpty(sourcedId))
    {
      // Both pk1 values are decimal digits, so "gi" can only appear once as the separator;
      // "12gi34" splits to ["12", "34"]. An empty side such as "gi34" yields an empty key that
      // fails Long.parseLong.
      String[] keys = sourcedId.split("gi");
      if (keys.length == 2)
      {
        try
        {
          ResolvedSourcedId resolvedSourcedId = new ResolvedSourcedId(sourcedId);
          resolvedSourcedId.setCourseMembershipId(Id.toId(CourseMembership.DATA_TYPE, Long.parseLong(keys[0])));
          resolvedSourcedId.setGradableItemId(Id.toId(GradableItem.DATA_TYPE, Long.parseLong(keys[1])));
          validateGradeAndMembers(resolvedSourcedId);
          fillKeySecret(resolvedSourcedId);
          return resolvedSourcedId;
        }
        catch (NumberFormatException ignored) {}
      }
    }
    // Reached for an empty remainder, a wrong number of parts or a non-numeric key; the message
    // carries the string with the prefix already removed.
    throw new NotValidSourcedIdException(sourcedId);
    
  }

  /**
   * Make sure that a given gradable_item is still a part of a gradebook for a course, and same with membership.
   * 
   * @param resolvedSourcedId the ResolvedSourcedId for clarity
   * @throws NotValidSourcedIdException with message on proper failure if the match is not good.
   */
  private void validateGradeAndMembers(ResolvedSourcedId resolvedSourcedId) throws NotValidSourcedIdException
  {
    // The join requires that the gradable item is not deleted and that the membership belongs to
    // the same course as the item's gradebook, so a valid-looking pair from two different courses
    // counts 0.
    int count = JdbcQueryHelper.get("select count(1) from gradebook_main gm join course_users cu on cu.crsmain_pk1 = gm.crsmain_pk1 and gm.pk1=? and gm.deleted_ind<>'Y' and cu.pk1=?")
        .setParameters(resolvedSourcedId.getGradableItemId(), resolvedSourcedId.getCourseMembershipId()).getFirstInt(0);
    
    // Any count other than exactly one, including zero for a missing row, rejects the id before
    // any key or secret lookup.
    if (count != 1)
      throw new NotValidSourcedIdException("Sourced Id does not match to a valid user/grade combination", resolvedSourcedId.getSourcedId());
    
  }

  /**
   * Resolve to the original Systemic Content behind a gradable_item, which could either be a placement or an LTILink,
   * and give back the Key/Secret info.
   * 
   * @param resolvedSourcedId
   * @throws NotValidSourcedIdException when the content is no longer supporting LTI
   * @throws UnsupportedOperationException when the content shouldn't support grade callbacks (i.e. probably disabled itself)
   */
  private void fillKeySecret(ResolvedSourcedId resolvedSourcedId) throws NotValidSourcedIdException

  {
    Id contentId = GradableItemDAO.get().getContentId(resolvedSourcedId.getGradableItemId());
    if (!Id.isValid(contentId))
      throw new NotValidSourcedIdException("No matching Content", resolvedSourcedId.getSourcedId());
    String contentHandler = CourseContentManagerFactory.getInstance().getContentHandler(contentId);
    // Content with the BasicLTI handler is a standalone link; any other handler is treated as a
    // tool placement and looked up by its handle.
    if (ContentHandlerInfo.BasicLTI.getHandle().equals(contentHandler))
    {
      // basic LTI link content
      fillKeySecretForBasicLTILink(resolvedSourcedId, contentId);
    }
    else
    {
      // placement
      fillKeySecretForPlacement(resolvedSourcedId, contentHandler);
    }
  }
  
  /**
   * Get the key/secret for a basic LTI Link.
   * @param resolvedSourcedId the ResolvedSourcedId for clarity
   * @param contentId the Id of the content
   * 
   * @throws RuntimeException when the link no longer exists, has a malformed URL or has no key/secret
   * @throws UnsupportedOperationException when the content shouldn't support grade callbacks (i.e. probably disabled itself)
   */
  public void fillKeySecretForBasicLTILink(ResolvedSourcedId resolvedSourcedId, Id contentId)
  {
    try 
    {
      BasicLTIDomainConfigManager bltiConfigManager = BasicLTIDomainConfigManagerFactory.getInstance();
      BasicLTIContentManager bltiContentManager = BasicLTIContentManagerFactory.getInstance();
      BasicLTIContent ltiLink = BasicLTIContentManagerFactory.getInstance().loadById(contentId);
      String url = ltiLink.getUrl();
      // Only the host of the link URL is used, to find the domain configuration whose key and
      // secret sign the callback.
      URI uri = new URI(url);
      String host = uri.getHost();

      BasicLTIDomainConfig domainConfig = bltiConfigManager.loadByDomain(host);
      checkDomainAvailable(domainConfig);
      String key = domainConfig.getKey();
      String secret = domainConfig.getSecret();

      // The URL is rewritten first, because the key and secret rewrites are keyed on the rewritten
      // URL.
      url = BasicLTIParameterFilterHelper.Factory.getInstance().rewriteUrl(url);             
      key = BasicLTIParameterFilterHelper.Factory.getInstance().rewriteKey(url, key);               
      secret = BasicLTIParameterFilterHelper.Factory.getInstance().rewriteSecret(url, secret);

      // An empty domain key or secret falls back to credentials stored on the link itself; if the
      // link has none, grading through it is refused.
      if (StringUtil.isEmpty(key) || StringUtil.isEmpty(secret))
      {
        try
        {
          BasicLTILinkCredential linkCred = bltiContentManager.loadCredentialsForLink(ltiLink.getId());
          key = linkCred.getKey();
          secret = linkCred.getSecret();
        }
        catch(KeyNotFoundException ignored)
        {
          throw new RuntimeException("LTI link is not properly configured to receive grade operations: no key/secret");
        }
      }
      resolvedSourcedId.setKey(key);
      resolvedSourcedId.setSecret(secret);
    }
    catch (KeyNotFoundException ignored)
    {
      // Reached when loadById finds no link for the content id.
      throw new RuntimeException("Link does no more exist, no grade operation can be performed");
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    catch (URISyntaxException e)
    {
      throw new RuntimeException("Misconfigured LTI Link, wrong host format", e);
    }
  }

  /**
   * Resolving to a placement based content, get the Key/Secret for the Outcomes/Grade window.
   * 
   * @param resolvedSourcedId the ResolvedSourcedId for clarity
   * @param contentHandler the handler for the content
   * @throws NotValidSourcedIdException when the content is no longer supporting LTI
   * @throws UnsupportedOperationException when the content shouldn't support grade callbacks (i.e. probably disabled itself)
   */
  public void fillKeySecretForPlacement(ResolvedSourcedId resolvedSourcedId, String contentHandler)
      throws NotValidSourcedIdException, UnsupportedOperationException
  {
    // Maps the content handler back to its placement; a handler with no placement yields an
    // invalid Id, which means the content cannot take grades.
    Id placementId = JdbcQueryHelper.get("select blti_placement_pk1 from content_handlers ch where ch.handle = ?").setString(1, contentHandler).getFirstId(BasicLTIPlacement.DATA_TYPE);
    if (!Id.isValid(placementId))
      throw new UnsupportedOperationException("Content is not configured to receive grades (no placement)");
    
    try
    {
      BasicLTIPlacement placement = BasicLTIPlacementDAO.Factory.getInstance().loadById(placementId);
      if (!placement.isAllowGrading())
        throw new UnsupportedOperationException("Content is not configured to receive grades (placement does not allow grading)"); 

      BasicLTIDomainConfig config = BasicLTIDomainConfigDAO.getInstance().loadById(placement.getBasicLTIDomainConfigId());
      checkDomainAvailable(config);

      String url = placement.getUrl();
      String key = config.getKey();
      String secret = config.getSecret();

      // Same order as for links: the key and secret rewrites depend on the rewritten URL.
      url = BasicLTIParameterFilterHelper.Factory.getInstance().rewriteUrl(url);             
      key = BasicLTIParameterFilterHelper.Factory.getInstance().rewriteKey(url, key);               
      secret = BasicLTIParameterFilterHelper.Factory.getInstance().rewriteSecret(url, secret);
      
      // Domain credentials take precedence; the placement's own key and secret are used only when
      // either domain value is empty.
      if (StringUtil.isEmpty(key) || StringUtil.isEmpty(secret))
      {
        key = placement.getKey();
        secret = placement.getSecret();
      }

      // A usable pair needs both values; one without the other is rejected.
      if (StringUtil.notEmpty(key) && StringUtil.notEmpty(secret))
      {
        resolvedSourcedId.setKey(key);
        resolvedSourcedId.setSecret(secret);
      }
      else
      {
        throw new UnsupportedOperationException("Content is not configured properly (no key/secret)");
      }
    }
    catch (KeyNotFoundException ignored)
    {
      throw new NotValidSourcedIdException("Content is not configured to receive grades (no placement)", resolvedSourcedId.getSourcedId());
    }
  }

  /**
   * Make sure the domain is approved.
   * @param config
   * @throws UnsupportedOperationException
   */
  private void checkDomainAvailable(BasicLTIDomainConfig config) throws UnsupportedOperationException
  {
    // Any status other than Approved blocks grade callbacks, even when key and secret are present.
    if (!BasicLTIDomainConfig.Status.Approved.equals(config.getStatus()))
      throw new UnsupportedOperationException("Domain is not currently authorized to post grades");
    
  }

}
