package blackboard.admin.snapshot.serialize.course;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.CourseStandardSubDocument;
import blackboard.admin.snapshot.SnapshotException;
import blackboard.admin.snapshot.serialize.Parser;
import blackboard.data.ValidationException;
import blackboard.util.StringUtil;

import java.util.BitSet;
import java.util.LinkedList;
import java.util.regex.Pattern;

/**
 * Marshals the attribute with the specific positional definition for course standard sub-document data
 * for delimited file (legacy) format.
 */

public class CourseStandardSubDocumentDelimitedParser extends Parser
{
  /**
   * Key for the course attribute.
   */
  private static final String COURSE_KEY      = "course_key";

  /**
   * Key for the standard sub-document attribute.
   */
  private static final String STD_SUB_DOC_KEY = "std_sub_doc_key";

  /**
   * Sub-classed implementation. The list of mapping for the delimited file as Blackboard systems sees it. There
   * is no data translation -- it's the same as the data that the legacy client passes in
   *
   * @return The string list that contains the BB positional mapping
   */
  @Override
  protected String[] getBbListing()
  {
    // Column order is fixed: position 0 is the course key and position 1 is the sub-document key.
    String[] list = {COURSE_KEY, STD_SUB_DOC_KEY};
    return(list);
  }

  /**
   * Abstract method implemented in subclass to return instance of class implementing
   * IDataObject interface (Course, User, StandardSubDocument, etc.) to the caller.
   * @return instance of class implementing IDataObject.
   */
  @Override
  protected IAdminObject getObjectInstance()
  {
    return new CourseStandardSubDocument();
  }

  /**
   * Implementor class implements this method to map the string being parsed from the file
   * into the object.
   *
   * @param obj object to persist.
   * @param pos position of the attribute that we're examaning/updating.
   * @param value value of the string being parsed.
   * @param flagNotDirty dirty status
   *
   * @exception ValidationException thrown when there's validation problems with
   * the object that we're trying to set data into
   */
  @Override
  protected void handleAttributeMapping(IAdminObject  obj,
                                        int           pos,
                                        String        value,
                                        boolean       flagNotDirty) throws ValidationException
  {
    CourseStandardSubDocument o = (CourseStandardSubDocument)obj;

    switch(pos)
    {
      case 0:
        // Neither field marks a dirty flag; only formatString sees the flag.
        o.setCourseBatchUid(formatString(flagNotDirty, value, -1));
        break ;

      case 1:
        o.setSubDocBatchUid(formatString(flagNotDirty, value, -1));
        break ;
      default:
        break;
    }
  }

  /**
   * Maps the position of the column to individual attributes of the data objects class.
   *
   * @exception SnapshotException thrown for mapping errors
   */
  @Override
  protected void parameterMappingInitialization() throws SnapshotException
  {
    // There is no legacy mapping here, because the legacy column names are the same as the
    // Blackboard names.
    _posMapping = new LinkedList<String>();
    _posMapping.add(COURSE_KEY);
    _posMapping.add(STD_SUB_DOC_KEY);
  }

  /**
   * Initialize control mask.
   *
   * @exception SnapshotException declared by the parser contract
   */
  @Override
  protected void controlMaskInitialization() throws SnapshotException
  {
    // The mask is not driven by configuration; set(0, 1) sets only bit 0, so only the course key
    // column is marked as overridable.
    _overrides = new BitSet(2);
    _overrides.set(0, 1);
  }

  /**
   * Implementation of function to validate the header label for delimited file.
   *
   * @param label individual label in the BbListing() string list.
   * @return true if present, false if not.
   */
  @Override
  protected boolean validateHeaderLabel(String label)
  {
    // Label matching is exact and case-sensitive.
    return COURSE_KEY.equals(label) || STD_SUB_DOC_KEY.equals(label);
  }
  
  @Override
  protected boolean validateHeaderForRequiredFields(String label)
  {
    // An empty or null header is rejected before it is split.
    if(StringUtil.isEmpty(label))
    {
      return false;
    }
    char delimiter = _authority.getConfigurationManager().getDelimiter();
    // The delimiter is quoted because split takes a regex and delimiters such as a pipe are regex
    // metacharacters.
    String[] fields = label.split(Pattern.quote(String.valueOf(delimiter)));
    // The header must have exactly these two columns, in either order; a repeated name such as
    // course_key twice also passes.
    return fields.length == 2 && validateHeaderLabel(fields[0]) && validateHeaderLabel(fields[1]);
  }

}
