package blackboard.util;

import java.util.UUID;

/**
 * Create UUIDs
 *
 */

public class UuidFactory {

    /**
     * Create a new UUID without dashes
     *
     * @return new UUID string without dashes
     */
    public synchronized static String createUuid() {
        // The 36-character dashed form minus 4 dashes leaves 32 hex characters, the length
        // isPotentiallyValidUuid requires.
        return createFormattedUuid().replace("-", "");
    }
    
    /**
     * Create a new UUID with dashes
     *
     * @return new UUID with dashes
     */
    public synchronized static String createFormattedUuid() {
    	return UUID.randomUUID().toString();
    }

    public static boolean isPotentiallyValidUuid(String uuid) {
        // The dashed 36-character form fails the length check.
        return uuid != null && uuid.length() == 32 && uuid.matches("^[(a-fA-F0-9)]*$");
    }
}
