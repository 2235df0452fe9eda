package blackboard.data.datasource;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A datasource represents a unique source of gradebook contributions that
 * require integration with bbNG. Third party integrations should use the
 * same data source for all gradebook data imports from a constant or
 * configured source system.
 */
public class BbDataSource extends BbObject
{
	private static final long serialVersionUID = -8389560408360469034L;
	public static final DataType DATA_TYPE = new DataType(BbDataSource.class);

    public BbDataSource()
    {
        // Defaults are stored first so every attribute key exists on a new instance. The id starts
        // unset and both strings start null until their setters are called.
        _bbAttributes.setId("id", Id.UNSET_ID);
        _bbAttributes.setString("BatchUid", null);
        _bbAttributes.setString("Description", null);
        // reset() runs only after every default has been stored, so it sees the complete initial
        // state.
        _bbAttributes.reset();
    }

    @Override
    public DataType getDataType()
    {
        return DATA_TYPE;
    }

    /**
     * @return the unique ID of this data source.
     */
    public String getBatchUid()
    {
        return _bbAttributes.getString("BatchUid");
    }
    
    /**
     * @param batchUid the batchUid to set
     */
    public void setBatchUid(final String batchUid)
    {
        _bbAttributes.setString("BatchUid", batchUid);
    }
    
    /**
     * @return the description of this data source.
     */
    public String getDescription()
    {
        return _bbAttributes.getString("Description");
    }
    
    /**
     * @param desc the description of this data source.
     */
    public void setDescription(final String desc)
    {
        _bbAttributes.setString("Description", desc);
    }
	
}
