package blackboard.admin.snapshot.serialize.user;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.user.ObserverAssociation;
import blackboard.admin.snapshot.serialize.Parser;
import blackboard.data.BbAttributes;
import blackboard.data.ValidationException;
import blackboard.util.StringUtil;

import java.util.BitSet;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
* ObserverAssociationDelimitedParser will 
* convert an comma-delimited formatted data file into 
* BbObjects for use by the BatchUpdate API.
*/
public class ObserverAssociationDelimitedParser extends Parser
{
  protected static final String CONTROLLED_SETTINGS = "observerassociation.bb.controlled.fields";
  
  protected static final String[] REQUIRED_FIELD_LIST = new String[]{"external_observer_key","external_user_key"};
  
  /**
   * The order of these names fixes the absolutePos cases in handleAttributeMapping and the bit
   * positions in _overrides.
   */
  protected static final String[] DATA_COLUMN_LIST = new String[]{"external_observer_key","external_user_key","row_status", "new_data_source_key"};

  /**
	 * This method is used to fetch the value of bb headers.
	 * @return String[]
	 */
  @Override
   protected String[] getBbListing()
   {
     return DATA_COLUMN_LIST;
   }
    
    /**
     * Returns a new instance of ObserverAssociation object 
     * @return IAdminObject an object reference
     */	
  @Override
   protected IAdminObject getObjectInstance()
   {
       return new ObserverAssociation();
   }


  /**
    * This method will validate the first row of the file for required fields.
    *   
    * @param  header String
    * @return boolean  
  */
  @Override
   protected boolean validateHeaderForRequiredFields(String header)
   {
      boolean bFlagInit = false;
      char delim = _authority.getConfigurationManager().getDelimiter();
      // Any one of the required names is enough for the header to pass; the loop stops at the
      // first match.
      for (String element : REQUIRED_FIELD_LIST)
      {
         int pos = header.indexOf(element);
         // mrk is the index just past the match; for "external_user_key" found at 0 it is 17,
         // which must be the header end or a delimiter.
         int mrk = pos + element.length();
         if ( (pos > -1) && 
            ( (mrk == header.length()) || 
               (header.charAt(mrk) == delim)
            )
         )
         {
            bFlagInit = true;
            break;
         }
      }
      
      return bFlagInit;
   
   }
    
  /**
	 * This method is used to validate BB Header label from Fieldmapping file.
	 * @param  line String
	 * @return boolean
	 */
  @Override
   protected boolean validateHeaderLabel(String line)
   {
      for (String element : getBbListing())
      {
         if (element.equals(line))
         {
            return true;
         }
      }
      
      return false;
   
   }
    
  /**
	 *  This method will initialize the control flag overriding the run configuration manager.
	 */
  @Override
   protected void controlMaskInitialization()
   {
      String fields = _authority.getConfigurationManager().getSetting(CONTROLLED_SETTINGS);
      
      if (StringUtil.isEmpty(fields))
         return;
      
      StringTokenizer tkn = new StringTokenizer(fields,",");
      
      while (tkn.hasMoreElements())
      {
         String txt = (String)tkn.nextElement();
         try
         {
             // Names not in DATA_COLUMN_LIST give indexOf -1, and BitSet.set(-1) throws
             // IndexOutOfBoundsException.
             _overrides.set(getPositionMapping().indexOf(txt.toLowerCase().trim()));
         }
         catch (IndexOutOfBoundsException ioe)
         {
            // unknown field names are skipped
         }
      }
   }
    
  /**
     * This method will construct the position mapping list for the data columns.
     * This is necessary in order to set position of a field with respect to the table 
     * column.
     * 
   */
  @Override
   protected void parameterMappingInitialization()
   {
      _posMapping = new LinkedList<String>();
      // The mapping is taken from getBbListing, so a subclass that overrides the listing gets
      // positions and bits that match it.
      String[] dataList = getBbListing();
      for (String element : dataList)
      {
         _posMapping.addLast(element);
      }
      
      _overrides = new BitSet(dataList.length);
   }

  /**
    * This method will assign the value of a single column to the observer association object property.
    * @param  obj The IAdminObject to place the given value.
    * @param absolutePos The current column position to map the value
    * @param tmp The actual value found within the column.
    * @param bFlagNotDirty The status of the current column if it is parsed for import.
    */
  @Override
   protected void handleAttributeMapping(IAdminObject obj, 
                                          int absolutePos, 
                                          String tmp, 
                                          boolean bFlagNotDirty)
      throws ValidationException
   {
      IAdminObject objToReturn = obj;
      
      BbAttributes attribs = objToReturn.getBbAttributes();
      
      switch (absolutePos)
      {
         case 0: 
            attribs.setString("ObserverBatchUid",formatString(bFlagNotDirty, tmp, -1)); 
            break;
         case 1:
            objToReturn.getBbAttributes().setString("UserBatchUid",formatString(bFlagNotDirty, tmp, -1));
            break;
         case 2:
            // An empty row_status cell leaves the row status unset and its dirty flag unchanged.
            if (isTagEmpty(tmp))
            return;
            objToReturn.setRowStatus(_conversionUtil.stringToRowStatus(tmp));
            attribs.getBbAttribute("RowStatus").setIsDirty(bFlagNotDirty);
            break;
         case 3:
            objToReturn.setDataSourceBatchUid(formatString(bFlagNotDirty, tmp, -1));
            // The attribute is marked dirty only after the setter, so the dirty state reflects
            // whether the column is controlled.
            attribs.getBbAttribute("DataSourceBatchUid").setIsDirty(bFlagNotDirty);
            break;
         default: 
            break;
      }
   }
   
}
