package blackboard.admin.snapshot.serialize.user;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.datasource.DataSource;
import blackboard.admin.data.user.ObserverAssociation;
import blackboard.admin.data.user.ObserverAssociationXmlDef;
import blackboard.admin.data.user.Person;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.serialize.XmlHandler;
import blackboard.data.BbAttributes;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

public class ObserverAssociationXmlHandler extends XmlHandler implements ObserverAssociationXmlDef
{
	public static final String XML_REGISTRY_1 = "observer_membership";
	public static final String XML_REGISTRY_2 = "observer_user";
	
	/**
	 * This uses the same setting key as ObserverAssociationDelimitedParser, so one list of
	 * controlled fields governs both the XML and delimited imports.
	 */
	static final String CONTROLLED_SETTINGS = "observerassociation.bb.controlled.fields";

	private BbObject _obj; //This variable is the object reference saved to datastore.
	private final Map<String, String> _ovrMap = new HashMap<String, String>();
  private String _activeElement;
  private String _activeEntityElement; 
	private BbAttributes _bbAttribs;	
	private String _observerBatchUid;
	
	/**
	* This method initializes settings that are member level in this handler.
	*
	*
	* @param authority An authority context
	*/	
	@Override
	public void init(Authority authority)
	{
		super.init(authority);
		
		String tmp = authority.getConfigurationManager().getSetting(CONTROLLED_SETTINGS);
		
		if (StringUtil.isEmpty(tmp))
		     return;
		  
		StringTokenizer tkn = new StringTokenizer(tmp, ",");
		  
		while (tkn.hasMoreElements())
		{
		     String txt = (String)tkn.nextElement();
		     
		     // Keys are stored in lower case, and characters() looks them up by the lower-cased
		     // element name, so matching ignores case.
		     _ovrMap.put(txt.toLowerCase(), "ignore");
		}
		
		// This runs only when the setting is non-empty, because the early return above skips it
		// otherwise.
		initDelimitedXmlMapping();
	}
	
	/**
	* This method will use row status control in XML file and CSV flat file both.
	* 
	*  
	*/
	private void initDelimitedXmlMapping()
	{
		// DATA_COLUMN_LIST holds the row status and data source key fields at positions 2 and 3,
		// so cases 2 and 3 are reached.
		handleDelimitedArrayXmlMapping(ObserverAssociationDelimitedParser.DATA_COLUMN_LIST);
	}
	
	/**
	* This method handles control flag when array like REQUIRED_FIELD_LIST comes.
	* 
	*  
	*/
	private void handleDelimitedArrayXmlMapping(String[] elementList)
	{
	    int index = 0;

	    for (String value : elementList)
	    {
	        if (value != null && value.length() > 0)
	        {
	            if (_ovrMap.containsKey(value.toLowerCase()))
	            {
	                switch (index)
	                {
	                    case 0:
	                        _ovrMap.put("id", "ignore");
	                        break;
	                    case 2:
	                        _ovrMap.put("x_bb_row_status", "ignore");
	                        break;
	                    case 3:
	                        _ovrMap.put("x_bb_datasource_key", "ignore");
	                        break;
	                    default:
	                        break;
	                }
	            }
	        }
	        // The index advances for null or empty entries too, so case numbers stay aligned with
	        // array positions.
	        index++;
	    }
	}
	
	/**
	* This method will get called at the start of the parsing for the initial element.
	*
	*
	* @param uri URI of the namespace.
	* @param localName name of the tag node.
	* @param name name of the tag node.
	* @param atts An attribute list.
	*/	
	@Override
	public void startElement(String uri, String localName, String name, Attributes atts)
	{
     if (name.equalsIgnoreCase(XML_REGISTRY_1))
     {
         _activeEntityElement = name;
     } 
     else if (name.equalsIgnoreCase(XML_REGISTRY_2))
     {
         _obj = new ObserverAssociation();
         
         _bbAttribs = _obj.getBbAttributes();

         _activeEntityElement = name;
         
         // The observer id comes from the enclosing observer_membership element, so it must come
         // before each observer_user for the association to get it.
         _bbAttribs.setString("ObserverBatchUid",_observerBatchUid);

         if (_observerBatchUid != null)
         {
             _bbAttribs.getBbAttribute("ObserverBatchUid").setIsDirty(true);
         }
         
         // When recstatus is absent, the default "4" is passed to RecStatus.fromFieldName.
         String recStatus = XmlUtil.getAttributeValue(atts,"recstatus","4");
         _obj.getBbAttributes().setBbEnum("RecStatus",IAdminObject.RecStatus.fromFieldName(recStatus,IAdminObject.RecStatus.class));
     }
     else
     {
         // Lower-casing here lets characters() look up _ovrMap keys directly.
         _activeElement = name.toLowerCase();
     }
	}

	/**
	* This method manipulates the character buffer as parsing moves along (note the call to super.updateCharacterBuffer).
	*
	*
	* @param ch character array.
	* @param start offset starting point within ch array.
	* @param length length of array.
	*/	
	@Override
	public void characters(char[] ch, int start, int length)
	{
     // Text that arrives before any field element has started is ignored.
     if (_activeElement == null)
     {
         return;
     }
     
     String value = super.updateCharacterBuffer(ch,start,length).trim();
     // A field listed in the controlled setting is loaded but not marked dirty.
     boolean bDirtyFlag = !_ovrMap.containsKey(_activeElement);

     // Inside observer_membership only the observer id is read; inside observer_user the member id
     // is tried first, then the extension fields.
     if(_activeEntityElement.equalsIgnoreCase(XML_REGISTRY_1))
     {
         unMarshallMembershipSourceIdNode(value, bDirtyFlag);
     }
     else
     {
         if (!unMarshallMemberSourceIdNode(value,bDirtyFlag))
         {
             unMarshallExtensionNode(value,bDirtyFlag);
        }
     }
	}
	
	/**
	* This method manipulates the element. 
	*
	*
	* @param uri URI of the namespace.
	* @param local local name of the element.
	* @param name name of the element.
	
	*/	
	@Override
	public IAdminObject endElement(String uri, String local, String name)
	{
		super.endElement(uri,local,name);

		if (name.equalsIgnoreCase(XML_REGISTRY_2))
		{
		  // An object is returned only when observer_user closes; every other end tag returns
		  // null.
		  return (IAdminObject)_obj;
		}
		
		return null;
	}
	
	@Override
	public void release()
	{
		_obj = null;
	}	

  protected boolean unMarshallMembershipSourceIdNode(String value, boolean bFlagDirty)
  {
      boolean returnValue = true;
      
      if (_activeElement.equalsIgnoreCase("id"))
      {
  		  // The value is kept as handler state and copied into every following observer_user until
  		  // another membership id replaces it.
  		  _observerBatchUid = value;
  		  return returnValue;
      }
      
      return false;
  }

  protected boolean unMarshallMemberSourceIdNode(String value, boolean bFlagDirty)
  {
      boolean returnValue = true;
      
      if (_activeElement.equalsIgnoreCase("id"))
      {
      		_obj.getBbAttributes().setString("UserBatchUid",value);
      		_bbAttribs.getBbAttribute("UserBatchUid").setIsDirty(bFlagDirty);
		    return returnValue;
      }
      
      return false;
  }
	
	protected boolean unMarshallExtensionNode(String value, boolean bFlagDirty)
	{
        boolean returnValue = true;
        DataType dataType;
		
    if (_activeElement.equalsIgnoreCase("x_bb_row_status"))
    {
       // The text is parsed as an integer and converted by _cvUtility.intToRowStatus.
       _obj.getBbAttributes().setBbEnum("RowStatus", _cvUtility.intToRowStatus(XmlUtil.parseInteger(value)));
		   _bbAttribs.getBbAttribute("RowStatus").setIsDirty(bFlagDirty);
		       
		   return returnValue;
    }
    
    if(_activeElement.equalsIgnoreCase("x_bb_datasource_key"))
    {
        _obj.getBbAttributes().setString("DataSourceBatchUid",value);
        _bbAttribs.getBbAttribute("DataSourceBatchUid").setIsDirty(bFlagDirty);
       
        return returnValue;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_embedded_source"))
    {
        _obj.getBbAttributes().setString("embed",value);
        return returnValue;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_data_source_id"))
    {
		    try
		    {
		        // An id that cannot be generated falls back to Id.UNSET_ID instead of stopping the
		        // parse.
		        _bbAttribs.setId("DataSourceId", Id.generateId(DataSource.DATA_TYPE, value));

		    }		  
		    catch(Exception e)
		    {
		        _bbAttribs.setId("DataSourceId",Id.UNSET_ID);
		    }
		       
		    return returnValue;
    }		
    else if(_activeElement.equalsIgnoreCase("x_bb_internal_id"))
    {
    	try
	    {
	        // The internal id is built with DataSource.DATA_TYPE, not the association's type.
	        _obj.setId(Id.generateId(DataSource.DATA_TYPE, value));
	    }
	    catch(Exception e)
	    {
	        /* an invalid id leaves the object id unset */
	    }
	   
	    return returnValue;
    }
    else if(_activeElement.equalsIgnoreCase("x_user_id"))
    {		     
         dataType = Person.DATA_TYPE;
			   try
			   {
			       _obj.getBbAttributes().setId("UsersId",Id.generateId(dataType, value));
			   }
			   catch(Exception e)
			   {
			       /* We cannot set ID if it is invalid. */
			   }
			     
			   return returnValue;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_observer_id"))
    {		     
         dataType = Person.DATA_TYPE;
			   try
			   {
			       _obj.getBbAttributes().setId("ObserverId",Id.generateId(dataType, value));
			   }
			   catch(Exception e)
			   {
			       /* We cannot set ID if it is invalid. */
			   }
			     
			   return returnValue;
    }
    
    // false tells characters() that the element was not handled by this method.
    return false;
	}
}
