package blackboard.admin.snapshot.serialize.user;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.user.Person;
import blackboard.admin.snapshot.serialize.Parser;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.BitSet;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
* IntegrationPersonDelimitedParser will 
* convert an comma-delimited formatted data file into 
* BbObjects for use by the BatchUpdate API.
*/
public class IntegrationPersonDelimitedParser extends Parser
{
    static final String CONTROLLED_SETTINGS = "person.bb.controlled.fields";
    
    /**
     * The column order here defines the positions used by handleAttributeMapping and by the
     * override bits.
     */
    static String[] _bbDataColumnList = new String[] {"user_id"};
    
    static String[] _requiredFieldList = new String[] {"user_id"};
    
    public IntegrationPersonDelimitedParser()
    {
    }

    /**
     * This parser performs no API license check.
     */
    @Override
    public void checkApiLicensing()
    {
        
    }
    
    @Override
    protected String[] getBbListing()
    {
        return _bbDataColumnList;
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
        String element;
        int pos, mrk;
        for (int i=0; i < _requiredFieldList.length; i++)
        {
            element = _requiredFieldList[i];
            
            // indexOf finds only the first occurrence, so a name that appears earlier inside a
            // longer header name (for example "user_id" inside "external_user_id") fails this
            // check even when the exact column follows later.
            pos = header.indexOf(element);
            mrk = pos + element.length();
            // A match counts only when the name ends at the end of the header or right before the
            // configured delimiter; the start of the match is not checked.
            if ( (pos > -1) &&
                 ( (mrk == header.length()) || 
                   (header.charAt(mrk) == _authority.getConfigurationManager().getDelimiter()) 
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
        boolean bStatus = false;
        
        for (String element : _bbDataColumnList)
        {
            if (element.equals(line))
            {
                bStatus = true;
                break;
            }
        }
        
        return bStatus;
    }
    
    /**
     * Returns a new instance of Person object 
     * @return IAdminObject an object reference
     */    
    @Override
    protected IAdminObject getObjectInstance()
    {
        return new Person();
    }

    /**
    * This method will assign the value of a single column to the person object property.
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
    {
        Person objToReturn = (Person)obj;
        
        // Only column 0 is mapped, matching the single entry in _bbDataColumnList; any other
        // position is ignored.
        switch (absolutePos)
        {
             /* user name */
            case 0: 
                objToReturn.setUserName(formatString(bFlagNotDirty, tmp, -1)); 
                break; 
            default: 
                break;
        }
    }
    
    /**
	 *  This method will initialize the control flag overriding the run configuration manager.
	 */
    @Override 
    protected void controlMaskInitialization()
    {   
        String tmp = _authority.getConfigurationManager().getSetting(CONTROLLED_SETTINGS);
        
        if (StringUtil.isEmpty(tmp))
            return;
        
        StringTokenizer tkn = new StringTokenizer(tmp, ",");
        
        while (tkn.hasMoreElements())
        {
            String txt = (String)tkn.nextElement();
            try
            {
                // Nothing is ever added to the legacy list here, so indexOf returns -1 and
                // BitSet.set(-1) throws IndexOutOfBoundsException, which is logged at debug level.
                _overrides.set(getLegacyPositionMapping().indexOf(txt.toLowerCase().trim())); //handle this legacy component
            }
            catch (IndexOutOfBoundsException ioe)
            {
                LogServiceFactory.getInstance().logDebug("IndexOutOfBoundsException occurred 01. txt is " + txt, ioe);
            }
            try
            {
                // An unknown field name gives indexOf -1, and BitSet.set(-1) throws, so that name
                // is skipped and only logged.
                _overrides.set(getPositionMapping().indexOf(txt.toLowerCase().trim()));
            }
            catch (IndexOutOfBoundsException ioe)
            {
                LogServiceFactory.getInstance().logDebug("IndexOutOfBoundsException occurred 02. txt is " + txt, ioe);
            }
        }
    }
    
    /**
     * This method will be construct two linkedlist for property and table column fields.
     * This is necessary in order to set position of a field with respect to the table 
     * column.
     * 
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
        
        // The override bits are indexed by position in _posMapping, so they must be sized and
        // filled in the same order as _bbDataColumnList.
        _overrides = new BitSet(_bbDataColumnList.length);
    }
}
