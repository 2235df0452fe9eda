/*
 * Turns rows of a delimited person feed into Person admin objects, using two parallel column-name
 * tables (legacy and current) whose indexes give the same field at the same position.
 * parameterMappingInitialization copies both tables into position lists and creates an empty
 * override BitSet. controlMaskInitialization then sets bits for the columns named in the
 * controlled-fields setting, so it must run after the mapping lists exist. getObjectInstance
 * supplies a blank Person, and handleAttributeMapping receives each cell with its absolute column
 * position, converts it, stores it on the Person and sets the matching attribute's dirty flag from
 * the caller's flag.
 */
package blackboard.admin.snapshot.serialize.user;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.user.Person;
import blackboard.admin.snapshot.serialize.Parser;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.data.BbAttributes;
import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

import java.util.BitSet;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * The PersonDelimitedParser class is used to parse via a delimited character
 * The Valid Values
 * "system_role",
"external_person_key",
"user_id",
"passwd",
"title",
"firstname",
"middlename",
"lastname",
"h_phone_1",
"h_fax",
"m_phone",
"phone_ind",
"email",
"email_ind",
"birthdate",
"street_1",
"street_2",
"city",
"state",
"zip_code",
"country",
"address_ind",
"company",
"department",
"job_title",
"b_phone_1",
"b_fax",
"work_ind",
"public_ind",
"student_id",
"institution_role",
"row_status",
"gender",
"b_phone_2",
"h_phone_2",
"webpage",
"educ_level",
"available_ind",
"new_data_source_key",
"settings",
"new_external_person_key",
"locale",
"card_number",
"othername",
"suffix"
 * 
 */
public class PersonDelimitedParser extends Parser
{
	/**
	 * The constant for the setting in the config file.
	 */
	static final String CONTROLLED_SETTINGS = "person.bb.controlled.fields";
	
	/**
	 * This is the list of the legacy column headers
	 */
	static String EE_DATA_COLUMN_LIST[] = {    "campus_role",
    "campus_user_key",
    "username",
    "user_password",
    "title",
    "first_name",
    "middle_name",
    "last_name",
    "home_phone",
    "home_fax",
    "mobile_phone",
    "is_phone_avail",
    "user_email",
    "is_email_avail",
    "birthday",
    "address_line_1",
    "address_line_2",
    "city",
    "state_province",
    "zip_postal_code",
    "country",
    "is_home_avail",
    "company",
    "company_department",
    "job_title",
    "work_phone",
    "work_fax",
    "is_work_avail",
    "is_public",
    "person_id",
    "institution_role",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "new_campus_user_key", 
    "",
    "",
    "",
    "",};
	
	/**
	 * This is the list of the column headers in the current version
	 */
	static String BB_DATA_COLUMN_LIST[] = {    "system_role",
    "external_person_key",
    "user_id",
    "passwd",
    "title",
    "firstname",
    "middlename",
    "lastname",
    "h_phone_1",
    "h_fax",
    "m_phone",
    "phone_ind",
    "email",
    "email_ind",
    "birthdate",
    "street_1",
    "street_2",
    "city",
    "state",
    "zip_code",
    "country",
    "address_ind",
    "company",
    "department",
    "job_title",
    "b_phone_1",
    "b_fax",
    "work_ind",
    "public_ind",
    "student_id",
    "institution_role",
    "row_status",
    "gender",
    "b_phone_2",
    "h_phone_2",
    "webpage",
    "educ_level",
    "available_ind",
    "new_data_source_key",
    "settings",
    "new_external_person_key",
    "locale",
    "card_number",
    "othername",
    "suffix"};
	
	/**
	 * This is the list of fields required in the header
	 */
	static String REQUIRED_FIELD_LIST[] = { "external_person_key", "campus_user_key"};
	
	/**
	 * This method gets the column list.
	 * 
	 * @return String[]
	 */
	@Override
	protected String[] getBbListing()
	{
		// The index order of this table is the absolutePos numbering that handleAttributeMapping
		// switches on; for example, index 5 is firstname here and first_name in the legacy table,
		// and both reach setGivenName.
		return BB_DATA_COLUMN_LIST;
	}
	
	/**
	 * This method provides a basic check to be sure that fields are named properly.
	 * @param header
	 * @return boolean
	 */
	@Override
	protected boolean validateHeaderForRequiredFields(String header)
	{
		// Returns true as soon as any one required name is found, so a header carrying either the
		// current key name or the legacy one passes.
		for (String element: REQUIRED_FIELD_LIST)
		{			
			// indexOf finds only the first occurrence, and the characters before it are not
			// checked, so the match is by substring rather than by whole column.
			int pos = header.indexOf(element);
			// mrk is the index just past the matched name; it is computed even when pos is -1 but
			// is only read once a match is confirmed.
			int mrk = pos + element.length();
			if (pos > -1)
			{	    
			    // The name ends the header, so there is no following character to compare with the
			    // delimiter.
			    if (mrk == header.length())
			    {
			        //we have the end of the line
			        return true;
			    }				
			    else if(header.charAt(mrk) == _authority.getConfigurationManager().getDelimiter())
				{
				    // The delimiter is read from the configuration manager on every check, so a
				    // header is judged by the current setting.
				    return true;				    
				}				
			}			
		}
		// None of the required names appeared as a whole field ending at the delimiter or at the
		// end of the header.
		return false;
	}
	
	/**
	 * This method is used to validate a header label
	 * @param line Line for the header check.
	 * @return Whether or not the line can be parsed.
	 */
	@Override
	protected boolean validateHeaderLabel(String line)
	{
	    // bFound is never set to true, so reaching the end means the label matched nothing and
	    // false is returned.
	    boolean bFound = false;
	    // Comparison uses exact, case-sensitive equals; because the legacy table holds blank
	    // entries, an empty label is accepted here.
	    for (String element: EE_DATA_COLUMN_LIST)
		{
	        if (element.equals(line))
	            return true;
		}
	    for (String element: BB_DATA_COLUMN_LIST)
		{
	        if (element.equals(line))
	            return true;
		}
	    return bFound;
	}
	
	/**
	 * This method allows for the object to be handed back.
	 * @return IAdminObject
	 */
	@Override
	protected IAdminObject getObjectInstance()
	{
		// A fresh Person for each record; its fields are filled one cell at a time by later
		// handleAttributeMapping calls.
		return new Person();
	}
	
	/**
	 * This method handles building the object
	 * @param obj Object used for processing.
	 * @param absolutePos Absolute position from all columns.
	 * @param tmp Temporary string buffer
	 * @param bFlagNotDirty Flags not dirty
	 */
	@Override
	protected void handleAttributeMapping(IAdminObject obj, int absolutePos, String tmp, boolean bFlagNotDirty) throws ValidationException
	{
		// obj is expected to come from getObjectInstance; any other type makes this cast throw
		// ClassCastException.
		Person objToReturn = (Person)obj;
		BbAttributes _attribs = objToReturn.getBbAttributes();
        // Case labels show the legacy column names; the current name at the same index in
        // BB_DATA_COLUMN_LIST maps to the same field.
        switch(absolutePos)
        {
            case 0://"campus_role":            	
    				// A blank cell returns before any setter or dirty flag, so the Person's role
    				// stays untouched.
    				if(isTagEmpty(tmp))
    					return;
    				// A recognised role is stored as the enum; unrecognised text is kept as a raw
    				// identifier rather than rejected.
    				User.SystemRole role = _conversionUtil.stringToSystemRole(tmp);
    				if(null != role)
    				{
    					objToReturn.setSystemRole(role);
    				}
    				else
    				{
    					objToReturn.setSystemRoleIdentifier(tmp);
    				}
    				// bFlagNotDirty is passed straight to setIsDirty, so it decides each
    				// attribute's dirty state for this record.
    				_attribs.getBbAttribute("SystemRole").setIsDirty(bFlagNotDirty);
    				break;
            case 1://"campus_user_key":		   
            		// Unlike most columns, the batch uid sets no dirty flag, and it is passed -1
            		// rather than a length value.
            		objToReturn.setBatchUid(formatString(bFlagNotDirty, tmp, -1));
            		break;
            case 2://"username":           
            		objToReturn.setUserName(formatString(bFlagNotDirty, tmp, -1));
            		_attribs.getBbAttribute("UserName").setIsDirty(bFlagNotDirty);
            		break;
            case 3://"user_password":            
            		// The password is formatted first, then hashed only when the encrypt.password
            		// setting converts to true; otherwise the formatted text is stored as is.
            		String password = formatString(bFlagNotDirty, tmp, -1);
            		if(ConversionUtility.getBoolean(_authority.getConfigurationManager().getSetting("encrypt.password")))
            		{
            			password = ConversionUtility.getHashValue(password);
            		}
            		objToReturn.setPassword(password);
    				_attribs.getBbAttribute("Password").setIsDirty(bFlagNotDirty);
    				break;
            case 4://"title":        
            		// The third formatString argument varies by field: 100 for names and titles,
            		// 50 for phones, faxes and address parts, 2000 for settings, -1 for keys,
            		// password and locale.
            		objToReturn.setTitle(formatString(bFlagNotDirty, tmp, 100));
    				_attribs.getBbAttribute("Title").setIsDirty(bFlagNotDirty);
            		break;
            case 5://"first_name":            
            		objToReturn.setGivenName(formatString(bFlagNotDirty, tmp, 100));
    				_attribs.getBbAttribute("GivenName").setIsDirty(bFlagNotDirty);
            		break;
            case 6://"middle_name":        
            		objToReturn.setMiddleName(formatString(bFlagNotDirty, tmp, 100));
    				_attribs.getBbAttribute("MiddleName").setIsDirty(bFlagNotDirty);
            		break;
            case 7://"last_name":            	
    				objToReturn.setFamilyName(formatString(bFlagNotDirty, tmp, 100));
					_attribs.getBbAttribute("FamilyName").setIsDirty(bFlagNotDirty);
    				break;
            case 8://"home_phone":            
            		objToReturn.setHomePhone1(formatString(bFlagNotDirty, tmp, 50));
    				_attribs.getBbAttribute("HomePhone1").setIsDirty(bFlagNotDirty);
            		break;
            case 9://"home_fax":            	
            		objToReturn.setHomeFax(formatString(bFlagNotDirty, tmp, 50));
    				_attribs.getBbAttribute("HomeFax").setIsDirty(bFlagNotDirty);
    				break;
            case 10://"mobile_phone":
            		objToReturn.setMobilePhone(formatString(bFlagNotDirty, tmp, 50));
    				_attribs.getBbAttribute("MobilePhone").setIsDirty(bFlagNotDirty);
    				break;
            case 11://"is_phone_avail":
    				if(isTagEmpty(tmp))
    					return;
 	            	// Boolean columns skip blanks, so the setter is not called and no dirty flag
 	            	// is set; otherwise the trimmed text goes through
 	            	// ConversionUtility.getBoolean.
 	            	objToReturn.setShowAddContactInfo((ConversionUtility.getBoolean(TextFormat.trimString(tmp, -1))));
 	            	_attribs.getBbAttribute("ShowAddContactInfo").setIsDirty(bFlagNotDirty);
            		break;
            case 12://"user_email":          
            		objToReturn.setEmailAddress(formatString(bFlagNotDirty, tmp, 100));
            		// The attribute key here is "Email", not the setter's EmailAddress name, so
            		// lookups by attribute key must use "Email".
            		_attribs.getBbAttribute("Email").setIsDirty(bFlagNotDirty);
            		break;
            case 13://"is_email_avail":
    				if(isTagEmpty(tmp))
    					return;
	            	objToReturn.setShowEmailInfo((ConversionUtility.getBoolean(TextFormat.trimString(tmp, -1))));
	    			_attribs.getBbAttribute("ShowEmailInfo").setIsDirty(bFlagNotDirty);
    				break;
            case 14://"birthday":  
            		// Birth date has no blank check, so an empty cell is still trimmed and passed
            		// to stringToCalendar and its result stored.
            		objToReturn.setBirthDate(_conversionUtil.stringToCalendar(TextFormat.trimString(tmp, -1)));
 	            	_attribs.getBbAttribute("BirthDate").setIsDirty(bFlagNotDirty);
            		break;
            case 15://"address_line_1":    
            		objToReturn.setStreet1(formatString(bFlagNotDirty, tmp, 100));
            		_attribs.getBbAttribute("Street1").setIsDirty(bFlagNotDirty);
            		break;
            case 16://"address_line_2":            	
            		objToReturn.setStreet2(formatString(bFlagNotDirty, tmp, 100));
            		_attribs.getBbAttribute("Street2").setIsDirty(bFlagNotDirty);
            		break;
            case 17://"city":            	
            		objToReturn.setCity(formatString(bFlagNotDirty, tmp, 50));
            		_attribs.getBbAttribute("City").setIsDirty(bFlagNotDirty);
    				break;
            case 18://"state_province":            	
            		objToReturn.setState(formatString(bFlagNotDirty, tmp, 50));
            		_attribs.getBbAttribute("State").setIsDirty(bFlagNotDirty);
            		break;
            case 19://"zip_postal_code":  
            		objToReturn.setZipCode(formatString(bFlagNotDirty, tmp, 50));
            		_attribs.getBbAttribute("ZipCode").setIsDirty(bFlagNotDirty);   
            		break;
            case 20://"country":          
            		objToReturn.setCountry(formatString(bFlagNotDirty, tmp, 50));
            		_attribs.getBbAttribute("Country").setIsDirty(bFlagNotDirty);   
            		break;
            case 21://"is_home_avail"  
    				if(isTagEmpty(tmp))
    					return;
	            	// Same blank-skip rule as the other indicator columns; the home-availability
	            	// flag drives setShowAddressInfo.
	            	objToReturn.setShowAddressInfo((ConversionUtility.getBoolean(TextFormat.trimString(tmp, -1))));  
            		_attribs.getBbAttribute("ShowAddressInfo").setIsDirty(bFlagNotDirty);
            		break;
            case 22://"company":      
            		objToReturn.setCompany(formatString(bFlagNotDirty, tmp, 100));
            		_attribs.getBbAttribute("Company").setIsDirty(bFlagNotDirty);            		
            		break;
            case 23://"company_department":
            		objToReturn.setDepartment(formatString(bFlagNotDirty, tmp, 100));
            		_attribs.getBbAttribute("Department").setIsDirty(bFlagNotDirty);
            		break;
            case 24://"job_title":            	
            		objToReturn.setJobTitle(formatString(bFlagNotDirty, tmp, 100));
            		_attribs.getBbAttribute("JobTitle").setIsDirty(bFlagNotDirty);
            		break;
            case 25://"work_phone":            	
            		objToReturn.setBusinessPhone1(formatString(bFlagNotDirty, tmp, 50));
            		_attribs.getBbAttribute("BusinessPhone1").setIsDirty(bFlagNotDirty);
            		break;
            case 26://"work_fax":     
            		objToReturn.setBusinessFax(formatString(bFlagNotDirty, tmp, 50));
            		_attribs.getBbAttribute("BusinessFax").setIsDirty(bFlagNotDirty);
            		break;
            case 27://"is_work_avail":
    				if(isTagEmpty(tmp))
    					return;
	            	objToReturn.setShowWorkInfo((ConversionUtility.getBoolean(TextFormat.trimString(tmp, -1))));  
	            	_attribs.getBbAttribute("ShowWorkInfo").setIsDirty(bFlagNotDirty);
            		break;
            case 28://"is_public":    
				    if(isTagEmpty(tmp))
				    	return;
				    objToReturn.setIsInfoPublic(ConversionUtility.getBoolean(TextFormat.trimString(tmp, -1)));
				    _attribs.getBbAttribute("IsInfoPublic").setIsDirty(bFlagNotDirty);
            		break;
            case 29://"person_id":
            		objToReturn.setStudentId(formatString(bFlagNotDirty, tmp, 100));
				    _attribs.getBbAttribute("StudentId").setIsDirty(bFlagNotDirty);
				    break;
            case 30://"institution_role":
            	// With SOAP enabled, the raw text is stored unconverted under "StringPortalRole"
            	// and no dirty flag is touched; otherwise it is converted and both PortalRoleId
            	// and PortalRole are flagged.
            	if(_authority.getConfigurationManager().isSOAPEnabled())
            	{
            		objToReturn.getBbAttributes().setString("StringPortalRole",tmp);
            	}
            	else
            	{
            		objToReturn.setPortalRole(_conversionUtil.stringToInstitutionRole(tmp));
            		_attribs.getBbAttribute("PortalRoleId").setIsDirty(bFlagNotDirty);
            		_attribs.getBbAttribute("PortalRole").setIsDirty(bFlagNotDirty);
            	}
            	break;
            case 31://"row_status":
    				if(isTagEmpty(tmp))
    					return;
    	            // Row status, gender and education level all skip blanks and convert through
    	            // the _conversionUtil instance rather than the static ConversionUtility
    	            // helpers.
    	            objToReturn.setRowStatus(_conversionUtil.stringToRowStatus(tmp));
    				_attribs.getBbAttribute("RowStatus").setIsDirty(bFlagNotDirty);
    				break;
            case 32://"gender":
            		if(isTagEmpty(tmp))
            			return;
            		objToReturn.setGender(_conversionUtil.stringToGender(tmp));
            		_attribs.getBbAttribute("Gender").setIsDirty(bFlagNotDirty);
            		break;
            case 33://"b_phone_2":            	
            		// Positions 31 to 39 and 41 to 44 are blank in the legacy table, so these
            		// columns only have names in the current table.
            		objToReturn.setBusinessPhone2(formatString(bFlagNotDirty, tmp, 100));
            		_attribs.getBbAttribute("BusinessPhone2").setIsDirty(bFlagNotDirty);
            		break;
            case 34://"h_phone_2":      
            		objToReturn.setHomePhone2(formatString(bFlagNotDirty, tmp, 100));
            		_attribs.getBbAttribute("HomePhone2").setIsDirty(bFlagNotDirty);
            		break;
            case 35://"webpage":
            		objToReturn.setWebPage(formatString(bFlagNotDirty, tmp, 100));
            		_attribs.getBbAttribute("WebPage").setIsDirty(bFlagNotDirty);
            		break;
            case 36://"educ_level":
    				if(isTagEmpty(tmp))
    					return;
	            	// As with row status and gender, a blank cell returns early, so no education
	            	// level is set and the attribute is not flagged.
	            	objToReturn.setEducationLevel(_conversionUtil.stringToEducationLevel(tmp));
	            	_attribs.getBbAttribute("EducationLevel").setIsDirty(bFlagNotDirty);
            		break;
            case 37://"available_ind":            	
    				if(isTagEmpty(tmp))
    					return;
	            	// The availability column follows the same blank-skip and getBoolean
	            	// conversion as the other indicator columns.
	            	objToReturn.setIsAvailable((ConversionUtility.getBoolean(TextFormat.trimString(tmp, -1))));
	            	_attribs.getBbAttribute("IsAvailable").setIsDirty(bFlagNotDirty);
            		break;
            case 38://"new_data_source_key":    
                	objToReturn.setDataSourceBatchUid(formatString(bFlagNotDirty, tmp, -1));
                	_attribs.getBbAttribute("DataSourceBatchUid").setIsDirty(bFlagNotDirty);
            		break;
            case 39://"settings":           	
            		// Settings is the only column given 2000 as its formatString argument.
            		objToReturn.setSettings(formatString(bFlagNotDirty, tmp, 2000));
            		_attribs.getBbAttribute("Settings").setIsDirty(bFlagNotDirty);
            		break;
            case 40://"new_external_person_key": 
                	// Position 40 is new_campus_user_key in the legacy table and
                	// new_external_person_key in the current one; both land in
                	// ReplacementBatchUid.
                	objToReturn.setReplacementBatchUid(formatString(bFlagNotDirty, tmp, -1));
                	_attribs.getBbAttribute("ReplacementBatchUid").setIsDirty(bFlagNotDirty);
            		break;
            case 41://"locale": 
                	// Locale is passed -1, like the key columns, and is flagged dirty like the
                	// other text fields.
                	objToReturn.setLocale(formatString(bFlagNotDirty, tmp, -1));
                	_attribs.getBbAttribute("Locale").setIsDirty(bFlagNotDirty);
                	break;
            case 42://"card_number":
            		// The card number column is accepted by the header checks but nothing from it
            		// is stored.
            		break;
            case 43://"othername":            	
            		// Other name and suffix share the 100 argument used for the other name fields.
            		objToReturn.setOtherName(formatString(bFlagNotDirty, tmp, 100));
            		_attribs.getBbAttribute("OtherName").setIsDirty(bFlagNotDirty);
            		break;
            case 44://"suffix": 
            		objToReturn.setSuffix(formatString(bFlagNotDirty, tmp, 100));
            		_attribs.getBbAttribute("Suffix").setIsDirty(bFlagNotDirty);
            		break;
            // Positions beyond 44 fall through here and are ignored.
            default:
               break;
        }
	}
	
	/**
	 * This method handles initizalizing the mask for records that are already present in the system.
	 */
	@Override
	protected void controlMaskInitialization()
	{
		// The setting is a comma-separated list of column names, in either the legacy or the
		// current naming.
		String tmp = _authority.getConfigurationManager().getSetting(CONTROLLED_SETTINGS);
		// No setting or an empty one leaves every override bit clear.
		if(StringUtil.isEmpty(tmp))
		{
			return;
		}
		// StringTokenizer skips empty pieces between adjacent commas, so ",," yields no blank
		// token.
		StringTokenizer tkn = new StringTokenizer(tmp,",");
		while(tkn.hasMoreElements())
		{
			// Each name is looked up in both lists because the two tables share positions, so
			// either naming sets the same bit.
			String txt = (String)tkn.nextElement();
			try {
				// Names are trimmed and lowercased before lookup; an absent name gives indexOf -1,
				// and BitSet.set(-1) throws IndexOutOfBoundsException, which is caught. For
				// example, "First_Name" sets bit 5 here and fails the current lookup.
				_overrides.set(getLegacyPositionMapping().indexOf(txt.toLowerCase().trim()));
			} catch(IndexOutOfBoundsException ioe)
			{
				// A name missing from one list is routine, since most names exist in only one
				// table, so it is logged at debug level and the loop continues.
				LogServiceFactory.getInstance().logDebug("IndexOutOfBoundsException occurred for: " + txt, ioe);
			}
			try {
				// A token that trims to empty matches the first blank legacy entry, index 31, and
				// is not found in the current list.
				_overrides.set(getPositionMapping().indexOf(txt.toLowerCase().trim()));
			} catch(IndexOutOfBoundsException io2)
			{
				LogServiceFactory.getInstance().logDebug("IndexOutOfBoundsException occurred for: " + txt, io2);
			}
		}
	}
	
	/**
	 * This method initialized the field mapping for this parser class
	 */
	@Override
	protected void parameterMappingInitialization()
	{
		// Elements are appended in table order so that a list index equals the absolutePos used in
		// handleAttributeMapping; both lists are replaced on each call.
		_legacyPosMapping = new LinkedList<String>();
		for(String element : EE_DATA_COLUMN_LIST)
		{
			_legacyPosMapping.addLast(element);
		}
		_posMapping = new LinkedList<String>();
		for(String element : BB_DATA_COLUMN_LIST)
		{
			_posMapping.addLast(element);
		}
		// The override mask starts with all bits clear and is sized to the column count;
		// controlMaskInitialization fills it in.
		_overrides = new BitSet(BB_DATA_COLUMN_LIST.length);
	}
}
