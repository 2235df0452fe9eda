package blackboard.platform.integration.provider;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.portlet.IntegratedModuleCacheData;
import blackboard.platform.integration.portlet.PortletDataElement;

import java.util.List;
import java.util.Map;

/**
 * Connectors implementing this supply information to various portlets available
 * in Blackboard Learn.
 */
@PublicAPI
public interface PortletProvider extends IntegrationProvider {
    /**
     * Enumeration providing a list of portlets available within Blackboard
     * Learn.
     */
    public enum PortletType {
	/**
	 * Course List Portlet.
	 */
	CourseList("no.data.courseList"),
	/**
	 * Announcements Portlet.
	 */
	Announcements("no.data.announcements"),
	/**
	 * Calendar Portlet.
	 */
	Calendar("no.data.calendar"),
	/**
	 * My settings Portlet.
	 */
	MySettings("no.module.data"),
	/**
	 * Grades Portlet.
	 */
	Grades("no.data.grades"),
	/**
	 * External Links Portlet.
	 */
	ExternalLinks("no.data.externalLinks"),
	/**
	 * Course List Portlet without personalization.
	 */
	CourseListNoPersonalization("no.data.courseList");

	/**
	 * Bundle key of the message shown when the connector returns no data for this portlet type;
	 * several types may share a key.
	 */
	private final String _portletNoDataMessageKey;

	/**
	 * Constructs a PortletType
	 */
	PortletType(String messageKey) {
	    // Each constant passes its message key here, so CourseList and CourseListNoPersonalization
	    // both resolve to the same no-data message.
	    _portletNoDataMessageKey = messageKey;
	}

	/**
	 * Get the bundle key of the message to display when the integration
	 * fails to return any data for this portlet.
	 * 
	 * @return the message bundle key
	 */
	public String getPortletNoDataMessageKey() {
	    // Never null for the declared constants, since each one supplies a literal key.
	    return _portletNoDataMessageKey;
	}
    };

    /**
     * Return the list of available portlet types available for a module. The
     * connector is responsible for managing the set of item data when
     * configuring and displaying the Blackboard Learn module in various
     * contexts within the application. In the event that only course data items
     * are configured this code would be:
     * 
     * List&lt;PortletType&gt; list = new ArrayList&lt;PortletType&gt;();
     * list.add(PortletProvider.PortletType.CourseList);
     * 
     * If only the Announcements portlet type is available.
     * 
     * List&lt;PortletType&gt; list = new ArrayList&lt;PortletType&gt;();
     * list.add(PortletProvider.PortletType.Announcements);
     * 
     * @return list of portal types influenced/managed by this module.
     */
    public List<PortletType> getSupportedPortletTypes();

    /**
     * Based on the PortletType key, find each element of data for that
     * user/course and return a user specific display for that
     * user/integration/portlet.
     * 
     * @param portletType
     *            the portlet type for this retrieval, this can be used to filter
     *            results that are returned and ensure performance by not
     *            requesting more data than what is needed to fulfill the
     *            displayed collection.
     * @param cacheData
     *            data source to be used for caching user data. If no cacheData
     *            is found, either the first time this user is seen or at an
     *            expected interval a new record will be used. This map contains
     *            IntegratedModuleCacheData keyed by String. Use
     *            of this map is optional for integrations with cached tables.
     * 
     * @return List of the data elements required to build the portlet.
     */
    public List<PortletDataElement> getPortalData(PortletType portletType,
	    Map<String, IntegratedModuleCacheData> cacheData);
}
