package blackboard.persist.blti;

import blackboard.data.blti.BasicLTILinkCredential;
import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * A data access object for the {@link BasicLTILinkCredential} data object: the key and secret
 * overriding the domain's for one Basic LTI link.
 */
public class BasicLTILinkCredentialDAO extends SimpleDAO<BasicLTILinkCredential>
{
  private static final BasicLTILinkCredentialDAO INSTANCE = new BasicLTILinkCredentialDAO();

  private BasicLTILinkCredentialDAO()
  {
    super(BasicLTILinkCredential.class);
  }

  public static BasicLTILinkCredentialDAO getInstance()
  {
    return INSTANCE;
  }

  /**
   * Throws KeyNotFoundException when the link has no credentials of its own.
   */
  public BasicLTILinkCredential loadByContentId(Id contentId) throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("contentId", contentId);
    return getDAOSupport().load(query);
  }

  public void deleteByContentId(Id contentId)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere("contentId", contentId);
    getDAOSupport().execute(query);
  }

  /**
   * Deletes the credentials of the course's links whose URL host is the given domain.
   */
  public void deleteByCourseIdAndDomain(Id courseId, final String domain)
  {
    final List<Id> contentIds = new ArrayList<Id>();
    // The join limits rows to course contents that have credentials; the domain test is done in
    // Java on the URL.
    JdbcQueryHelper.get("select cc.pk1, cc.web_url from course_contents cc"
                        + " join blti_link_cred c on c.course_contents_pk1 = cc.pk1 where cc.crsmain_pk1 = ?")
        .setId(1, courseId).forEach(new JdbcQueryHelper.PerRow()
        {
          @Override
          public void row(JdbcQueryHelper query)
          {
            if (isOnDomain(query.getString(2), domain))
            {
              contentIds.add(query.getId(1, Content.DATA_TYPE));
            }
          }
        });
    // Deletion waits until the select has finished, one content at a time.
    for (Id contentId : contentIds)
    {
      deleteByContentId(contentId);
    }
  }

  /**
   * False for a null URL or domain, an unparsable URL or one without a host; the host comparison
   * ignores case.
   */
  private static boolean isOnDomain(String url, String domain)
  {
    if (url == null || domain == null)
    {
      return false;
    }
    try
    {
      String host = new URI(url.trim()).getHost();
      return host != null && host.equalsIgnoreCase(domain);
    }
    catch (URISyntaxException e)
    {
      return false;
    }
  }
}
