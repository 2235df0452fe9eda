package blackboard.persist.blti;

import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTIDomainHost;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.mapping.EnumValueMappingHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A data access object for the {@link BasicLTIDomainConfig} data object. Configs are loaded with
 * their hosts (primary and secondary) attached.
 */
public class BasicLTIDomainConfigDAO extends SimpleDAO<BasicLTIDomainConfig>
{
  /** The content handler of Basic LTI links, whose URLs tie them to a domain. */
  private static final String BLTI_LINK_HANDLER = "resource/x-bb-blti-link";

  private static final BasicLTIDomainConfigDAO INSTANCE = new BasicLTIDomainConfigDAO();

  private BasicLTIDomainConfigDAO()
  {
    super(BasicLTIDomainConfig.class);
  }

  public static BasicLTIDomainConfigDAO getInstance()
  {
    return INSTANCE;
  }

  @Override
  public BasicLTIDomainConfig loadById(Id id) throws KeyNotFoundException
  {
    // Every config this DAO returns has its hosts attached.
    return attachHosts(super.loadById(id));
  }

  @Override
  public List<BasicLTIDomainConfig> loadAll()
  {
    List<BasicLTIDomainConfig> configs = super.loadAll();
    for (BasicLTIDomainConfig config : configs)
    {
      attachHosts(config);
    }
    return configs;
  }

  /**
   * Loads the config one of whose hosts is the given domain.
   */
  public BasicLTIDomainConfig loadByDomain(String domain) throws KeyNotFoundException
  {
    List<BasicLTIDomainHost> hosts = BasicLTIDomainHostDAO.getInstance().loadByDomain(domain);
    // A domain with no host row is reported as a missing key, not as null.
    if (hosts.isEmpty())
    {
      throw new KeyNotFoundException("No Basic LTI domain config for domain " + domain);
    }
    // If several hosts carry the domain, the first one returned decides the config.
    return loadById(hosts.get(0).getBasicLTIDomainConfigId());
  }

  /**
   * Loads all configs with their placement count and usage count (the number of Basic LTI links
   * pointing at one of their hosts) filled in.
   */
  public List<BasicLTIDomainConfig> loadAllWithCounts()
  {
    // Links are loaded once and scanned again for each config, so the work grows with configs
    // times links.
    List<BasicLTIDomainConfig> configs = loadAll();
    List<String[]> links = loadLinks();
    for (BasicLTIDomainConfig config : configs)
    {
      // One count query per config.
      config.setPlacementCount(JdbcQueryHelper.get("select count(1) from blti_placement where blti_domain_config_pk1 = ?")
          .setId(1, config.getId()).getFirstInt(0));
      Set<String> hosts = getHostNames(config);
      int usage = 0;
      for (String[] link : links)
      {
        // getHost and getHostNames both lowercase, so matching ignores case; a link whose URL has
        // no host never counts because the set never holds null.
        if (hosts.contains(getHost(link[1])))
        {
          usage++;
        }
      }
      config.setUsageCount(usage);
    }
    return configs;
  }

  /**
   * Loads the courses holding Basic LTI links to one of the config's hosts.
   */
  public List<Course> loadAssociatedCoursesById(Id id)
  {
    try
    {
      Set<String> hosts = getHostNames(loadById(id));
      // A course with several matching links appears once, in the order its first link was read.
      Set<String> courseIds = new LinkedHashSet<String>();
      for (String[] link : loadLinks())
      {
        if (hosts.contains(getHost(link[1])))
        {
          courseIds.add(link[0]);
        }
      }
      List<Course> courses = new ArrayList<Course>();
      CourseDbLoader loader = CourseDbLoader.Default.getInstance();
      for (String courseId : courseIds)
      {
        // Course ids were kept as external strings and are turned back into ids here.
        courses.add(loader.loadById(Id.generateId(Course.DATA_TYPE, courseId)));
      }
      return courses;
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /** Deletes the config and its hosts. */
  @Override
  public void deleteById(Id id)
  {
    // Hosts are removed before the config they belong to.
    BasicLTIDomainHostDAO.getInstance().deleteByDomainConfigId(id);
    super.deleteById(id);
  }

  /** Sets the status of every given config. */
  public void bulkUpdateStatus(List<Id> ids, BasicLTIDomainConfig.Status status)
  {
    // One update per id; an empty list does nothing and an unknown id updates no row.
    for (Id id : ids)
    {
      JdbcQueryHelper.get("update blti_domain_config set config_status = ? where pk1 = ?")
          .setParameters(EnumValueMappingHelper.getMapping(status), id).executeUpdate();
    }
  }

  /**
   * Replaces the secondary list each time; if several hosts are marked primary, the last one read
   * is kept, and with none the primary is left as it was.
   */
  private BasicLTIDomainConfig attachHosts(BasicLTIDomainConfig config)
  {
    List<BasicLTIDomainHost> secondary = new ArrayList<BasicLTIDomainHost>();
    for (BasicLTIDomainHost host : BasicLTIDomainHostDAO.getInstance().loadByDomainConfigId(config.getId()))
    {
      if (host.isPrimary())
      {
        config.setPrimaryHost(host);
      }
      else
      {
        secondary.add(host);
      }
    }
    config.setSecondaryHosts(secondary);
    return config;
  }

  private static Set<String> getHostNames(BasicLTIDomainConfig config)
  {
    Set<String> names = new HashSet<String>();
    // Null domains are skipped, so the returned set never contains null.
    if (config.getPrimaryHost() != null && config.getPrimaryHost().getDomain() != null)
    {
      names.add(config.getPrimaryHost().getDomain().toLowerCase());
    }
    for (BasicLTIDomainHost host : config.getSecondaryHosts())
    {
      if (host.getDomain() != null)
      {
        names.add(host.getDomain().toLowerCase());
      }
    }
    return names;
  }

  /** @return course id and URL of every Basic LTI link */
  private static List<String[]> loadLinks()
  {
    final List<String[]> links = new ArrayList<String[]>();
    JdbcQueryHelper.get("select crsmain_pk1, web_url from course_contents where cnthndlr_handle = ?")
        .setString(1, BLTI_LINK_HANDLER).forEach(new JdbcQueryHelper.PerRow()
        {
          @Override
          public void row(JdbcQueryHelper query)
          {
            // Each entry is { course id as external string, URL }; the URL may be null.
            links.add(new String[] { query.getId(1, Course.DATA_TYPE).toExternalString(), query.getString(2) });
          }
        });
    return links;
  }

  /**
   * Lowercased so it can be compared with the names from getHostNames.
   */
  private static String getHost(String url)
  {
    if (url == null)
    {
      return null;
    }
    try
    {
      String host = new URI(url.trim()).getHost();
      return host == null ? null : host.toLowerCase();
    }
    catch (URISyntaxException e)
    {
      return null;
    }
  }
}
