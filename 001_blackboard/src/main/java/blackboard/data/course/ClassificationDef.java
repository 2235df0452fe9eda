package blackboard.data.course;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

/**
 * <p>Definition of all the attribute keys for the Classification
 * class.</p>
 * 
 */
@PublicAPI
public interface ClassificationDef extends BbObjectDef {

	/** Attribute key for the data source id */
	public static final String DATA_SOURCE_ID = "DataSourceId";

	/** Attribute key for the title */
	public static final String TITLE = "Title";

	/** Attribute key for the batch uid */
	public static final String BATCH_UID = "BatchUid";

	/** Attribute key for the row status */
	public static final String ROW_STATUS = "RowStatus";

	/** Attribute key for the id of the parent classification */
	public static final String PARENT_ID = "ParentId";

	/** Attribute key for the parent classification */
	public static final String PARENT = "Parent";
}
