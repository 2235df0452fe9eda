package blackboard.portal.persist.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.collab.data.CollabArchiveDescriptor;
import blackboard.collab.data.CollabSession;
import blackboard.collab.data.CollabTool;
import blackboard.collab.data.CollabToolContainerType;
import blackboard.collab.persist.CollabSessionDbLoader;
import blackboard.collab.persist.CollabSessionXmlLoader;
import blackboard.collab.persist.CollabSessionXmlPersister;
import blackboard.collab.persist.CollabToolContainerTypeDbLoader;
import blackboard.collab.persist.CollabToolDbLoader;
import blackboard.collab.persist.CollabToolDbPersister;
import blackboard.collab.vc.data.ArchiveEvent;
import blackboard.collab.vc.persist.ArchiveEventDbLoader;
import blackboard.collab.vc.persist.ArchiveEventDbPersister;
import blackboard.collab.vc.persist.VcServerDbLoader;
import blackboard.data.content.metadata.Contributor;
import blackboard.data.content.metadata.Metadata;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.gradebook.impl.GenericGrade;
import blackboard.data.gradebook.impl.Grade;
import blackboard.data.gradebook.impl.OutcomeDefinitionScale;
import blackboard.data.navigation.Tab;
import blackboard.data.user.User;
import blackboard.db.datatemplate.DataTemplateUpdater;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.DefaultTableVersionColumn;
import blackboard.db.schema.TableDefinition;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.content.metadata.MetadataXmlLoader;
import blackboard.persist.content.metadata.MetadataXmlPersister;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.navigation.impl.TabDAO;
import blackboard.platform.attributelist.AttributeColumnDefinition;
import blackboard.platform.attributelist.AttributeList;
import blackboard.platform.attributelist.AttributeListColumnDefinitionImpl;
import blackboard.platform.attributelist.AttributeListTypes;
import blackboard.platform.attributelist.ListId;
import blackboard.platform.attributelist.service.AttributeListManager;
import blackboard.platform.attributelist.service.AttributeListColumnDefinitionDbLoader;
import blackboard.platform.attributelist.service.AttributeListManagerFactory;
import blackboard.platform.gradebook2.DefaultGradingSchema;
import blackboard.platform.gradebook2.DefaultGradingSchemaSymbol;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.tracking.data.IntegrationInstance;
import blackboard.platform.tracking.persist.IntegrationInstanceXmlPersister;
import blackboard.portal.data.Layout;
import blackboard.portal.data.LayoutFamily;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleLayoutOrder;
import blackboard.portal.persist.LayoutDbPersister;
import blackboard.portal.persist.LayoutFamilyDbPersister;
import blackboard.portal.persist.ModuleDbPersister;
import blackboard.portal.persist.ModuleLayoutOrderDbPersister;
import blackboard.test.PlatformTestSupport;
import blackboard.util.FileUtil;
import blackboard.xml.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The tables and procedures of config/schema/67_portal_tools.sql through the started platform's loaders, persisters
 * and managers: collaboration tools and virtual classroom servers, portal layouts with their module order, and the
 * gradebook's default schema, category aliases and attribute lists; the XML loaders and persisters of collaboration
 * sessions, content metadata and integration instances.
 */
public class PortalToolsSchemaTest
{
  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_portal_tools");
  }

  @Rule
  public final TestRule context = PlatformTestSupport.emptyContext();

  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void collaborationToolIsStoredAndFoundByItsContainerType() throws Exception
  {
    CollabTool tool = new CollabTool();
    tool.setTitle("virtual.classroom");
    tool.setWebappContextPath("/webapps/vc/");
    CollabToolDbPersister.Default.getInstance().persist(tool);

    JdbcQueryHelper.get("insert into collab_tool_ctr_type (pk1, name) values (nextval('collab_tool_ctr_type_seq'), 'course')")
        .executeUpdate();
    CollabToolContainerType course = CollabToolContainerTypeDbLoader.Default.getInstance().loadByName("course");
    JdbcQueryHelper.get("insert into collab_tool_supported_ctr (pk1, collab_tool_pk1, collab_tool_ctr_type_pk1)"
                        + " values (nextval('collab_tool_supported_ctr_seq'), ?, ?)")
        .setId(1, tool.getId()).setId(2, course.getId()).executeUpdate();
    List<CollabTool> tools = CollabToolDbLoader.Default.getInstance().loadByContainerId(course.getId());
    assertEquals(1, tools.size());
    assertEquals("virtual.classroom", tools.get(0).getPersistentTitle());

    JdbcQueryHelper.get("insert into vc_server (pk1, host, tcp_port, http_port, online_ind) values"
                        + " (nextval('vc_server_seq'), 'localhost', 8010, 8011, 'Y'), (nextval('vc_server_seq'), 'vc2', 8010, 8011, 'N')")
        .executeUpdate();
    assertEquals("localhost", VcServerDbLoader.Default.getInstance().loadOnlineServers().get(0).getHost());
  }

  @Test
  public void collaborationSessionWithArchiveEventsIsLoadedAndWrittenAsXml() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("collab_course", "Collaboration");
    Id sessionId = JdbcQueryHelper.get("insert into collab_session (pk1, title, scheduled_start_date, is_available, crsmain_pk1)"
                                       + " values (nextval('collab_session_seq'), 'Office hours', now() - interval '1 hour', 'Y', ?)"
                                       + " returning pk1").setId(1, course.getId()).getFirstId(CollabSession.DATA_TYPE);
    Id archiveId = JdbcQueryHelper.get("insert into collab_archive_descriptor (pk1, collab_session_pk1, title)"
                                       + " values (nextval('collab_archive_descriptor_seq'), ?, 'Recording') returning pk1")
        .setId(1, sessionId).getFirstId(CollabArchiveDescriptor.DATA_TYPE);
    CollabSession session = CollabSessionDbLoader.Default.getInstance().loadById(sessionId);
    assertEquals("Office hours", session.getTitle());
    assertTrue(session.getHasArchives());
    assertEquals(1, CollabSessionDbLoader.Default.getInstance().loadAvailableByCourseId(course.getId(), true).size());

    ArchiveEvent chat = new ArchiveEvent();
    chat.setArchiveId(archiveId);
    chat.setEventId(1);
    chat.setEventType(ArchiveEvent.Type.CHAT);
    chat.setTextArg("Hello");
    ((ArchiveEventDbPersister) pm().getPersister(ArchiveEventDbPersister.TYPE)).persist(chat);
    ArchiveEvent loaded = ArchiveEventDbLoader.Default.getInstance().loadByArchiveAndEventId(archiveId, 1);
    assertEquals("Hello", loaded.getTextArg());
    assertEquals(ArchiveEvent.Type.CHAT, loaded.getEventType());

    session.setToolTypeId(Id.generateId(CollabTool.DATA_TYPE, 3L));
    session.setGroupId(Id.generateId(Group.DATA_TYPE, 5L));
    Document doc = XmlUtil.buildDocument();
    Element xml = ((CollabSessionXmlPersister) pm().getPersister(CollabSessionXmlPersister.TYPE)).persist(session, doc);
    CollabSession read = ((CollabSessionXmlLoader) pm().getLoader(CollabSessionXmlLoader.TYPE)).load(xml);
    assertEquals("Office hours", read.getTitle());
    assertEquals(session.getGroupId(), read.getGroupId());
    assertEquals(session.getStartDate().getTimeInMillis() / 1000, read.getStartDate().getTimeInMillis() / 1000);
  }

  @Test
  public void metadataAndIntegrationInstanceAreWrittenAsXml() throws Exception
  {
    Metadata metadata = new Metadata();
    metadata.setDescription("Lecture notes");
    Contributor author = new Contributor();
    author.setName("Ada");
    author.setRole("Author");
    metadata.setContributors(Arrays.asList(author));
    Document doc = XmlUtil.buildDocument();
    Element xml = ((MetadataXmlPersister) pm().getPersister(MetadataXmlPersister.TYPE)).persist(metadata, doc);
    Metadata read = ((MetadataXmlLoader) pm().getLoader(MetadataXmlLoader.TYPE)).load(xml);
    assertEquals("Lecture notes", read.getDescription());
    assertEquals("Ada", read.getContributors().get(0).getName());
    // an imported document that names its DTD is read without fetching that DTD
    Metadata imported = ((MetadataXmlLoader) pm().getLoader(MetadataXmlLoader.TYPE)).load(new ByteArrayInputStream(
        "<!DOCTYPE METADATA SYSTEM \"metadata.dtd\"><METADATA><DESCRIPTION>Lecture notes</DESCRIPTION></METADATA>"
            .getBytes(StandardCharsets.UTF_8)));
    assertEquals("Lecture notes", imported.getDescription());

    IntegrationInstance instance = new IntegrationInstance();
    instance.setName("campus-lms");
    instance.setType("LMS");
    Element written = IntegrationInstanceXmlPersister.Default.getInstance().persist(instance, doc);
    assertEquals("campus-lms", written.getAttribute("NAME"));
  }

  private static BbPersistenceManager pm()
  {
    return PersistenceServiceFactory.getInstance().getDbPersistenceManager();
  }

  @Test
  public void layoutKeepsItsModuleOrderAndIsCopiedForAUser() throws Exception
  {
    Tab tab = new Tab();
    tab.setLabel("My Campus");
    TabDAO.get().persist(tab);
    LayoutFamily family = new LayoutFamily();
    family.setTabId(tab.getId());
    LayoutFamilyDbPersister.Default.getInstance().persist(family);
    Layout layout = new Layout();
    layout.setLayoutFamilyId(family.getId());
    layout.setDefaultInd(true);
    layout.setColumns(2);
    LayoutDbPersister.Default.getInstance().persist(layout);
    Id[] m = new Id[3];
    for (int i = 0; i < m.length; i++)
    {
      Module module = new Module();
      module.setTitle("module " + i);
      module.setModuleTypeExtRef("portal/news");
      ModuleDbPersister.Default.getInstance().persist(module);
      m[i] = module.getId();
    }

    ModuleLayoutOrderDbPersister orders = ModuleLayoutOrderDbPersister.Default.getInstance();
    orders.persist(order(layout.getId(), Arrays.asList(m[0], m[1]), Arrays.asList(m[2])));
    assertEquals(places(m[0], 0, 0, m[1], 0, 1, m[2], 1, 0), places(layout.getId()));
    // moved: the third module heads the first column, the first goes to the second, the second is dropped
    orders.persist(order(layout.getId(), Arrays.asList(m[2]), Arrays.asList(m[0])));
    assertEquals(places(m[2], 0, 0, m[0], 1, 0), places(layout.getId()));

    User user = PlatformTestSupport.storeUser("layoutuser", User.SystemRole.DEFAULT);
    LayoutDbPersister.Default.getInstance().createUserTabLayout(user.getId(), tab.getId());
    LayoutDbPersister.Default.getInstance().createUserTabLayout(user.getId(), tab.getId());
    JdbcQueryHelper own = JdbcQueryHelper.get("select pk1 from layout where users_pk1 = ? and layout_family_pk1 = ? and default_ind = 'N'")
        .setId(1, user.getId()).setId(2, family.getId());
    List<Id> ownLayouts = own.getAllIds(Layout.DATA_TYPE);
    assertEquals(1, ownLayouts.size());
    assertEquals(places(m[2], 0, 0, m[0], 1, 0), places(ownLayouts.get(0)));
  }

  private static ModuleLayoutOrder order(Id layoutId, List<Id> column0, List<Id> column1)
  {
    ModuleLayoutOrder order = new ModuleLayoutOrder();
    order.setLayoutId(layoutId);
    order.addColumn(column0);
    order.addColumn(column1);
    return order;
  }

  private static List<String> places(Object... moduleColumnPosition)
  {
    List<String> places = new ArrayList<String>();
    for (int i = 0; i < moduleColumnPosition.length; i += 3)
    {
      places.add(((Id) moduleColumnPosition[i]).toExternalString() + "@" + moduleColumnPosition[i + 1] + ","
                 + moduleColumnPosition[i + 2]);
    }
    return places;
  }

  private static List<String> places(Id layoutId)
  {
    final List<String> places = new ArrayList<String>();
    JdbcQueryHelper.get("select module_pk1, column_number, position from module_layout where layout_pk1 = ?"
                        + " order by column_number, position")
        .setId(1, layoutId)
        .forEach(q -> places.add(q.getId(1, Module.DATA_TYPE).toExternalString() + "@" + q.getInt(2) + "," + q.getInt(3)));
    return places;
  }

  @Test
  public void defaultGradingSchemaCategoryAliasesAndAttributeListsAreStored() throws Exception
  {
    GradebookManager gradebook = GradebookManagerFactory.getInstanceWithoutSecurityCheck();
    DefaultGradingSchema schema = gradebook.getDefaultGradingSchema();
    assertEquals("Letter", schema.getTitle());
    schema.setTitle("Pass or fail");
    schema.setSymbols(Arrays.asList(symbol("F", 0, 50), symbol("P", 50, 100)));
    gradebook.modifyDefaultGradingSchema(schema);
    schema = gradebook.getDefaultGradingSchema();
    assertEquals("Pass or fail", schema.getTitle());
    assertEquals(2, schema.getSymbols().size());

    Course course = PlatformTestSupport.storeCourse("gb-course", "Gradebook");
    GradebookType category = new GradebookType();
    category.setCourseId(course.getId());
    category.setTitle("Essays");
    category.setUserDefined(true);
    gradebook.persist(category);
    JdbcQueryHelper.get("insert into gb_custom_view_alias (pk1, gradebook_type_pk1) values (nextval('gb_custom_view_alias_seq'), ?)")
        .setId(1, category.getId()).executeUpdate();
    JdbcQueryHelper.get("insert into gradebook_formula_alias (pk1, gradebook_type_pk1) values (nextval('gradebook_formula_alias_seq'), ?)")
        .setId(1, category.getId()).executeUpdate();
    gradebook.removeUserDefinedGradebookType(course.getId(), category.getId());
    assertEquals(0, JdbcQueryHelper.get("select (select count(*) from gb_custom_view_alias) + (select count(*) from gradebook_formula_alias)"
                                        + " + (select count(*) from gradebook_type where pk1 = ?)")
        .setId(1, category.getId()).getFirstInt(-1));

    AttributeListManager lists = AttributeListManagerFactory.getInstance();
    AttributeList list = new AttributeList();
    list.setHandle("course.list");
    list.setEntityKey("course");
    list.setType(AttributeListTypes.ColumnType.Default);
    list.setCustomizable(true);
    AttributeListColumnDefinitionImpl column = new AttributeListColumnDefinitionImpl();
    column.setAttributeName("title");
    column.setAttributeEntityKey("course");
    column.setCustomLabel("Course title");
    list.add(column);
    lists.persistList(list);
    AttributeList custom = lists.loadOrCreateCustomList(new ListId("course.list"));
    assertEquals(AttributeListTypes.ColumnType.Customized, custom.getType());
    AttributeList loaded = lists.getList(new ListId("course.list"));
    assertEquals(custom.getId(), loaded.getId());
    assertEquals("Course title", ((AttributeListColumnDefinitionImpl) loaded.getColumns().first()).getCustomLabel());
    List<AttributeColumnDefinition> columns = AttributeListColumnDefinitionDbLoader.Default.getInstance()
        .loadListColumns(new ListId("course.list"));
    assertEquals("Course title", ((AttributeListColumnDefinitionImpl) columns.get(0)).getCustomLabel());
  }

  @Test
  public void gpaAndTabularGradesKeepTheScoreAndScaleOfTheGrade() throws Exception
  {
    OutcomeDefinitionScale scale = new OutcomeDefinitionScale();
    scale.setRawScoreUpperBound(60);
    Grade grade = new GenericGrade(scale, 45)
    {
      @Override
      public DataType getValidScaleType()
      {
        return OutcomeDefinitionScale.DATA_TYPE;
      }
    };
    assertEquals(75f, grade.asGpa().getScaledScore(), 0.001f);
    assertEquals(75f, grade.asTabular().getScaledScore(), 0.001f);
  }

  @Test
  public void tablesAreEqualByNameAndDataTemplatesSpanTheBuildDirectories() throws Exception
  {
    TableDefinition plain = new TableDefinition("course_tools");
    TableDefinition withColumn = new TableDefinition("course_tools");
    withColumn.setColumnDefinitions(Arrays.asList(new DefaultTableVersionColumn("course_tools")));
    assertEquals(1, new HashSet<TableDefinition>(Arrays.asList(plain, withColumn)).size());

    File first = folder.newFolder("build1");
    File second = folder.newFolder("build2");
    FileUtil.writeStringToFile("def_tools\n", new File(first, "datatemplates/main_templates.lst"));
    FileUtil.writeStringToFile("$def_tools$tools\n", new File(second, "datatemplates/main_templates.lst"));
    DbSchema schema = (DbSchema) Proxy.newProxyInstance(DbSchema.class.getClassLoader(), new Class<?>[] { DbSchema.class },
                                                        (proxy, method, args) -> "bb");
    DataTemplateUpdater updater = new DataTemplateUpdater(Arrays.asList(first, second), schema, new Properties(), null);
    updater.removeAllData();
    assertEquals(2, updater.getDataTemplates().size());
  }

  private static DefaultGradingSchemaSymbol symbol(String symbol, double lower, double upper)
  {
    DefaultGradingSchemaSymbol s = new DefaultGradingSchemaSymbol();
    s.setSymbol(symbol);
    s.setLowerBound(lower);
    s.setUpperBound(upper);
    s.setAbsoluteTranslation(upper);
    return s;
  }
}
