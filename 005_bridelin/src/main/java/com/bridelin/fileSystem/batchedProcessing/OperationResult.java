/*
 * Internal record of how a batched run ended: a result type, committed object counts per operation
 * run, the path of the failed entry, an exception, and whether a leftover lock may need removing.
 * The constructor always stores a non-null counts array. For every type other than SUCCESS it also
 * stores a non-null exception, which logWhenUnsuccessfulAndNotLogged then logs once. isSuccess
 * treats UNLOCKING_FAILURE as success, so such a result carries an exception yet counts as
 * successful.
 */
package com.bridelin.fileSystem.batchedProcessing;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.util.XSSLog;

/**
 *
 * This is an abstraction layer between custom runtime errors, bridelin exceptions, and API friendly classes and interfaces
 *
 */
public class OperationResult
{



        /**
         * This non-API enum is used to easily construct OperationResults using constructors.
         */
        public enum OperationResultType
        {
                SUCCESS,
                LOCKING_FAILURE,
                OTHER_BIG_OP_LOCK_FOUND,
                FILTERING_FAILURE,
                 CHANGED_TREE_WHILE_LOCKING,
                 CHANGED_TREE_WHILE_OPERATING,
                 CHANGED_TREE_ONE_BATCH,
                OPERATION_FAILURE,
                UNLOCKING_FAILURE,
                ENTRY_LIMIT_EXCEEDED,
                KILLED_BY_ADMINISTRATOR,
                 TIMED_OUT,
              OTHER_FAILURE
        }


        public OperationResult(String p_rootEntryName,
                        String p_operationClassNameForLog,
                        OperationResultType p_result,
                        long[] p_arrayOfCommittedObjectNumbers,
                        String p_pathOfFailedEntry,
                        BridelinException p_exceptionThrown,
                        boolean p_unlockMayBeNeeded)
        {

                m_result = p_result;

                // A null counts array becomes {0}, so both count getters return 0 rather than
                // failing on null.
                if (p_arrayOfCommittedObjectNumbers != null)
                {
                        m_arrayOfCommitedObjectCounts = p_arrayOfCommittedObjectNumbers;
                }
                else
                {
                        m_arrayOfCommitedObjectCounts = new long[]{0};
                }


                m_pathOfFailedEntry = p_pathOfFailedEntry;
                m_rootEntry = p_rootEntryName;


                // A result other than SUCCESS that comes without an exception gets a
                // LoggingException named after the result type, e.g. "TIMED_OUT"; this includes
                // UNLOCKING_FAILURE. A SUCCESS result keeps whatever exception was passed,
                // possibly null.
                if (p_exceptionThrown == null
                                && p_result != OperationResultType.SUCCESS)
                {
                        BatchedFileSystemOperator.LoggingException l_ex = new BatchedFileSystemOperator.LoggingException(p_result.toString());
                        m_exceptionThrown = l_ex;
                }
                else
                {
                        m_exceptionThrown = p_exceptionThrown;
                }


                m_operationClassName = p_operationClassNameForLog;
                m_unlockMayBeNeeded = p_unlockMayBeNeeded;
        }


        public OperationResult(String p_rootEntryName,
                        String p_operationClassNameForLog,
                        OperationResultType p_result,
                        long[] p_arrayOfCommittedObjectNumbers,
                        String p_pathOfFailedEntry,
                        BridelinException p_exceptionThrown)
        {
                // Sets unlockMayBeNeeded to false; setSafetyLockRemovalFailed can still switch it
                // on later.
                this(p_rootEntryName,
                                p_operationClassNameForLog,
                                p_result,
                                p_arrayOfCommittedObjectNumbers,
                                p_pathOfFailedEntry,
                                p_exceptionThrown,
                false);
        }



        public boolean isSuccess()
        {
                // Both SUCCESS and UNLOCKING_FAILURE count as success; every other type is a
                // failure.
                return m_result == OperationResultType.SUCCESS
                                || m_result == OperationResultType.UNLOCKING_FAILURE;
        }


        /**
         * Logs the exception of a failed operation unless it was logged already, and marks it
         * logged.
         */
        public void logWhenUnsuccessfulAndNotLogged()
        {
                // setLogged on the exception object makes later calls skip it, and so does any
                // other holder of the same exception object. Results that count as success are
                // never logged here.
                if (!isSuccess() && m_exceptionThrown != null && !m_exceptionThrown.getLogged())
                {
                        XSSLog.logException(0, "OperationResult:" + m_result + " of " + m_rootEntry, m_exceptionThrown);
                        m_exceptionThrown.setLogged(true);
                }
        }


        public OperationResultType getResultType()
        {
                return m_result;
        }


        public long getMinimumNumberOfUniqueCommitedObjects()
        {
                // Takes the largest single run count as the minimum: {3, 5, 2} gives 5. Because
                // the count starts at 0, the default {0} also gives 0.
                long l_max = 0;

                for (long l_oneOperationCommited : m_arrayOfCommitedObjectCounts)
                {
                        l_max = l_oneOperationCommited > l_max ? l_oneOperationCommited : l_max;
                }

                return l_max;
        }



        public long getMaximumNumberOfUniqueCommittedObjects()
        {
                // Adds up all run counts as the maximum, treating every run's objects as distinct:
                // {3, 5, 2} gives 10.
                long l_sum = 0;

                for (long l_oneOperationCommited : m_arrayOfCommitedObjectCounts)
                {
                        l_sum += l_oneOperationCommited;
                }

                return l_sum;
        }


        public long[] getArrayOfCommittedObjectsDuringOperations()
        {
                // Returns the stored array itself, so any change a caller makes to it also changes
                // what both count getters read.
                return m_arrayOfCommitedObjectCounts;
        }


        public String getPathOfFailedEntry()
        {
                return m_pathOfFailedEntry;
        }

        /**
         * If the exception is not null, and at the same time the result is success,
         * then it means that the unlocking probably failed.
         *
         * @return The exception that was thrown during processing.
         * It always fits the reason for stopping process (operation failed, locking failed, treeHasBeenChanged), except of the unlocking failure cases.
         *
         */
        public BridelinException getExceptionThrown()
        {
                return m_exceptionThrown;
        }


        public String getOperationClassName()
        {
                return m_operationClassName;
        }


        public String getRootEntry()
        {
                return m_rootEntry;
        }


        public void setSafetyLockRemovalFailed()
        {
                // Only ever switches the flag on; nothing in this class clears it again.
                m_unlockMayBeNeeded = true;
        }

        public boolean unlockMayBeNeeded()
        {
                return m_unlockMayBeNeeded;
        }


        private OperationResultType m_result;
        /**
         * Committed object counts, one per operation run.
         */
        private long[] m_arrayOfCommitedObjectCounts;
        private String m_pathOfFailedEntry;
        private BridelinException m_exceptionThrown;
        private String m_operationClassName;
        private String m_rootEntry;
        private boolean m_unlockMayBeNeeded;



        static
        {
                ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/batchedProcessing/OperationResult.java#16 $");
        }
}
