package blackboard.util.memory;

import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;

/**
 * The platform service that starts the panic room, which watches free memory.
 */
public interface PanicRoomService extends CorePlatformService, SingletonService
{
}
