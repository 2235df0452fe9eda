package blackboard.persist.blti;

import blackboard.data.blti.BasicLTIContent;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.plugin.ContentHandlerInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the Basic LTI links ({@link BasicLTIContent}) of a course from course_contents.
 */
public class BasicLTIContentDAO
{
  private static final BasicLTIContentDAO INSTANCE = new BasicLTIContentDAO();

  private BasicLTIContentDAO()
  {
  }

  public static BasicLTIContentDAO getInstance()
  {
    return INSTANCE;
  }

  /**
   * Loads the course's Basic LTI links with their link credentials, domain config and parent
   * content attached (each left unset when there is none).
   */
  public List<BasicLTIContent> loadHeavyByCourseId(Id courseId)
  {
    // A failure here is already wrapped in PersistenceRuntimeException by loadByCourseId.
    List<BasicLTIContent> links = loadByCourseId(courseId);
    try
    {
      ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
      for (BasicLTIContent link : links)
      {
        // A link without its own credentials is normal and is left without them.
        try
        {
          link.setLinkCredentials(BasicLTILinkCredentialDAO.getInstance().loadByContentId(link.getId()));
        }
        catch (KeyNotFoundException e)
        {
          // no link specific credentials
        }
        // Links with no URL, an unparsable URL or no host part get no domain config.
        String host = getHost(link.getUrl());
        if (host != null)
        {
          try
          {
            link.setDomainConfig(BasicLTIDomainConfigDAO.getInstance().loadByDomain(host));
          }
          catch (KeyNotFoundException e)
          {
            // domain not configured
          }
        }
        // Top-level links have no valid parent id and are left without parent content.
        if (Id.isValid(link.getParentId()))
        {
          link.setParentContent(contentLoader.loadById(link.getParentId()));
        }
      }
      return links;
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /** Loads the course's Basic LTI links whose URL host is the given domain. */
  public List<BasicLTIContent> loadByCourseIdAndDomain(Id courseId, String domain)
  {
    List<BasicLTIContent> result = new ArrayList<BasicLTIContent>();
    for (BasicLTIContent link : loadByCourseId(courseId))
    {
      String host = getHost(link.getUrl());
      // Host match ignores case; a null domain never matches.
      if (host != null && host.equalsIgnoreCase(domain))
      {
        result.add(link);
      }
    }
    return result;
  }

  /**
   * Loads every link of the course to count them.
   */
  public int loadCountByCourseIdAndDomain(Id courseId, String domain)
  {
    return loadByCourseIdAndDomain(courseId, domain).size();
  }

  /**
   * True when the content is a link of a Basic LTI placement that allows grading.
   */
  public boolean isGradablePlacementLink(Id contentId)
  {
    // Content with no row falls back to the default given here rather than failing.
    String handler = JdbcQueryHelper.get("select cnthndlr_handle from course_contents where pk1 = ?")
        .setId(1, contentId).getFirstString("");
    if (!handler.startsWith(BasicLTIPlacement.BLTI_PLACEMENT_CONTENT_HANDLER_PREFIX))
    {
      return false;
    }
    String handle = handler.substring(BasicLTIPlacement.BLTI_PLACEMENT_CONTENT_HANDLER_PREFIX.length());
    // A handle with no placement row, or no flag, counts as not gradable.
    return JdbcQueryHelper.get("select allow_grading_ind from blti_placement where handle = ?")
        .setString(1, handle).getFirstYesNo(false);
  }

  private List<BasicLTIContent> loadByCourseId(Id courseId)
  {
    final List<Id> ids = new ArrayList<Id>();
    // Ids are gathered first and content is loaded only after this query has finished.
    JdbcQueryHelper.get("select pk1 from course_contents where crsmain_pk1 = ? and cnthndlr_handle = ?")
        .setId(1, courseId).setString(2, ContentHandlerInfo.BasicLTI.getHandle())
        .forEach(new JdbcQueryHelper.PerRow()
        {
          @Override
          public void row(JdbcQueryHelper query)
          {
            ids.add(query.getId(1, Content.DATA_TYPE));
          }
        });
    List<BasicLTIContent> links = new ArrayList<BasicLTIContent>();
    try
    {
      ContentDbLoader loader = ContentDbLoader.Default.getInstance();
      for (Id id : ids)
      {
        // One missing content makes the whole call fail.
        links.add(new BasicLTIContent(loader.loadById(id)));
      }
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    return links;
  }

  /**
   * Returns null for null, unparsable or host-less URLs such as a relative path; surrounding
   * spaces are trimmed first.
   */
  private static String getHost(String url)
  {
    if (url == null)
    {
      return null;
    }
    try
    {
      return new URI(url.trim()).getHost();
    }
    catch (URISyntaxException e)
    {
      return null;
    }
  }
}
