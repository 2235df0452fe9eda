package com.bridelin.fileSystem.batchedProcessing;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

/**
 * Loads and saves the point from which a batched run continues. Saves are spaced at least
 * getBatchSize() entries apart.
 */
public interface RestartInfoProvider
{


        public RestartInfo loadRestartInfo(Context p_context)
        throws BridelinException;


        public void saveRestartInfo(RestartInfo p_restartInfo, Context p_context)
        throws BridelinException;
        
        /**
         * @return What is the minimal spacing that the RestartInfo is saved at.
         */
        public long getBatchSize();


}
