package blackboard.platform.contentsystem.data;

/**
 * A user's saved choices in the metadata picker, stored with the picked attribute values by
 * {@link blackboard.platform.contentsystem.manager.MetadataManager#saveMetadataAndUserPreferences}.
 * Implemented by the Content System.
 */
public interface IMetadataPickerUserPreference
{
}
