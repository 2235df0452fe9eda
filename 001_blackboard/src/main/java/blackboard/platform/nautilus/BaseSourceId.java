package blackboard.platform.nautilus;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseSourceId
  {

    public static final String SEPARATOR = "|";

    protected String _parentIdString = null;
    protected String _sourceIdString = null;
    protected String _sourceType = null;
    protected Id _contentId = null;

    private static final Pattern NUMBERS_ONLY_PATTERN = Pattern.compile("^\\d+$");

    /**
     * Use this constructor for the normal case where both ids are actual Ids
     * 
     * @param parentId
     *          the parent id
     * @param sourceId
     *          the source id
     * @param sourceType
     *          the source type
     */
    public BaseSourceId(Id parentId, Id sourceId, String sourceType)
    {
      // sourceId must be set and sourceType non-empty. parentId may be null or unset, which leaves
      // the parent string null.
      if (sourceId == null || !sourceId.getIsSet() || StringUtil.notEmpty(sourceType) == false)
      {
        throw new IllegalArgumentException("Failed to create BaseSourceId due to invalid input parameters.");
      }
      setParentIdString(parentId);
      this._sourceIdString = getIdAndDataType(sourceId);
      this._sourceType = sourceType;
    }

    /**
     * This constructor is for the case where you have the parentId and sourceId already in string format
     * 
     * @param parentId
     * @param sourceId
     * @param sourceType
     */
    public BaseSourceId(String parentId, String sourceId, String sourceType)
    {
      // Only the source id and type are checked. The parent string is stored as given, even when
      // null.
      if (StringUtil.notEmpty(sourceId) == false || StringUtil.notEmpty(sourceType) == false)
      {
        throw new IllegalArgumentException("Failed to create BaseSourceId due to invalid input parameters.");
      }
      setParentIdString(parentId);
      this._sourceIdString = sourceId;
      this._sourceType = sourceType;
    }

    /**
     * This is the normal case where you have all the Ids in normal format
     * 
     * @param parentId
     * @param sourceId
     * @param sourceType
     * @param contentId
     */
    public BaseSourceId(Id parentId, Id sourceId, String sourceType, Id contentId)
    {
      // Goes through the validating constructor first, so contentId is set only on a valid source
      // id.
      this(parentId, sourceId, sourceType);
      setContentId(contentId);
    }

    /**
     * This is the case where the parent and source ids are provided as strings.
     * 
     * @param parentId
     * @param sourceId
     * @param sourceType
     * @param contentId
     */
    public BaseSourceId(String parentId, String sourceId, String sourceType, Id contentId)
    {
      this(parentId, sourceId, sourceType);
      setContentId(contentId);
    }

    public String getSourceType()
    {
      return _sourceType;
    }

    public String getSourceIdString()
    {
      return _sourceIdString;
    }

    /**
     * This will return the parentIdString, it may be a pre id.type string if one was passed through the constructor
     * 
     * @return
     */
    public String getParentIdString()
    {
      return _parentIdString;
    }

    /**
     * Set the string form of the parentId
     * 
     * @param parentId
     */
    public void setParentIdString(Id parentId)
    {
      _parentIdString = getIdAndDataType(parentId);
    }

    public void setParentIdString(String parentId)
    {
      _parentIdString = parentId;
    }

    public Id getContentId()
    {
      return _contentId;
    }

    public void setContentId(Id id)
    {
      _contentId = id;
    }

    public static String getIdAndDataType(Id id)
    {
      String idString = null;
      if (id != null && id.getIsSet())
      {
        // Produces "pk1External|dataType". An unset or null id gives null rather than a string.
        idString = getIdAndDataType(((PkId) id).toExternalString(), id.getDataType());
      }
      return idString;
    }
    
    /**
     * Create a String formatted id.type string from an external string form of an Pk1 Id and the DataType
     * 
     * @param idExternalString
     * @param dataType
     * @return
     */
    public static String getIdAndDataType(String idExternalString, DataType dataType)
    {
      // For example, external id "_12_1" with data type X gives "_12_1|X". A null id string
      // becomes "null|X".
      return (idExternalString + BaseSourceId.SEPARATOR + dataType);
    }
    
    /**
     * If the delimitedId string contains an id.datatype string then the Pk1 is extracted, otherwise just
     * this value is used or an empty string if the delimitedId is empty
     * 
     * @param delimitedId
     * @return
     */
    public static String getPk1ExternalString(String delimitedId)
    {
      // Empty or null input gives "", never null.
      String pk1ExternalString = "";
      if (StringUtil.notEmpty(delimitedId))
      {
        // A separator at index 0 is not treated as a delimiter, so the whole string falls through
        // to the other branches.
        if (delimitedId.indexOf(BaseSourceId.SEPARATOR) > 0)
        {
          pk1ExternalString = delimitedId.substring(0, delimitedId.indexOf(BaseSourceId.SEPARATOR));
        }
        else
        {
          // A purely numeric value is taken as a raw pk1 and converted with Id.stringToString. Any
          // other string without a separator is returned unchanged.
          Matcher m = NUMBERS_ONLY_PATTERN.matcher(delimitedId);
          if(m.matches())
          {
            pk1ExternalString = Id.stringToString(delimitedId);
          }
          else
          {
            pk1ExternalString = delimitedId;
          }
        }
      }
      return pk1ExternalString;
    }

    /**
     * @return the source id string without the data type information
     */
    public String getSourcePk1ExternalString()
    {
      return getPk1ExternalString(_sourceIdString);
    }

    /**
     * @return the parent id value with only the Pk1 information excluding the datatype if that was there
     */
    public String getParentPk1ExternalString()
    {
      return getPk1ExternalString(_parentIdString);
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      // All four fields take part, consistent with equals. contentId counts, so ids that differ
      // only in content are not equal.
      result = prime * result + ((_contentId == null) ? 0 : _contentId.hashCode());
      result = prime * result + ((_parentIdString == null) ? 0 : _parentIdString.hashCode());
      result = prime * result + ((_sourceIdString == null) ? 0 : _sourceIdString.hashCode());
      result = prime * result + ((_sourceType == null) ? 0 : _sourceType.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      // Exact class comparison keeps a subclass instance from ever equalling a BaseSourceId.
      if (getClass() != obj.getClass())
        return false;
      
      BaseSourceId other = (BaseSourceId) obj;
      if (_contentId == null) {
        if (other._contentId != null)
          return false;
      } else if (!_contentId.equals(other._contentId))
        return false;
      
      if (_parentIdString == null) {
        if (other._parentIdString != null)
          return false;
      } else if (!_parentIdString.equals(other._parentIdString))
        return false;
      
      if (_sourceIdString == null) {
        if (other._sourceIdString != null)
          return false;
      } else if (!_sourceIdString.equals(other._sourceIdString))
        return false;
      
      if (_sourceType == null) {
        if (other._sourceType != null)
          return false;
      } else if (!_sourceType.equals(other._sourceType))
        return false;
      
      return true;
    }
  }
