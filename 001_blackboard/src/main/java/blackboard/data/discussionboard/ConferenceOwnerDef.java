package blackboard.data.discussionboard;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

/**
 * Attribute names of ConferenceOwner objects.
 *
 */
@PublicAPI
@Deprecated
@Prerelease
public interface ConferenceOwnerDef extends BbObjectDef
{
	/**
	 * Id of the conference owner
	 */
	public static final String OWNER_ID = "OwnerId";
	
	/**
	 * Enum name to describe the type of conference owner
	 */
	public static final String OWNER_NAME = "OwnerName";
}
