package com.bridelin.webdav.properties;

import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

/**
 *	This class is type SUPPORTEDLOCK property (webdav standard property): the lock
 *	capabilities of the resource, exclusive and shared write locks.
 */
public class SupportedLockProperty extends WebdavPropertyImpl {

	/**
	 * This one definition instance is shared by every SupportedLockProperty.
	 */
	public static final PropertyDefinitionImpl SUPPORTED_LOCK = new SupportedLockDefinition();

	/**
	 * The two lockentry elements are returned as they stand. They use the "D:" prefix, so the
	 * surrounding response must bind D to the DAV namespace.
	 */
	private static final String LOCK_ENTRIES =
		"<D:lockentry><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockentry>"
		+ "<D:lockentry><D:lockscope><D:shared/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockentry>";

	public SupportedLockProperty(WebdavResource p_resource) {
		super(SUPPORTED_LOCK, p_resource);
	}

	/**
	 * @return String As specified in the webdav standard.
	 */
	public String getValue() {
		return LOCK_ENTRIES;
	}

	/**
	 *	Inner class for the property definition
	 */
	private static class SupportedLockDefinition extends PropertyDefinitionImpl {
		public SupportedLockDefinition() {
			super(new PropertyID(Namespace.findDavNamespace(), "supportedlock"), 0, true, false, true);
		}
	}
}
