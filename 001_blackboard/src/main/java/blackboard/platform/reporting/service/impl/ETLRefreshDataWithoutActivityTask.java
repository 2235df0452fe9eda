package blackboard.platform.reporting.service.impl;

import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.reporting.service.ETLManagerFactory;
import blackboard.util.singleton.SingletonTimerTask;

/**
 * Runs the ETLManager to refresh ETL reporting data but without activity accumulators
 *
 */
@BackendProcess
public class ETLRefreshDataWithoutActivityTask extends SingletonTimerTask {

    private static final String LOCK_ID = "bb.etl.refresh_noaa";

    public ETLRefreshDataWithoutActivityTask() {
        super(LOCK_ID);
    }

    @Override
    public void execute() {
        // Passes true so the refresh leaves out activity accumulators. Any failure propagates out
        // of ETLManager.run.
        ETLManagerFactory.getInstance().run(true /* exclude activity */);
    }
}
