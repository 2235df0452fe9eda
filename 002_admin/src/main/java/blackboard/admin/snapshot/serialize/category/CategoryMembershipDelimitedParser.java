package blackboard.admin.snapshot.serialize.category;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.snapshot.serialize.Parser;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.data.BbAttributes;
import blackboard.data.ValidationException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

import java.util.BitSet;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * This handles the delimited file parsing for Category membership objects.
 */
public abstract class CategoryMembershipDelimitedParser
  extends Parser
{
  static final String CONTROLLED_SETTINGS =
    "categorymembership.bb.controlled.fields";

  static String [] _bbCrsDataColumnList = {
                      "external_course_key",
                      "external_category_key",
                      "row_status",
                      "available_ind",
                      "new_data_source_key"
                  };

  static String [] _bbOrgDataColumnList = {
                      "external_organization_key",
                      "external_category_key",
                      "row_status",
                      "available_ind",
                      "new_data_source_key"
                  };

  static String [] _crsRequiredFieldList =
    {
                      "external_course_key",
                      "external_category_key"
                  };

  static String [] _orgRequiredFieldList =
    {
                      "external_organization_key",
                      "external_category_key"
                  };

  /**
   * This validates the header information for required values against the
   * listing supplied by the derived class.
   * @param line The value to be validated.
   * @return boolean true if the header is acceptable.
   */
  protected boolean validateHeaderLabel (String line)
  {
  	boolean bStatus = false;
  	// Columns come from the subclass, so the course and organization listings each accept only
  	// their own key name.
  	String [] dataList = getBbListing();
  	
  	for (String element : dataList) {
  		if (element.equals (line)) {
  			bStatus = true;
  			break;			
  		}
  	}
  	return bStatus;
  }

  /**
   * This examines the set of controlled fields by the authority and the
   * setProperties the user might have
   * assigned and adjusts the framework mask accordingly. By default,
   * the override flags are set to false.
   */
  protected void controlMaskInitialization ()
  {
    String tmp =
      _authority.getConfigurationManager ().getSetting (
        CONTROLLED_SETTINGS);

    if (StringUtil.isEmpty (tmp) == true) {
        return;
    }

    StringTokenizer tkn = new StringTokenizer (tmp, ",");
    while (tkn.hasMoreElements ()) {
      String txt = (String) tkn.nextElement ();
      try {
        _overrides.set (getPositionMapping().indexOf (txt.toLowerCase ().
            trim ()));
      }
      // Unknown field names map to -1, which the BitSet rejects
      catch (IndexOutOfBoundsException io2) {
        LogServiceFactory.getInstance().logDebug (
            "IndexOutOfBoundsException occurred ... txt is " +
             txt, io2);
      }
    }
  }

  /**
   * This loads the column mapping and sets up the override mask, using the
   * listing supplied by the derived class.
   */
  protected void parameterMappingInitialization ()
  {
    _posMapping = new LinkedList<String> ();
    String [] dataList = getBbListing();
    for (String element : dataList) {
      _posMapping.addLast (element);
    }
    // The mask size follows the subclass listing, which has five columns in both shown lists.
    _overrides = new BitSet (dataList.length);
  }

  /**
   * This is called once genPos has been resolved for the
   * filtered field of interest.
   * absolutePos is the position in the adminObject in the _data array. tmp is
   * the value assigned from the file. bFlagNotDirty is a flag used to indicate
   * whether or not to set the returned object's flag has being dirty or not
   * dirty. This method copies the data stored in
   * tmp to the appropriate field in adminObject.
   *
   *  @param obj IAdminObject -- The object to be processed.
   *  @param absolutePos int -- The absolute position to process.
   *  @param tmp String -- The String value of the field of interest.
   *  @param bFlagNotDirty boolean -- The flag value to be set on the boolean.
   *
   *  Column positions:
   *   GROUP_BATCH_UID = 0;
   *   CATEGORY_BATCH_UID = 1;
   *   ROW_STATUS = 2;
   *   AVAILABLE_IND = 3;
   *   NEW_DATA_SOURCE_ID= 4;
   */
  protected void handleAttributeMapping (IAdminObject obj, int absolutePos, String tmp,
      boolean bFlagNotDirty) throws ValidationException
  {
    IAdminObject objToReturn = obj;
    BbAttributes attribs = objToReturn.getBbAttributes ();

    // Positions match both listings, whose order differs only in the first column, so position 0
    // holds either the course or the organization key.
    switch (absolutePos)
    {
      case 0:
        // The two keys are stored as named attributes without changing their dirty flags.
        attribs.setString("GroupBatchUid", formatString (bFlagNotDirty, tmp, -1));
        break;
      case 1:
        objToReturn.getBbAttributes().setString("CategoryBatchUid", formatString(bFlagNotDirty, tmp, -1));
        break;
    	case 2:
        // An empty status or availability cell leaves that attribute and its dirty flag unchanged.
        if(isTagEmpty(tmp)) break;
    		objToReturn.setRowStatus(_conversionUtil.stringToRowStatus(tmp));
    		attribs.getBbAttribute("RowStatus").setIsDirty(bFlagNotDirty);
    		break;
    	case 3:
        if(isTagEmpty(tmp)) break;
    		objToReturn.getBbAttributes().setBoolean("IsAvailable",ConversionUtility.getBoolean(TextFormat.trimString(tmp,-1)));
        	attribs.getBbAttribute("IsAvailable").setIsDirty(bFlagNotDirty);
        	break;
    	case 4:
            objToReturn.setDataSourceBatchUid(formatString(bFlagNotDirty, tmp, -1));
            attribs.getBbAttribute("DataSourceBatchUid").setIsDirty(
                  bFlagNotDirty);
                break;
    }
  }
}
