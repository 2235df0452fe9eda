package blackboard.admin.snapshot.serialize.category;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.category.AdminCategory;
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
 * This handles the delimited file parsing for Category objects.
 *
 */
public abstract class CategoryDelimitedParser extends Parser
{
  static final String CONTROLLED_SETTINGS = "category.bb.controlled.fields";

  static String [] _dataColumnList =
                   { 	  
					  "external_category_key",
                      "row_status",
                      "available_ind",
                      "title",
                      "frontpage_ind",
                      "new_data_source_key",
                      "parent_category_key",
                      "new_external_category_key",
                      "description",
                      "restrict_ind"

                   };

  static String [] _requiredFieldList = 
	  					{ 
	  						"external_category_key" 
	  					};

  /**
   * This returns the standard blackboard listing of fields.
   *
   * @return String[]
   */
  protected String[] getBbListing()
  {
    return(_dataColumnList);
  }

  /**
   * Tests to see whether the header exhibits the required fields.
   *
   * @param header
   * @return
   */
  protected boolean validateHeaderForRequiredFields(String header)
  {
    // Passes when any one of the required names is present; with the single required field that
    // means that column must appear.
    for(String element : _requiredFieldList) {
      int pos = header.indexOf(element);
      int mrk = pos + element.length();
      // The name must end at the delimiter or the end of the header, so a longer column name that
      // starts with the same text does not count; only the first occurrence is checked.
      if(pos > -1 &&
         (mrk == header.length() ||
          header.charAt(mrk) ==
          _authority.getConfigurationManager().getDelimiter())) {
        return(true);
      }//End if: we have the required header column.
    }//End foreach: listing of required fields

    return(false);
  }


  /**
   * This validates the header information for required values.
   *
   * @param line String -- The value to be validated.
   * @return boolean -- true if the header is acceptable, false if otherwise.
   */
  protected boolean validateHeaderLabel(String line)
  {
    boolean bStatus = false;
    for(String element : _dataColumnList) {
      if(element.equals(line)) {
        bStatus = true;
        break;
      }
    }

    return(bStatus);
  }


  /**
   * This is called once genPos has been resolved for the
   * filtered field of interest.
   * absolutePos is the position in the adminObject in the _data array. tmp is the value
   * assigned from the file. bFlagNotDirty is a flag used to indicate whether or not to set the
   * returned object's flag has being dirty or not dirty. This method copies the data stored in
   * tmp to the appropriate field in adminObject.
   *
   *  @param obj IAdminObject -- The object to be processed.
   *  @param absolutePos int -- The absolute position to process.
   *  @param tmp String -- The String value of the field of interest.
   *  @param bFlagNotDirty boolean -- The flag value to be set on the boolean.
   */
  protected void handleAttributeMapping(IAdminObject obj, int absolutePos,
                                        String tmp, boolean bFlagNotDirty)
  throws ValidationException
  {
    AdminCategory objToReturn = (AdminCategory)obj;
    BbAttributes attribs = objToReturn.getBbAttributes();

    // Positions follow _dataColumnList order, e.g. 3 is "title" and 8 is "description"; reordering
    // that array changes which setter each column reaches.
    switch(absolutePos) {
      case 0:
        // The batch uid is set without marking its attribute dirty, unlike the other columns.
        objToReturn.setBatchUid(formatString(bFlagNotDirty, tmp, -1));
        break;
      case 1:
        // Empty flag and status cells leave the field and its dirty flag unchanged, while empty
        // text cells are still written through formatString.
        if(isTagEmpty(tmp)) {
          break;
        }
        objToReturn.setRowStatus(_conversionUtil.stringToRowStatus(tmp));
        attribs.getBbAttribute("RowStatus").setIsDirty(
          bFlagNotDirty);
        break;
      case 2:
        if(isTagEmpty(tmp)) {
          break;
        }
        objToReturn.setIsAvailable(ConversionUtility.getBoolean(TextFormat.
          trimString(tmp, -1)));
        attribs.getBbAttribute("IsAvailable").setIsDirty(
          bFlagNotDirty);
        break;
      case 3:
        // Title is limited to 255 characters and description to 1000; -1 means no length limit.
        objToReturn.setTitle(formatString(bFlagNotDirty, tmp, 255));
        attribs.getBbAttribute("Title").setIsDirty
          (bFlagNotDirty);
        break;
      case 4:
        if(isTagEmpty(tmp)) {
          break;
        }
        objToReturn.setFrontPageInd(ConversionUtility.getBoolean(TextFormat.
          trimString(tmp, -1)));
        attribs.getBbAttribute("FrontPageInd").setIsDirty
          (bFlagNotDirty);
        break;
      case 5:
        objToReturn.setDataSourceBatchUid(formatString(bFlagNotDirty, tmp, -1));
        attribs.getBbAttribute("DataSourceBatchUid").
          setIsDirty(bFlagNotDirty);
        break;
      case 6:
        objToReturn.setParentBatchUid(formatString(bFlagNotDirty, tmp, -1));
        attribs.getBbAttribute("ParentBatchUid").setIsDirty(
          bFlagNotDirty);
        break;
      case 7:
        objToReturn.setReplacementBatchUid(formatString(bFlagNotDirty, tmp, -1));
        attribs.getBbAttribute("ReplacementBatchUid").
          setIsDirty(bFlagNotDirty);
        break;
      case 8:
        objToReturn.setDescription(formatString(bFlagNotDirty, tmp, 1000));
        attribs.getBbAttribute("Description").setIsDirty(
          bFlagNotDirty);
        break;
      case 9:
        if(isTagEmpty(tmp)) {
          break;
        }
        objToReturn.setIsRestricted(ConversionUtility.getBoolean(TextFormat.
          trimString(tmp, -1)));
        attribs.getBbAttribute("IsRestricted").setIsDirty(
          bFlagNotDirty);
        break;
    }//End switch: absolute position of field
  }

  /**
   * This examines the set of controlled fields by the authority and the setProperties the user might have
   * assigned and adjusts the framework mask accordingly. By default, the override flags are set to false.
   */
  protected void controlMaskInitialization()
  {
    String tmp = _authority.getConfigurationManager().getSetting(
      CONTROLLED_SETTINGS);

    if(StringUtil.isEmpty(tmp) == true) {
      return;
    }//End if: no properties or controlled fields

    StringTokenizer tkn = new StringTokenizer(tmp, ",");
    while(tkn.hasMoreElements()) {
      String txt = (String)tkn.nextElement();
      // Unknown field names map to -1, which the BitSet rejects
      try {
        // Names are matched lower-cased and trimmed, so "Title , ROW_STATUS" marks positions 3 and
        // 1.
        _overrides.set(getPositionMapping().
          indexOf(txt.toLowerCase().trim()));
      }
      catch(IndexOutOfBoundsException io2) {
        LogServiceFactory.getInstance().logDebug(
          "IndexOutOfBoundsException occurred in controlMaskInitialization. txt is " +
          txt, io2);
      }
    }
  }

  /**
   * This loads the column mapping and sets up the override mask.
   */
  protected void parameterMappingInitialization()
  {
    _posMapping = new LinkedList<String> ();
    for(String element : _dataColumnList) {
      _posMapping.addLast(element);
    }
    // The mask is sized to the column list so each set bit lines up with a position in
    // _posMapping.
    _overrides = new BitSet(_dataColumnList.length);
  }
}
