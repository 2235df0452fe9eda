/*
 * Reads delimited portal role membership rows, turning each recognised column into a field of a
 * new PortalRoleMembership by its absolute column position. The column list fixes that order,
 * feeds the position mapping and sizes the override bit set, which the configured controlled-field
 * names then fill in. Header checks test the header against the known and required column names,
 * and each mapped value is marked dirty according to the flag passed in with it.
 */
package blackboard.admin.snapshot.serialize.role;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.role.PortalRoleMembership;
import blackboard.admin.snapshot.serialize.Parser;
import blackboard.data.BbAttributes;
import blackboard.data.ValidationException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.BitSet;
import java.util.LinkedList;
import java.util.StringTokenizer;

public class PortalRoleMembershipDelimitedParser extends Parser
{
  final static String CONTROLLED_SETTINGS = "portalrolemembership.bb.controlled.fields";

  /**
   * Array order is the absolute column position used by handleAttributeMapping, and
   * PortalRoleMembershipXmlHandler maps these same indexes to XML elements, so reordering shifts
   * both.
   */
  static String _bbDataColumnList[] = { "role_id",
      "external_person_key", "row_status",
      "new_data_source_key" };

  static String _requiredFieldList[] = { "role_id",
      "external_person_key" }; 
  
  /*
  * (non-Javadoc)
  *
  * @see blackboard.admin.snapshot.serialize.Parser#getBbListing()
  */
  @Override
  protected String[] getBbListing()
  {
    return _bbDataColumnList;
  }

  @Override
  protected boolean validateHeaderForRequiredFields(String header)
  {
    for (String element : _requiredFieldList) {
      // A match counts only when the name ends at the header's end or at the delimiter; with
      // delimiter ',' and header "role_id,external_person_key", pos is 0 and mrk is 7, where ','
      // sits.
      int pos = header.indexOf(element), mrk = pos + element.length();
      // Returns on the first required field found, so one of the two is enough to pass.
      if (pos > -1
          && (mrk == header.length() || header.charAt(mrk) == _authority.getConfigurationManager().getDelimiter()))
        return true;
    }
    return false;
  }

  @Override
  protected boolean validateHeaderLabel(String line)
  {
    boolean bStatus = false;
    // Header label consists of all fields of the static object,
    // so needs to check for all fields for each header label
    for (String element : _bbDataColumnList) {
      // Label must equal a column name exactly, case included.
      if (element.equals(line)) {
        bStatus = true;
        break;
      }
    }
    return bStatus;
  }

  @Override
  protected IAdminObject getObjectInstance()
  {
    return new PortalRoleMembership();
  }

  @Override
  protected void handleAttributeMapping(IAdminObject obj, int absolutePos, String tmp, boolean bFlagNotDirty)
      throws ValidationException
  {
    PortalRoleMembership objToReturn = (PortalRoleMembership) obj;
    BbAttributes _attribs = objToReturn.getBbAttributes();

    /*
    * Do a simple mapping based on the absolute column position of the data
    * field. Ignore all attributes not found within the mapping.
    */

    switch (absolutePos) {
    case 0: // role_id
      objToReturn.setPortalRoleBatchUid(formatString(bFlagNotDirty, tmp, -1));
      _attribs.getBbAttribute("PortalRoleBatchUid").setIsDirty(bFlagNotDirty);
      break;
    case 1: // external_person_key
      objToReturn.setPersonBatchUid(formatString(bFlagNotDirty, tmp, -1));
      _attribs.getBbAttribute("PersonBatchUid").setIsDirty(bFlagNotDirty);
      break;
    case 2: // row_status
      // An empty row status leaves the status and its dirty flag unchanged.
      if (isTagEmpty(tmp)) /* check for empty row status */
        return;

      objToReturn.setRowStatus(_conversionUtil.stringToRowStatus(tmp));
      _attribs.getBbAttribute("RowStatus").setIsDirty(bFlagNotDirty);
      break;
    case 3: // new_data_source_key
      // Unlike the key columns, this value is not passed through formatString.
      objToReturn.setDataSourceBatchUid(tmp);
      _attribs.getBbAttribute("DataSourceBatchUid").setIsDirty(bFlagNotDirty);
      break;
    default:
      break;
    }
  }

  @Override
  protected void controlMaskInitialization()
  {
    String tmp = _authority.getConfigurationManager().getSetting(CONTROLLED_SETTINGS);

    if (StringUtil.isEmpty(tmp))
      return;

    StringTokenizer tkn = new StringTokenizer(tmp, ",");

    while (tkn.hasMoreElements()) {
      String txt = (String) tkn.nextElement();
      try { // unknown field names give index -1
        // Setting "row_status, External_Person_Key" sets bits 2 and 1; an unknown name yields -1,
        // which BitSet.set rejects, so it is logged and skipped.
        _overrides.set(getPositionMapping().indexOf(txt.toLowerCase().trim()));
      } catch (IndexOutOfBoundsException io2) {
        LogServiceFactory.getInstance().logDebug("IndexOutOfBounds Exception occurred. txt is " + txt, io2);
      }
    }
  }

  @Override
  protected void parameterMappingInitialization()
  {
    _posMapping = new LinkedList<String>();

    for (String element : _bbDataColumnList) {
      _posMapping.addLast(element);
    }

    // Created here, so this must run before controlMaskInitialization sets bits.
    _overrides = new BitSet(_bbDataColumnList.length);
  }
}
