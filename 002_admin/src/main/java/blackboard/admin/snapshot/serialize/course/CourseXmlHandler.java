/*
 * Turns each "group" record of a SAX event stream into an Organization or CourseSite admin object
 * and hands it to the XmlParser queue, followed by any sub-document associations found inside the
 * record. startElement builds a slash-joined path of the element names below the group element and
 * activates the NodeHandler registered for that exact path. characters passes the trimmed text,
 * plus a dirty flag taken from the controlled-fields map, to the active handler. endElement pops
 * the path, restores the handler of the parent path and, when the group closes, resolves a copy
 * template before queueing. init must run before parsing, because it sets the data type, the
 * handler table and the controlled-fields map.
 */
package blackboard.admin.snapshot.serialize.course;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.AdminCourse;
import blackboard.admin.data.course.AdminCourseXmlDef;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.data.course.CourseStandardSubDocument;
import blackboard.admin.data.course.Organization;
import blackboard.admin.data.datasource.DataSource;
import blackboard.admin.integration.IntegrationImportContext;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.config.OverriddenSetting;
import blackboard.admin.snapshot.serialize.XmlHandler;
import blackboard.admin.snapshot.serialize.XmlParser;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.admin.snapshot.util.TimeFormat;
import blackboard.data.BbAttributes;
import blackboard.data.ValidationException;
import blackboard.data.course.ButtonStyle;
import blackboard.data.course.Classification;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.integration.service.CourseIntegrationManagerExFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class CourseXmlHandler extends XmlHandler implements AdminCourseXmlDef
{
  /**
   * Element name, matched case-insensitively, that opens and closes one course record; it is never
   * appended to _xPath, so handler paths start below it.
   */
  public static final String XML_REGISTRY = "group";

  /**
   * Configuration key whose comma-separated value lists the fields whose parsed values are applied
   * but marked not dirty.
   */
  static final String CONTROLLED_SETTINGS = "group.bb.controlled.fields";
  /**
   * Takes three arguments in order: the batch uid (or "UNKNOWN"), the word "start" or "end", and
   * the raw text that failed to parse.
   */
  static final String TIME_FORMAT_ERROR_STR =
      "Course [%s]: Unable to generate %s date from string [%s]. Use format \"yyyy-MM-dd\" or \"yyyy-MM-dd'T'HH:mm:ss\"";

  // current course object
  private AdminCourse _obj;
  /**
   * Keys are lower-cased element names that are controlled; only key presence is checked, in
   * characters, to compute the dirty flag.
   */
  private final Map<String,String> _ovrMap = new HashMap<String,String>();

  // current element
  private String _activeElement;

  // shortcut to course attributes
  private BbAttributes _bbAttribs;

  // data type identifier
  private DataType _dataType;
  /**
   * Used as a stack: each sub_doc_batch_uid element pushes a new association and its text fills
   * the one on top.
   */
  private final Deque<CourseStandardSubDocument> _associations =
      new ArrayDeque<CourseStandardSubDocument>();

  // parser
  private final XmlParser _xmlParser;
  /**
   * Holds "/name" segments for each open element below the group, e.g.
   * "/extension/x_bb_lms_integration/sourcedid" while inside that element.
   */
  private StringBuffer _xPath = new StringBuffer("");
  /**
   * Stays set for descendant elements that have no handler of their own, so nested elements under
   * /extension all reach ExtensionHandler.
   */
  private NodeHandler _activeNodeHandler;
  /**
   * Keyed by exact, case-sensitive path strings that are compared with _xPath.
   */
  private final Map<String, NodeHandler> _nodeHandlers =
      new HashMap<String, NodeHandler>();

  /**
   * Constructs a CourseXmlHandler that queues parsed objects to the given parser
   *
   * @param parser XmlParser instance
   */
  public CourseXmlHandler(XmlParser parser)
  {
    _xmlParser = parser;
  }

  /**
   * Must be called before parsing: it fixes which concrete course type startElement creates and
   * fills the handler and controlled-field tables.
   */
  @Override
  public void init(final Authority authority)
  {
    super.init(authority);
    try
    {
      // The setting names a class; any failure, such as a missing setting or an unknown class
      // name, falls through to the CourseSite default below.
      _dataType = new DataType(Class.forName(authority.getConfigurationManager().getSetting(
          "DATA_TYPE_TOGGLE")));
    }
    catch (Exception exc)
    {
      _dataType = CourseSite.DATA_TYPE;
    }

    // check snapshot controls
    final String tmp = authority.getConfigurationManager().getSetting(CONTROLLED_SETTINGS);

    // Runs before the empty-setting early return, so handlers are registered even when no fields
    // are controlled.
    initNodeHandlers();
    
    // With no controlled fields the map stays empty, so every parsed value is flagged dirty and
    // the delimited mapping is skipped.
    if (StringUtil.isEmpty(tmp))
    {
      return;
    }
    // allocate the controlled fields to our map
    final StringTokenizer tkn = new StringTokenizer(tmp, ",");
    while (tkn.hasMoreElements())
    {
      final String txt = (String) tkn.nextElement();
      // During a clone, tokens containing "template" are not controlled, so template-related
      // values keep their dirty flag.
      if (authority.getOperation() == Authority.Operation.CLONE &&
          txt.indexOf("template") > -1)
      {
        continue;
      }
      // Tokens are lower-cased but not trimmed, so "a, b" stores " b" with its leading space and
      // will not match element "b".
      _ovrMap.put(txt.toLowerCase(), "ignore");
    }

    // Needs the map already filled, because it adds element names only for column names that were
    // found in it.
    initDelimitedXmlMapping();
  }

  /**
   * Because CSV delimited files will have ALL columns, we need to be able to identify which columns belong to which elements
   * from the XML spec.  
   */
  private void initDelimitedXmlMapping()
  {
    // Each list is scanned with the same index-to-element table, so a column at a given position
    // maps to the same XML element in all three lists.
    handleDelimitedArrayXmlMapping(CourseDelimitedParser._eeDataColumnList);
    handleDelimitedArrayXmlMapping(CourseDelimitedParser._bbCrsDataColumnList);
    handleDelimitedArrayXmlMapping(CourseDelimitedParser._bbOrgDataColumnList);
  }
  
  /**
   * Given an string array of XML elements, if any of their values are populated (in the controlled fields list), 
   * insert them into the XML map with value ignored, if populated. 
   * @param elementList delimited column names, indexed by column position
   */
  private void handleDelimitedArrayXmlMapping(String[] elementList)
  {
    // Translates controlled delimited column names into XML element names by column position.
    // Example: if the column at index 2 is listed in the controlled setting, "long" is added, so
    // description/long text is then parsed with a false dirty flag. Indices with no case, and null
    // or empty names, add nothing.
    for (int cnt=0; cnt<elementList.length; cnt++)
    {
      final String value = elementList[cnt];
      if (value == null || value.length() == 0 ||
          !_ovrMap.containsKey(value.toLowerCase()))
      {
        continue;
      }
      
      switch(cnt)
      {
      case 0: 
        _ovrMap.put("short", "ignore"); 
        break;
      case 2:
        _ovrMap.put("long", "ignore");
        break;
      case 3:
        _ovrMap.put("full", "ignore");
        break;
      case 4:
        _ovrMap.put("begin", "ignore");
        break;
      case 5:
        _ovrMap.put("end", "ignore");
        break;
      case 6:
        _ovrMap.put("x_bb_classificationkey", "ignore");
        break;
      case 7:
        _ovrMap.put("x_bb_datasource_key", "ignore");
        break;
      case 8:
        _ovrMap.put("x_bb_row_status", "ignore");
        break;
      case 9:
        _ovrMap.put("x_bb_enrollment_type", "ignore");
        break;
      case 10:
        _ovrMap.put("x_bb_available", "ignore");
        break;
      case 11:
        _ovrMap.put("x_bb_catalog", "ignore");
        break;
      case 13:
        _ovrMap.put("x_bb_duration", "ignore");
        break;
      case 14:
        _ovrMap.put("x_bb_lockout_indicator", "ignore");
        break;
      case 15:
        _ovrMap.put("x_bb_pace", "ignore");
        break;
      case 16:
        _ovrMap.put("typevalue", "ignore");
        break;
      case 17:
        _ovrMap.put("x_bb_absolute_limit", "ignore");
        break;
      case 18:
        _ovrMap.put("x_bb_soft_limit", "ignore");
        break;
      case 19:
        _ovrMap.put("x_bb_upload_limit", "ignore");
        break;
      case 20:
        _ovrMap.put("x_bb_enroll_start", "ignore");
        break;
      case 21:
        _ovrMap.put("x_bb_enroll_end", "ignore");
        break;
      case 22:
        _ovrMap.put("x_bb_days_of_use", "ignore");
        break;
      case 23:
        _ovrMap.put("x_bb_institution_name", "ignore");
        break;
      case 24:
        _ovrMap.put("x_bb_fee", "ignore");
        break;
      case 25:
        _ovrMap.put("x_bb_allow_guests", "ignore");
        break;
      case 26:
        _ovrMap.put("x_bb_enrollment_access_code", "ignore");
        break;
      case 27:
        _ovrMap.put("x_bb_replacementkey", "ignore");
        break;
      case 28:
        _ovrMap.put("x_bb_templatekey", "ignore");
        break;
      case 29:
        _ovrMap.put("x_bb_allow_observers", "ignore");
        break;
      // Position 32 maps to an OverriddenSetting name rather than a lower-cased element name, so
      // it matches characters only if that name equals the element name exactly.
      case 32:
        _ovrMap.put(OverriddenSetting.excludeDiscussionStarterPosts.name(), "ignore");
      }
    }
  }

  /**
   * Setup our node handlers based on XML path
   */
  private void initNodeHandlers()
  {
    _nodeHandlers.put(SourcedIdHandler.PATH, new SourcedIdHandler());
    _nodeHandlers.put(GroupTypeHandler.PATH, new GroupTypeHandler());
    _nodeHandlers.put(DescriptionHandler.PATH, new DescriptionHandler());
    _nodeHandlers.put(TimeFrameHandler.PATH, new TimeFrameHandler());
    _nodeHandlers.put(ExtensionHandler.PATH, new ExtensionHandler());
    _nodeHandlers.put(ProxyIndicatorHandler.PATH, new ProxyIndicatorHandler());
    _nodeHandlers.put(LmsSourcedIdHandler.PATH, new LmsSourcedIdHandler());
  }
  
  @Override
  public void startElement(final String uri, final String localName, final String name, final Attributes atts)
  {
    // Opening a group creates a fresh object; _bbAttribs must be refreshed here because every
    // handler writes through it.
    if (name.equalsIgnoreCase(XML_REGISTRY))
    {
      if (_dataType.equals(Organization.DATA_TYPE))
      {
        _obj = new Organization();
      }
      else
      {
        _obj = new CourseSite();
      }
      _bbAttribs = _obj.getBbAttributes();
      // When the recstatus attribute is absent, "4" is passed to RecStatus.fromFieldName.
      final String recStatus = XmlUtil.getAttributeValue(atts, "recstatus", "4");
      _obj.setRecStatus(IAdminObject.RecStatus.fromFieldName(recStatus,
          IAdminObject.RecStatus.class));
    }
    else
    {
      _activeElement = name.toLowerCase();
      
      // Every non-group element extends the path, even ones without handlers, so endElement can
      // pop one segment per closing tag.
      _xPath = _xPath.append("/").append(name);
      // Only an exact path match replaces the active handler and triggers handleAttributes; other
      // elements keep the ancestor's handler.
      if (_nodeHandlers.containsKey(_xPath.toString()))
      {
        _activeNodeHandler = _nodeHandlers.get(_xPath.toString());
        _activeNodeHandler.handleAttributes(atts);
      }
      
      // The new association copies the course batch uid as set so far, so sourcedid/id must appear
      // earlier in the record for it to be filled.
      if ("sub_doc_batch_uid".equalsIgnoreCase(name))
      {
        final CourseStandardSubDocument association = new CourseStandardSubDocument();
        association.setCourseBatchUid(_obj.getBatchUid());
        _associations.push(association);
      }
      // Any non-REMOVE record that contains the associations element asks for its associations to
      // be refreshed.
      if (_authority.getOperation() != Authority.Operation.REMOVE &&
               "course_std_sub_doc_associations".equalsIgnoreCase(name))
      {
        _obj.setAssociationRefreshRequired(true);
      }
    }
  }

  @Override
  public void characters(final char[] ch, final int start, final int length)
  {
    // Text seen before any non-group element has opened is dropped.
    if (_activeElement == null)
    {
      return;
    }

    // The value passed on is the string returned by the superclass buffer, trimmed.
    final String value = super.updateCharacterBuffer(ch, start, length).trim();

    // The flag depends only on the element name, so a controlled "id" affects every id element in
    // the record, whatever its parent.
    final boolean bDirtyFlag = !_ovrMap.containsKey(_activeElement);

    // With no active handler, for example under a parent path that has no registration, the text
    // is ignored.
    if (_activeNodeHandler != null)
    {
      _activeNodeHandler.handleCharacters(value, bDirtyFlag);
    }   
  }

  @Override
  public IAdminObject endElement(final String uri, final String local, final String name)
  {
    super.endElement(uri, local, name);

    // A handler is cleared only when its own element closes; children closing leave it active.
    // Example: ending .../sourcedid/id keeps LmsSourcedIdHandler, while ending .../sourcedid
    // clears it.
    if (_activeNodeHandler != null &&
        _xPath.toString().equalsIgnoreCase(_activeNodeHandler.getPath()))
    {
      _activeNodeHandler = null;
    }
    
    // Removes the last "/name" segment; an empty path is left as is.
    if (_xPath.length() > 0)
    {
      _xPath = _xPath.delete(_xPath.lastIndexOf("/"), _xPath.length());
    }
    
    // Restores the parent's handler after a registered child ends. Example: closing
    // x_bb_lms_integration shortens the path to "/extension", and ExtensionHandler becomes active
    // again for the later siblings.
    if (_activeNodeHandler == null)
    {
      _activeNodeHandler = _nodeHandlers.get(_xPath.toString());
    }
    
    // The record is complete only here, after every child has been handled, so any value set
    // during the record can be overridden by the template lookup below.
    if (name.equalsIgnoreCase(XML_REGISTRY))
    {
      prepareForTemplateCourse(_obj);
      _xmlParser.queue(_obj);
      // Associations come off the stack in reverse document order; for REMOVE operations they are
      // not queued.
      if (_authority.getOperation() != Authority.Operation.REMOVE)
      {
        while (!_associations.isEmpty())
        {
          _xmlParser.queue(_associations.pop());
        }
      }
    }
    // Objects reach the caller only through the parser queue, never through the return value.
    return null;
  }

  /**
   * Determines if the course is a copy operation indicating another course is its template
   */
  private void prepareForTemplateCourse(final AdminCourse course)
  {
    // Both copy attributes come from LmsSourcedIdHandler; without both, any template batch uid
    // read from x_bb_templatekey stays unchanged.
    if (course.getBbAttributes().hasAttribute("x_lms_copy_ims_id") &&
        course.getBbAttributes().hasAttribute("x_lms_copy_ims_source"))
    {
      // ignore all self references
      if (!course.getBbAttributes().getString("BatchUid")
              .equalsIgnoreCase(course.getBbAttributes().getString("x_lms_copy_ims_id")))
      {
        // Runs only when the copy id differs, ignoring case, from the course's own batch uid.
        try
        {
          // Looks up the source course within the integration of the current import context, keyed
          // by the copy source and copy id.
          final Course template =
              CourseIntegrationManagerExFactory.getInstance().getCourseBySourcedid(
                  IntegrationImportContext.getInstance().getIntegration().getId(),
                  course.getBbAttributes().getString("x_lms_copy_ims_source"),
                  course.getBbAttributes().getString("x_lms_copy_ims_id"));

          // A failed lookup is turned into a PersistenceException so that it reaches the same
          // logging path as lookup errors.
          if (template == null)
          {
            throw new PersistenceException("Could not locate template with provided data {"
                + course.getBbAttributes().getString("x_lms_copy_ims_source") + "|"
                + course.getBbAttributes().getString("x_lms_copy_ims_id") + "}");
          }
          course.setTemplateBatchUid(template.getBatchUid());
        }
        catch (PersistenceException e)
        {
          // Errors are logged and swallowed; the course is still queued with whatever template
          // batch uid it already had.
          LogServiceFactory.getInstance().logError("Unexpected exception", e);
        }
      }
    }
  }

  @Override
  public void release()
  {
    // Only the current object reference is cleared; the path, the handler state and the
    // association stack are not reset.
    _obj = null;
  }

  /**
   * The sourceidHandler is used when we are looking at a ../sourcedid element
   *
   */
  private class SourcedIdHandler implements NodeHandler
  {
    /**
     * Matches a sourcedid directly below the group; the sourcedid nested under the extension has
     * its own handler.
     */
    public static final String PATH = "/sourcedid";
    
    @Override
    public String getPath()
    {
      return PATH;
    }

    @Override
    public void handleCharacters(final String value, final boolean bFlagDirty)
    {
      // The id both sets the batch uid and is stored again as "sourcedid_id"; only the BatchUid
      // attribute gets the dirty flag.
      if (_activeElement.equalsIgnoreCase("id"))
      {
        _obj.setBatchUid(value);
        _bbAttribs.getBbAttribute("BatchUid").setIsDirty(bFlagDirty);

        _bbAttribs.setString("sourcedid_id", value);
      }
      else if (_activeElement.equalsIgnoreCase("source"))
      {
        _obj.setSourcedidSource(value);
        _bbAttribs.getBbAttribute("source").setIsDirty(bFlagDirty);
      }
    }

    @Override
    public void handleAttributes(final Attributes atts)
    {
    }
  }
  
  /**
   * This is used to set the x_bb_proxy_indicator value
   *
   */
  private class ProxyIndicatorHandler implements NodeHandler
  {
    /**
     * Acts only through the element's attributes; its text content is ignored.
     */
    public static final String PATH = "/extension/x_bb_lms_integration/x_bb_proxy_indicator";
    
    @Override
    public String getPath()
    {
      return PATH;
    }

    @Override
    public void handleCharacters(String value, boolean bFlagDirty)
    {
      // no action
    }
    
    @Override
    public void handleAttributes(Attributes atts)
    {
      // parses attribute
      final String ind = XmlUtil.getAttributeValue(atts, "available");
      // Reads the "available" attribute, passing false as the fallback argument to the boolean
      // parse.
      _bbAttribs.setBoolean("XProxy", XmlUtil.parseBoolean(ind, false));
    }
  }
  
  /**
   * The LmsSourcedIdHandler is used when we are looking at a
   * ../extension/x_bb_lms_integration/sourcedid element
   *
   */
  private class LmsSourcedIdHandler implements NodeHandler
  {
    /**
     * Fills the two attributes that prepareForTemplateCourse checks when the group closes; neither
     * is given a dirty flag.
     */
    public static final String PATH = "/extension/x_bb_lms_integration/sourcedid";
    
    @Override
    public String getPath()
    {
      return PATH;
    }

    @Override
    public void handleCharacters(final String value, final boolean bFlagDirty)
    {
      if (_activeElement.equalsIgnoreCase("id"))
      {
        _bbAttribs.setString("x_lms_copy_ims_id", value);
      }
      else if (_activeElement.equalsIgnoreCase("source"))
      {
        _bbAttribs.setString("x_lms_copy_ims_source", value);
      }
    }

    @Override
    public void handleAttributes(final Attributes atts)
    {
    }
  }

  /**
   * The groupTypeHandler is used when we are looking at a ../grouptype element
   *
   */
  private class GroupTypeHandler implements NodeHandler
  {
    public static final String PATH = "/grouptype";
    
    @Override
    public String getPath()
    {
      return PATH;
    }
    
    @Override
    public void handleAttributes(Attributes atts)
    {
      // no action
    }
    
    @Override
    public void handleCharacters(final String value, final boolean bFlagDirty)
    {
      // Converts the text to an integer and then to a service level through the inherited
      // conversion utility.
      if (_activeElement.equalsIgnoreCase("typevalue"))
      {
        _obj.getBbAttributes().setBbEnum(
            "ServiceLevelType",
            _cvUtility.intToServiceLevel(XmlUtil.parseInteger(value)));
        _bbAttribs.getBbAttribute("ServiceLevelType").setIsDirty(bFlagDirty);
      }
    }
  }
  
  /**
   * The descriptionHandler is used when we are looking at ../description
   * elements
   *
   */
  private class DescriptionHandler implements NodeHandler
  {
    public static final String PATH = "/description";
    
    @Override
    public String getPath()
    { 
      return PATH;
    }
    
    @Override
    public void handleAttributes(Attributes atts)
    {
      // no action
    }
    
    @Override
    public void handleCharacters(final String value, final boolean bFlagDirty)
    {
      // "short", "long" and "full" map to course id, title and description; these are the names
      // the delimited mapping adds for column positions 0, 2 and 3.
      if (_activeElement.equalsIgnoreCase("short"))
      {
        _obj.setCourseId(value);
        _bbAttribs.getBbAttribute("CourseId").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("long"))
      {
        _obj.setTitle(value);
        _bbAttribs.getBbAttribute("Title").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("full"))
      {
        _obj.setDescription(value);
        _bbAttribs.getBbAttribute("Description").setIsDirty(bFlagDirty);
      }
    }
  }
  
  /**
   * The timeFrameHandler is used when we are looking at ../timeframe elements
   *
   */
  private class TimeFrameHandler implements NodeHandler
  {
    public static final String PATH = "/timeframe";
    
    @Override
    public String getPath()
    { 
      return PATH;
    }
    
    @Override
    public void handleAttributes(final Attributes atts)
    {
      // no action
    }
    
    @Override
    public void handleCharacters(final String value, final boolean bFlagDirty)
    {
      if (_activeElement.equalsIgnoreCase("begin"))
      {
        // An unparseable begin value yields a null calendar, which is still stored below, so bad
        // input replaces any earlier start date with null.
        final Calendar startDate = TimeFormat.stringToCalendar(value);
        
        // A warning is raised only for non-empty text that failed to parse; an empty begin just
        // stores null silently.
        if (startDate == null &&
            StringUtil.notEmpty(value))
        {
          final Object bUid = _bbAttribs.getBbAttribute("BatchUid").getValue();
          try
          {
            // The warning goes through the parser so it is reported with other parse warnings; a
            // SAXException raised by it is discarded so that parsing continues.
            _xmlParser.warning(new SAXParseException(String.format(TIME_FORMAT_ERROR_STR,
                                                                   bUid == null ? 
                                                                   "UNKNOWN" : bUid.toString(), 
                                                                   "start", value), null));
          }
          catch (SAXException e) {}
        }
        _obj.setStartDate(startDate);
        _bbAttribs.getBbAttribute("StartDate").setIsDirty(bFlagDirty);
        
        // force to date-range
        _obj.setDurationType(Course.Duration.DATE_RANGE);
        // Any begin or end element sets the duration type to DATE_RANGE, so the last
        // duration-setting element in document order decides the final type.
        _bbAttribs.getBbAttribute("DurationType").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("end"))
      {
        final Calendar endDate = TimeFormat.stringToCalendar(value);
        
        // A parsed end time such as 00:00:00 becomes 23:59:59 on the same day; milliseconds are
        // not changed.
        if (endDate != null)
        {
          // move the end date to the last second of its day
          endDate.set(Calendar.HOUR_OF_DAY, 23);
          endDate.set(Calendar.MINUTE, 59);
          endDate.set(Calendar.SECOND, 59);
        }
        else if (StringUtil.notEmpty(value))
        {
          final Object bUid = _bbAttribs.getBbAttribute("BatchUid").getValue();
          try
          {
            _xmlParser.warning(new SAXParseException(String.format(TIME_FORMAT_ERROR_STR,
                                                                   bUid == null ? "UNKNOWN" : bUid.toString(), 
                                                                   "end", value), null));
          }
          catch (SAXException e)
          {
          }
        }
        
        // As with begin, an unparseable end value stores null.
        _obj.setEndDate(endDate);
        _bbAttribs.getBbAttribute("EndDate").setIsDirty(bFlagDirty);
        
        // force to date-range
        _obj.setDurationType(Course.Duration.DATE_RANGE);
        _bbAttribs.getBbAttribute("DurationType").setIsDirty(bFlagDirty);
      }
    }
  }
  
  /**
   * The ExtensionHandler is used when we are looking at ../extension element
   *
   */
  private class ExtensionHandler implements NodeHandler
  {
    public static final String PATH = "/extension";
    
    @Override
    public void handleAttributes(final Attributes atts)
    {
      // no action
    }
    
    @Override
    public String getPath()
    {
      return PATH;
    }
  
    @Override
    public void handleCharacters(final String value, final boolean bFlagDirty)
    {
      // Each branch uses the element name alone, so any element nested anywhere under /extension
      // whose name matches is handled here.
      if (_activeElement.equalsIgnoreCase("x_bb_replacementkey"))
      {
        _obj.setReplacementBatchUid(value);
        _bbAttribs.getBbAttribute("ReplacementBatchUid").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_replacement_source"))
      {
        _bbAttribs.setString("ReplacementSource", value);
        _bbAttribs.getBbAttribute("ReplacementSource").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_templatekey"))
      {
        _obj.setTemplateBatchUid(value);
        _bbAttribs.getBbAttribute("TemplateBatchUid").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_datasource_key"))
      {
        _obj.setDataSourceBatchUid(value);
        _bbAttribs.getBbAttribute("DataSourceBatchUid").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_row_status"))
      {
        _obj.setRowStatus(_cvUtility.intToRowStatus(XmlUtil.parseInteger(value)));
        _bbAttribs.getBbAttribute("RowStatus").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_available"))
      {
        _obj.setIsAvailable(ConversionUtility.getBoolean(value));
        _bbAttribs.getBbAttribute("IsAvailable").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_days_of_use"))
      {
        // "-1" clears the number of days of use
        if (value != null && "-1".equals(value))
        {
          // "-1" clears the day count, leaving the duration type and the dirty flag untouched.
          _bbAttribs.setInteger("NumDaysOfUse", null);
        }
        else if (value != null)
        {
          _bbAttribs.setInteger("NumDaysOfUse", XmlUtil.parseInteger(value));
          // Any other value switches the course to a fixed number of days, but only the
          // NumDaysOfUse attribute gets the dirty flag, not DurationType.
          _obj.setDurationType(Course.Duration.FIXED_NUM_DAYS);
          _bbAttribs.getBbAttribute("NumDaysOfUse").setIsDirty(bFlagDirty);
        }
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_enrollment_access_code"))
      {
        // Stored without a dirty flag, so controlling this field has no effect on it here.
        _bbAttribs.setString("EnrollmentAccessCode", value);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_catalog"))
      {
        _obj.setShowInCatalog(ConversionUtility.getBoolean(value));
        _bbAttribs.getBbAttribute("ShowInCatalog").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_description_page"))
      {
        _obj.setHasDescriptionPage(ConversionUtility.getBoolean(value));
        _bbAttribs.getBbAttribute("HasDescriptionPage").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_allow_guests"))
      {
        _obj.setAllowGuests(ConversionUtility.getBoolean(value));
        _bbAttribs.getBbAttribute("AllowGuests").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_allow_observers"))
      {
        _obj.setAllowObservers(ConversionUtility.getBoolean(value));
        _bbAttribs.getBbAttribute("AllowObservers").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_pace"))
      {
        _obj.setPaceType(_cvUtility.intToPace(XmlUtil.parseInteger(value)));
        _bbAttribs.getBbAttribute("PaceType").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_institution_name"))
      {
        _obj.setInstitutionName(value);
        _bbAttribs.getBbAttribute("InstitutionName").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_classificationkey"))
      {
        _obj.setClassificationBatchUid(value);
        _bbAttribs.getBbAttribute("ClassificationBatchUid").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_fee"))
      {
        _obj.setFee(XmlUtil.parseFloat(value));
        _bbAttribs.getBbAttribute("Fee").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_locale"))
      {
        _obj.setLocale(value);
        _bbAttribs.getBbAttribute("Locale").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_locale_enforced_indicator"))
      {
        _obj.setIsLocaleEnforced(ConversionUtility.getBoolean(value));
        _bbAttribs.getBbAttribute("IsLocaleEnforced").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_embedded_source"))
      {
        // Stored under the attribute name "embed" with no dirty flag.
        _obj.getBbAttributes().setString("embed", value);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_data_source_id"))
      {
        try
        {
          // An id that cannot be generated falls back to UNSET_ID, so a bad value erases any
          // earlier data source id.
          _bbAttribs.setId("DataSourceId",
              Id.generateId(DataSource.DATA_TYPE, value));
        }
        catch (Exception exc)
        {
          _bbAttribs.setId("DataSourceId", Id.UNSET_ID);
        }
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_internal_id"))
      {
        try
        {
          // Uses the data type of the object created at group start, which differs between
          // Organization and CourseSite.
          _obj.setId(Id.generateId(_obj.getDataType(), value));
        }
        catch (Exception exc)
        {
          _obj.setId(Id.UNSET_ID);
        }
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_internal_buttonstyles_id"))
      {
        try
        {
          // Unlike the internal id branches, a failure here only logs a warning and leaves the
          // button style id unchanged.
          _obj.setButtonStyleId(Id.generateId(ButtonStyle.DATA_TYPE, value));
        }
        catch (Exception exc)
        {
          LogServiceFactory.getInstance().logWarning(
              "Unable to generate ButtonStyle id. " + "value is " + value, exc);

        }
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_internal_classification_id"))
      {
        try
        {
          _obj.setClassificationId(Id.generateId(Classification.DATA_TYPE, value));
        }
        catch (Exception exc)
        {
          LogServiceFactory.getInstance().logWarning(
              "Unable to generate Classification id. " + "value is " + value, exc);

        }
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_enrollment_type"))
      {
        _obj.setEnrollmentType(_cvUtility.intToEnrollment(XmlUtil.parseInteger(value)));
        _bbAttribs.getBbAttribute("EnrollmentType").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_enroll_start"))
      {
        _obj.setEnrollmentStartDate(TimeFormat.stringToCalendar(value));
        _bbAttribs.getBbAttribute("EnrollmentStartDate").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_enroll_end"))
      {
        _obj.setEnrollmentEndDate(TimeFormat.stringToCalendar(value));
        _bbAttribs.getBbAttribute("EnrollmentEndDate").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_navstyle"))
      {
        try
        {
          // A value that fails validation falls back to the default navigation style, and the
          // attribute is still marked.
          _obj.setNavStyle(_cvUtility.stringToNavStyle(value));
        }
        catch (ValidationException ve)
        {
          _obj.setNavStyle(Course.NavStyle.DEFAULT);
        }
        _bbAttribs.getBbAttribute("NavStyle").setIsDirty(bFlagDirty);
      }
      else if (_activeElement.equalsIgnoreCase("x_bb_duration"))
      {
        // Sets the duration type directly; a later begin, end or day-count element in the same
        // record can still change it.
        _obj.setDurationType(_cvUtility.intToDuration(XmlUtil.parseInteger(value)));
        _bbAttribs.getBbAttribute("DurationType").setIsDirty(bFlagDirty);
      }
      else if(_activeElement.equalsIgnoreCase("x_bb_content_package"))
      {
        // Always marked dirty, whatever the controlled-fields setting says.
        _bbAttribs.setString("x_bb_content_package", value);
        _bbAttribs.getBbAttribute("x_bb_content_package").setIsDirty(true);
      }
      else if ("sub_doc_batch_uid".equalsIgnoreCase(_activeElement))
      {
        // Fills the association pushed when this same element opened, which sits on top of the
        // stack.
        _associations.peek().setSubDocBatchUid(value);
      }
    }
  }
  
  /**
   * Interface for abstracting XML node pathing
   */
  private interface NodeHandler
  {
    /**
     * Compared case-insensitively with _xPath in endElement to decide when the handler stops being
     * active.
     */
    public String getPath();
    
    /**
     * Called for each characters event while the handler is active, including text of descendant
     * elements; the flag is false for controlled element names.
     */
    public void handleCharacters(final String value, final boolean bFlagDirty);
    
    /**
     * Called once, when the element at the handler's exact path opens.
     */
    public void handleAttributes(final Attributes atts);
  }
}
