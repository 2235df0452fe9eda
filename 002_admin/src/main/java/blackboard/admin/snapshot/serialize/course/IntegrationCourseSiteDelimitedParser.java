package blackboard.admin.snapshot.serialize.course;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.snapshot.serialize.Parser;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.BitSet;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * Overloads the Parser to marshal IntegrationCourseSite data for delimited file (legacy) format.
 */

public class IntegrationCourseSiteDelimitedParser extends Parser
{
   /**
   * The system property that contains white list of fields that can be overridden
   */
  static final String CONTROLLED_SETTINGS = "group.bb.controlled.fields";


  /**
   * List of strings that map to the data translated for Blackboard system (course).
   */
  static String[] _bbDataColumnList = { "course_id",        "batch_uid"};

  /**
   * Passing the required-field check needs either of these names, not both.
   */
  static String[] _requiredFieldList = { "course_id","batch_uid"};
  

  /**
   * Licensing check is overridden to do nothing, so this parser runs without the API license
   * check.
   */
  @Override
  public void checkApiLicensing()
  {
  }

  /**
   * Abstract method implemented in subclass to return the list of column names
   * @return column names in an array of String.
   */
  @Override
  protected String[] getBbListing()
  {
    return _bbDataColumnList;
  }
  
  @Override
  protected boolean validateHeaderForRequiredFields(String header)
  {
    for(String element: _requiredFieldList)
    {
      // Same whole-name match as the course parser: the name must be followed by the delimiter or
      // the end of the header.
      int pos = header.indexOf(element);
      int mrk = pos + element.length();
      if(pos >-1 && (mrk == header.length()|| header.charAt(mrk) == _authority.getConfigurationManager().getDelimiter()))
         return true;
    }    
    return false;
  }
  
  /**
   * Overriden implementation to validate individual label in the list of columns from delimited file.
   */
  @Override
  protected boolean validateHeaderLabel(String line)
  {
    // Only the two Blackboard names are accepted, since this parser has no legacy column list.
    boolean bStatus = false;

    for (String element : _bbDataColumnList)
    {
      if (element.equals(line) == true)
      {
        bStatus = true;
        break;
      }
    }

    return bStatus;
  }
    
  
  /**
   * Abstract method implemented in subclass to return instance of class implementing
   * IDataObject interface (Person, Course, Staff, etc.) to the caller.
   * @return instance of class implementing IDataObject.
   */
  @Override
  protected IAdminObject getObjectInstance()
  {
    return new CourseSite();
  }
  /**
   * Abstract method implemented in subclasses to map the string being parsed from the file
   * into the object.
   * @param obj           AdminObject to persist.
   * @param absolutePos   position of the attribute that we're examaning/updating.
   * @param tmp           value of the string being parsed.
   * @param bFlagNotDirty dirty status
   */
  @Override
  protected void handleAttributeMapping(IAdminObject obj,
                                        int          absolutePos,
                                        String       tmp,
                                        boolean      bFlagNotDirty)
  {
    CourseSite objToReturn = (CourseSite)obj;

    switch(absolutePos)
    {
      case 0:
          // Position 0 sets the course site id and position 1 the batch UID; no dirty flags are
          // marked.
          objToReturn.setCourseSiteId(formatString(bFlagNotDirty, tmp, -1));
          break;
      case 1:
        objToReturn.setBatchUid(formatString(bFlagNotDirty, tmp, -1));
        break;
      default:
        break;
    }
  }


  /**
   * Overridden implementation to parse the white listed settings via system property and initialize
   * the control mask for this parser to use.
   */
  @Override
  protected void controlMaskInitialization()
  {
    String tmp = _authority.getConfigurationManager().getSetting(CONTROLLED_SETTINGS);

    if (StringUtil.isEmpty(tmp) == true)
    {
      return;
    }

    StringTokenizer tkn = new StringTokenizer(tmp, ",");

    while (tkn.hasMoreElements() == true)
    {
      String txt = (String)tkn.nextElement();
      try
      {
        // The legacy mapping is always empty here, so this lookup always throws and logs a warning
        // for every name before the Blackboard lookup below.
        _overrides.set(getLegacyPositionMapping().indexOf(txt.toLowerCase().trim()));
      }
      catch (IndexOutOfBoundsException ioe)
      {
        LogServiceFactory.getInstance().logWarning("IndexOutOfBoundsException. txt is " + txt, ioe);
      }
      try
      {
        // Unlike the course parser, this lookup runs whether or not the legacy lookup failed.
        _overrides.set(getPositionMapping().indexOf(txt.toLowerCase().trim()));
      }
      catch (IndexOutOfBoundsException io2)
      {
          LogServiceFactory.getInstance().logWarning("IndexOutOfBoundsException. the txt is " + txt, io2);
      }
    }
  }

  /**
   * Abstract method implentation to initialize the parameter mapping for the parser.
   */
  @Override
  protected void parameterMappingInitialization()
  {
    _legacyPosMapping = new LinkedList<String>();

    _posMapping = new LinkedList<String>();

    for (String element : _bbDataColumnList)
    {
      _posMapping.addLast(element);
    }

    // The mask covers the two columns and starts with no bits set until the controlled-fields
    // setting is read.
    _overrides = new BitSet(_bbDataColumnList.length);
  }
}
