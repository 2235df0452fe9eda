package blackboard.platform.contentsystem.data;

/**
 * The values picked for one metadata attribute in the metadata picker. Implemented by the Content
 * System.
 */
public interface IMetadataPickerAttributeValues
{
}
