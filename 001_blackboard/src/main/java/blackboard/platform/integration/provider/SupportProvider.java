package blackboard.platform.integration.provider;

import blackboard.platform.api.PublicAPI;

/**
 * Implemented by connectors to provide information about whether the given
 * LMS supports Blackboard Learn-native features (also defined by the
 * enumeration below).
 */
@PublicAPI
public interface SupportProvider extends IntegrationProvider {
    /**
     * Constant names are also the external strings accepted by fromExternalString, so renaming a
     * constant changes what external input matches it.
     */
    public enum Feature {

	AdminAddUser,
	AdminEditUser,
	AdminAddCourse,
	AdminEditCourse,
	AdminEditCourseEnrollments,
	ChangeUserPassword,
	UserEditPersonalInformation,
	ConvertUser,
	ConvertCourse,
	ExtractCourseFromUrl,
	CustomizeCourseListPortal,
	UseContentSystemUrlCallback;

	// Matches the feature name case-insensitively; returns null when no feature matches.
	public static final Feature fromExternalString(String strFeature)
	{
	  // Linear scan over every constant; the list is small, so no lookup map is kept.
	  for (Feature feature : values())
	  {
	    // equalsIgnoreCase returns false for a null argument, so a null input falls through and
	    // returns null instead of throwing.
	    if (feature.name().equalsIgnoreCase(strFeature))
	    {
	      return feature;
	    }
	  }
	  // Callers must handle null here, which means the string matched no known feature.
	  return null;
	}
    }

    /**
     * Return whether or not the specified Feature is supported by the external
     * source system.
     * 
     * @param feature the Feature to check on
     * @return true if the feature WILL BE supported, false otherwise. If false
     *         is returned all Integration webapp code that depends on this
     *         feature will be disabled.
     */
    public boolean isFeatureSupported(Feature feature);
}
