package blackboard.platform.institutionalhierarchy;

import blackboard.data.IdentifiableDef;

/**
 * NodeInternalDef is the data type definition for NodeInternal.
 */
public interface NodeInternalDef extends IdentifiableDef
{
    /**
     * The node attribute parentId.
     */
    public static final String PARENT_ID = "parentId";
    
    /**
     * The node attribute domainId.
     */
    public static final String DOMAIN_ID = "domainId";
    
    /**
     * The node attribute batchUid.
     */
    public static final String BATCH_UID = "batchUid";
    
    /**
     * The node attribute dataSourceId.
     */
    public static final String DATA_SOURCE_ID = "dataSourceId";
    
    /**
     * The node attribute name.
     */
    public static final String NAME = "name";
    
    /**
     * The node attribute description.
     */
    public static final String DESCRIPTION = "description";

    /**
     * The node attribute datecreated.
     */
    public static final String DATE_CREATED = "dtcreated";

    /**
     * The node attribute datemodified.
     */
    public static final String DATE_MODIFIED = "dtmodified";

    /**
     * The id field column name.
     */
    public static final String ID_COLUMN_NAME = "pk1";
    
    /**
     * The name of the parent id database column.
     */
    public static final String PARENT_ID_COLUMN_NAME = "parent_pk1";
    
    /**
     * The name of the domain id database column.
     */
    public static final String DOMAIN_ID_COLUMN_NAME = "domain_pk1";
    
    /**
     * The name of the batch uid database column.
     */
    public static final String BATCH_UID_COLUMN_NAME = "batch_uid";
    
    /**
     * The name of the data source id database column.
     */
    public static final String DATA_SOURCE_ID_COLUMN_NAME = "data_src_pk1";
    
    /**
     * The name of the name database column.
     */
    public static final String NAME_COLUMN_NAME = "name";
    
    /**
     * The name of the description database column.
     */
    public static final String DESCRIPTION_COLUMN_NAME = "description";
    
    /**
     * The name of the datecreated database column.
     */
    public static final String DATE_CREATED_COLUMN_NAME = "dtcreated";  
    
    /**
     * The name of the datemodified database column.
     */
    public static final String DATE_MODIFIED_COLUMN_NAME = "dtmodified";    
}
