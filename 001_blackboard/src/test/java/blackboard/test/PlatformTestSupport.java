package blackboard.test;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.source.ExtensionSourceManager;
import blackboard.platform.extension.source.ModuleXmlParser;
import blackboard.platform.extension.source.SimpleExtensionSource;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInDbPersister;
import blackboard.platform.plugin.Version;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.service.ServiceManager;
import blackboard.platform.service.ServiceManagerImpl;
import blackboard.util.PropertiesUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.postgresql.PGConnection;

/**
 * Starts the platform for tests of any module, once per JVM.
 * <p>
 * The platform home (system property {@value #HOME_PROPERTY}, default
 * <code>../001_blackboard/src/main/bbhome</code> from the module directory) is copied to the module's
 * <code>target/bbhome-test</code>, where the platform writes its run-time files. The named database is created afresh
 * (with a login role of the same name, as the platform reaches an instance database), every
 * <code>config/schema/*.sql</code> is applied in file-name order, <code>bbconfig.database.identifier</code> is
 * pointed at it and the service manager is started on the copy. The calling thread gets the context of the
 * database's installation, as a request would.
 */
public final class PlatformTestSupport
{
  public static final String HOME_PROPERTY = "bb.platform.home";
  private static final String DEFAULT_HOME = "../001_blackboard/src/main/bbhome";
  private static final String RUN_HOME = "target/bbhome-test";

  private static String _startedDatabase;

  private PlatformTestSupport()
  {
  }

  /**
   * Starts the platform once per JVM. A second call with the same name returns at once; a call
   * with another name throws, because _startedDatabase keeps the first.
   */
  public static synchronized void start(String databaseName) throws Exception
  {
    if (_startedDatabase != null)
    {
      if (!_startedDatabase.equals(databaseName))
      {
        throw new IllegalStateException("Platform already started on " + _startedDatabase);
      }
      return;
    }
    File home = new File(RUN_HOME).getAbsoluteFile();
    // The home is copied before the database is made, since createDatabase reads
    // bb-config.properties from the copy, not from the source home.
    copyHome(new File(System.getProperty(HOME_PROPERTY, DEFAULT_HOME)).getCanonicalFile().toPath(), home.toPath());
    createDatabase(databaseName);

    // Set as a system property before init, so the configuration that init reads names this
    // database.
    System.setProperty("bbconfig.database.identifier", databaseName);
    ServiceManager.Factory.getInstance().init(home, new Properties());
    ServiceManagerImpl.setDefaultInstallationContext(ContextManagerFactory.getInstance());
    // Recorded only after every step has succeeded, so a start that failed can be tried again.
    _startedDatabase = databaseName;
  }

  /**
   * Creates the named database afresh, with a login role of its name and the instance password, and applies every
   * config/schema/*.sql of the copied home to it.
   */
  public static void createDatabase(String databaseName) throws Exception
  {
    // Reads the copied home, so a direct call needs a copy that start has already made.
    File home = new File(RUN_HOME).getAbsoluteFile();
    Properties config = PropertiesUtil.loadFromFile(new File(home, "config/bb-config.properties"));
    String host = setting(config, "bbconfig.database.server.fullhostname");
    String port = setting(config, "bbconfig.database.server.portnumber");
    String adminUser = setting(config, "bbconfig.database.admin.name");
    String adminPassword = setting(config, "bbconfig.database.admin.password");
    String password = setting(config, "bbconfig.database.instance.password");
    String server = "jdbc:postgresql://" + host + ":" + port + "/";

    // The role and the database are made over the admin connection to the postgres database, as a
    // database cannot be dropped by a session connected to it.
    try (Connection c = DriverManager.getConnection(server + "postgres", adminUser, adminPassword))
    {
      createDatabase(c, databaseName, password);
    }
    // The schema is applied as the new role, so the objects it creates belong to the login the
    // instance uses.
    try (Connection c = DriverManager.getConnection(server + databaseName, databaseName, password))
    {
      applySchema(c, new File(home, "config/schema"));
    }
  }

  /**
   * Stores a user of the name (password "secret") with the system role through the started platform's user persister.
   */
  public static User storeUser(String userName, User.SystemRole role) throws Exception
  {
    User user = new User();
    user.setUserName(userName);
    user.setPassword(SecurityUtil.encodePassword("secret"));
    user.setGivenName(userName);
    user.setFamilyName("Test");
    user.setSystemRole(role);
    UserDbPersister.Default.getInstance().persist(user);
    return user;
  }

  /**
   * Stores a course with the given course id and title, as a test's own data.
   */
  public static Course storeCourse(String courseId, String title) throws Exception
  {
    Course course = new Course();
    course.setCourseId(courseId);
    course.setTitle(title);
    CourseDbPersister.Default.getInstance().persist(course);
    return course;
  }

  /**
   * Enrols the user in the course with the role through the course membership persister.
   */
  public static CourseMembership enrol(Course course, Id userId, CourseMembership.Role role) throws Exception
  {
    CourseMembership membership = new CourseMembership();
    membership.setCourseId(course.getId());
    membership.setUserId(userId);
    membership.setRole(role);
    CourseMembershipDbPersister.Default.getInstance().persist(membership);
    return membership;
  }

  /**
   * Stores a document, or a folder, of the course under the parent (at the top for null).
   */
  public static Content storeContent(Course course, Content parent, String title, boolean folder) throws Exception
  {
    Content content = new Content();
    content.setCourseId(course.getId());
    if (parent != null)
    {
      content.setParentId(parent.getId());
    }
    content.setTitle(title);
    content.setIsFolder(folder);
    content.setContentHandler(folder ? "resource/x-bb-folder" : "resource/x-bb-document");
    ContentDbPersister.Default.getInstance().persist(content);
    return content;
  }

  /**
   * Stores an inactive plug-in of the vendor "loc", version 1.0, with the handle and name.
   */
  public static PlugIn storePlugIn(String handle, String name) throws Exception
  {
    PlugIn plugIn = new PlugIn();
    plugIn.setVendorId("loc");
    plugIn.setHandle(handle);
    plugIn.setName(name);
    plugIn.setVendorName("Local");
    plugIn.setVersion(new Version(1, 0));
    plugIn.setStatus(PlugIn.Status.INACTIVE);
    plugIn.setDeployType(PlugIn.DeployType.JAVA_WEBAPP);
    plugIn.setPermissionsString("<permissions/>");
    PlugInDbPersister.Default.getInstance().persist(plugIn);
    return plugIn;
  }

  /**
   * Runs an update of the started platform's database with the values as its parameters.
   */
  public static void sql(String sql, Object... values)
  {
    JdbcQueryHelper.get(sql).setParameters(values).executeUpdate();
  }

  /**
   * @return the started platform's services log
   */
  public static String servicesLog() throws IOException
  {
    return Files.readString(Path.of(RUN_HOME, "logs/bb-services-log.txt"));
  }

  /**
   * @return a rule that gives each test the context of no user, course or group, and releases it after the test
   */
  public static TestRule emptyContext()
  {
    return new ExternalResource()
    {
      @Override
      protected void before()
      {
        ContextManagerFactory.getInstance().setContext(null, Id.UNSET_ID, Id.UNSET_ID, Id.UNSET_ID, Id.UNSET_ID);
      }

      @Override
      protected void after()
      {
        ContextManagerFactory.getInstance().releaseContext();
      }
    };
  }

  /**
   * Registers the extensions of a module definition (the XML of a plug-in's module file) with the started platform,
   * their classes loaded by the tests' class loader.
   */
  public static void registerExtensions(String moduleXml) throws Exception
  {
    ExtensionSourceManager.Factory.getInstance().addExtensionSource(new SimpleExtensionSource(
        Collections.singletonList(new ModuleXmlParser().parseModule(DocumentBuilderFactory.newInstance()
            .newDocumentBuilder().parse(new ByteArrayInputStream(moduleXml.getBytes(StandardCharsets.UTF_8)))
            .getDocumentElement())), PlatformTestSupport.class.getClassLoader(), null));
  }

  /**
   * @return the JVM system property of the name, else the key of bb-config (as the configuration service reads it)
   */
  private static String setting(Properties config, String name)
  {
    // For example, -Dbbconfig.database.server.portnumber=5433 wins over the file's port. The
    // result is null when neither source has the key.
    return System.getProperty(name, config.getProperty(name));
  }

  private static void copyHome(Path from, Path to) throws IOException
  {
    if (!Files.isDirectory(from))
    {
      // Fails before anything is deleted, and names the property, so a run from another directory
      // shows how to point at the home.
      throw new IOException("No platform home at " + from + " (set -D" + HOME_PROPERTY + ")");
    }
    // The old copy is removed so that files deleted from the source home do not linger. Reverse
    // order deletes children before their directories.
    if (Files.isDirectory(to))
    {
      try (Stream<Path> old = Files.walk(to))
      {
        for (Path p : old.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
        {
          Files.delete(p);
        }
      }
    }
    // Files.walk gives a directory before its contents, so a file's parent always exists when the
    // file is copied.
    try (Stream<Path> paths = Files.walk(from))
    {
      for (Path p : paths.collect(Collectors.toList()))
      {
        Path target = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p))
        {
          Files.createDirectories(target);
        }
        else
        {
          Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  private static void createDatabase(Connection c, String databaseName, String password) throws SQLException
  {
    String name = quote(databaseName);
    // The role is created only when it is missing, since CREATE ROLE fails on an existing role.
    // The password is set on every run, so it follows the current configuration.
    try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM pg_roles WHERE rolname = ?"))
    {
      ps.setString(1, databaseName);
      try (ResultSet rs = ps.executeQuery(); Statement st = c.createStatement())
      {
        if (!rs.next())
        {
          st.execute("CREATE ROLE " + name + " LOGIN");
        }
      }
    }
    // The driver sets the password, so the plain password never appears in SQL text.
    c.unwrap(PGConnection.class).alterUserPassword(databaseName, password.toCharArray(), "scram-sha-256");
    try (Statement st = c.createStatement())
    {
      // FORCE ends other sessions on the old database, so a connection left open does not block
      // the drop.
      st.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
      // template0 lets UTF8 be chosen whatever encoding template1 has.
      st.execute("CREATE DATABASE " + name + " OWNER " + name + " ENCODING 'UTF8' TEMPLATE template0");
    }
  }

  private static void applySchema(Connection c, File schemaDir) throws IOException, SQLException
  {
    // Only .sql files directly in the directory are run. Null, for a missing directory or an I/O
    // error, means no schema is applied and no error is raised.
    File[] scripts = schemaDir.listFiles((dir, fileName) -> fileName.endsWith(".sql"));
    if (scripts == null)
    {
      return;
    }
    // Files sort by path name, so scripts need zero-padded names: 2.sql sorts after 10.sql, but
    // 02.sql sorts before it.
    List<File> ordered = Arrays.stream(scripts).sorted().collect(Collectors.toList());
    for (File script : ordered)
    {
      try (Statement st = c.createStatement())
      {
        // The whole file goes in one execute, so a script may hold several statements. Scripts
        // that ran before a failing one stay applied.
        st.execute(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));
      }
      catch (SQLException e)
      {
        // Names the failing script and keeps the driver's exception as the cause.
        throw new SQLException("Schema script " + script.getName() + " failed: " + e.getMessage(), e);
      }
    }
  }

  private static String quote(String identifier)
  {
    // Doubles embedded quotes, so a"b becomes "a""b". A quoted name keeps its case, so it matches
    // the rolname lookup, which uses the raw name.
    return "\"" + identifier.replace("\"", "\"\"") + "\"";
  }
}
