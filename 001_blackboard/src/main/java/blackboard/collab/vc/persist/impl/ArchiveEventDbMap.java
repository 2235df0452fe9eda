package blackboard.collab.vc.persist.impl;

import blackboard.collab.data.CollabArchiveDescriptor;
import blackboard.collab.vc.data.ArchiveEvent;
import blackboard.collab.vc.data.ArchiveEventType;
import blackboard.collab.vc.persist.ArchiveEventTypeDbLoader;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Object map for vc_archive_event that also chooses the concrete Java class of each row from its
 * event type.
 */
public class ArchiveEventDbMap extends DbBbObjectMap
{
  /**
   * Default constructor
   * 
   * @param objectClass the class that will be returned by newObjectInstance
   * @param strTableName the table name for the default qualifer
   */
  public ArchiveEventDbMap(Class<?> objectClass, String strTableName)
  {
    super(objectClass, strTableName);
  }

  /**
   * The object map for the ArchiveEvent object
   */
  public static final DbObjectMap MAP = new ArchiveEventDbMap(ArchiveEvent.class, "vc_archive_event");

  static
  {
    // The primary key is only read back, never written on insert, and is the unique key of the
    // row.
    MAP.addMapping(new IdMapping("id", ArchiveEvent.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));

    MAP.addMapping(new IdMapping("ArchiveId", CollabArchiveDescriptor.DATA_TYPE, "collab_archive_descriptor_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("SourceUserId", User.DATA_TYPE, "source_user_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("EventId", "event_id", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("Timestamp", "timestamp", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("TargetUserId", User.DATA_TYPE, "target_user_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // Chat and other free text is stored as a CLOB so it is not held to a short column length.
    MAP.addMapping(new ClobMapping("TextArg", "text_arg", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new IntegerMapping("ParentEventId", "parent_event_id", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    /* Event types are bound to their ids in the event type table */
    BbEnumMapping mapping = new BbEnumMapping("EventType", "vc_archive_event_type_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true);
    mapping.bind(ArchiveEvent.Type.HAND_RAISED, "1");
    mapping.bind(ArchiveEvent.Type.HAND_LOWERED, "2");
    mapping.bind(ArchiveEvent.Type.MODERATOR_JOIN, "3");
    mapping.bind(ArchiveEvent.Type.STUDENT_JOIN, "4");
    mapping.bind(ArchiveEvent.Type.MODERATOR_LEAVE, "5");
    mapping.bind(ArchiveEvent.Type.STUDENT_LEAVE, "6");
    mapping.bind(ArchiveEvent.Type.EXPEL_USER, "7");
    mapping.bind(ArchiveEvent.Type.CHAT, "8");
    mapping.bind(ArchiveEvent.Type.BOOKMARK, "9");
    mapping.bind(ArchiveEvent.Type.PAUSE, "10");
    mapping.bind(ArchiveEvent.Type.RESUME, "11");
    mapping.bind(ArchiveEvent.Type.ASK_QUESTION, "12");
    mapping.bind(ArchiveEvent.Type.QUESTION_RESPONSE, "13");
    mapping.bind(ArchiveEvent.Type.COURSE_MAP, "14");
    mapping.bind(ArchiveEvent.Type.WHITEBOARD, "15");
    mapping.bind(ArchiveEvent.Type.GROUP_BROWSER, "16");
    mapping.bind(ArchiveEvent.Type.STUDENT_ACTIVATED, "17");
    mapping.bind(ArchiveEvent.Type.ALL_STUDENTS_ACTIVATED, "18");

    // Each type needs its own id; binding two types to one id would make them indistinguishable
    // when read back.
    mapping.bind(ArchiveEvent.Type.STUDENT_DEACTIVATED, "19");
    mapping.bind(ArchiveEvent.Type.ALL_STUDENTS_DEACTIVATED, "20");

    // Added last, after every bind, so the mapping is complete before the map is used.
    MAP.addMapping(mapping);
  }

  /**
   * Creates a new object instance based on the classtype in the table.
   * 
   * @param rst The resultset with the incomplete object
   * @return an object of the correct specialized class
   * @throws PersistenceException if the class can not be retrieved or othewise instantiated
   */
  @Override
  public Object newObjectInstance(ResultSet rst, String strTableAlias) throws PersistenceException, SQLException
  {
    // The type table is read from the database again for every row built, so large lists cost one
    // type query per row.
    Map<Integer, ArchiveEventType> eventTypes = getEventTypes();
    // getInt returns 0 for a SQL null, and an id with no type row leaves type null, so the next
    // step fails and is reported as a PersistenceException.
    Integer intId = rst.getInt("vc_archive_event_type_pk1");
    ArchiveEventType type = eventTypes.get(intId);
    try
    {
      //Get the class for the specific eventtype and instantiate the object
      Class<?> objClass = Class.forName(type.getEventClassName());
      // The event class needs a public no-argument constructor; the base map then fills the fields
      // on this instance.
      return objClass.newInstance();
    }
    catch (ClassNotFoundException c)
    {
      throw new PersistenceException("Could not retrieve Object Class.", c);
    }
    catch (Exception err)
    {
      // Any failure other than a missing class, including a null type, ends up here.
      throw new PersistenceException("Could not instantiate object of type: " + _objectClass + ": " + err.getMessage(), err);
    }
  }

  /**
   * Creates Table of EventTypes
   * 
   * @return the event types keyed by the numeric part of their id
   * @throws PersistenceException
   */
  private Map<Integer, ArchiveEventType> getEventTypes() throws PersistenceException
  {
    //Initialize map of archive event types
    Map<Integer, ArchiveEventType> eventTypes = new Hashtable<Integer, ArchiveEventType>();

    //Get listing of event types from the database.
    ArchiveEventTypeDbLoader eventTypeLoader = ArchiveEventTypeDbLoader.Default.getInstance();
    List<ArchiveEventType> eventTypeList = eventTypeLoader.loadAll();

    String strId;
    Integer intId = null;
    StringTokenizer st;
    for (int i = 0; i < eventTypeList.size(); i++)
    {
      //We construct the table out of the ID since we are using the
      //enum types.
      ArchiveEventType eventType = eventTypeList.get(i);
      // The external form of an Id is split at "_" and only the leading part kept; for example
      // "7_1" gives key 7, matching the numbers bound in the static block.
      strId = eventType.getId().toExternalString();
      st = new StringTokenizer(strId, "_");
      intId = Integer.valueOf(st.nextToken());
      // If two type ids share a leading number, the later one in the list replaces the earlier
      // one.
      eventTypes.put(intId, eventType);
    }

    return eventTypes;
  }
}
