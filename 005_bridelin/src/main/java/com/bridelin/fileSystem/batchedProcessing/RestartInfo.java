/*
 * Immutable position from which a batched run can resume: a directory name, a virtual server and a
 * batch position. Instances are built only through the static factories. A blank name with a
 * server collapses to an empty instance, and isValid rejects any instance without a non-blank name
 * and a server.
 */
package com.bridelin.fileSystem.batchedProcessing;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;

import org.apache.commons.lang.StringUtils;

public class RestartInfo
{
        private final String m_directoryName;
        private final VirtualServer m_vs;
        private final long m_batchPosition;
        
        public static RestartInfo createEmpty(){
                // create(null, null, 0) passes the null name on to the constructor, which then
                // keeps the position at 0.
                return create(null, null, 0);
        }

        public static RestartInfo create(String p_directoryName, VirtualServer p_vs, long p_batchPosition)
        {
                // A blank name with a server drops both server and position: create("", vs, 42)
                // yields name null, server null and position 0. A blank name without a server is
                // passed on as given, so an empty name keeps its position, although isValid still
                // returns false.
                if(StringUtils.isBlank(p_directoryName) && p_vs != null){
                        return new RestartInfo(null, null, 0);
                }
                return new RestartInfo(p_directoryName, p_vs, p_batchPosition);
        }


        public String getLastProcessedDirectoryName()
        {
                return m_directoryName;
        }


        public VirtualServer getVirtualServer()
        {
                return m_vs;
        }


        public long getBatchPosition()
        {
                return m_batchPosition;
        }
        
        /**
         * The variant with 'blank' strings is not valid as a RestartInfo.
         */
        public boolean isValid(){
                // Valid only with a non-blank name and a server; e.g. create("  ", null, 7) builds
                // an instance, but it is not valid.
                return StringUtils.isNotBlank(m_directoryName) && m_vs != null;
        }

        private RestartInfo(String p_directoryName, VirtualServer p_vs, long p_batchPosition)
        {
                m_directoryName = p_directoryName;
                m_vs = p_vs;
                //without a directory name there is no position to restart from
                if(m_directoryName == null){
                        m_batchPosition = 0;
                }
                else
                {
                        m_batchPosition = p_batchPosition;
                }
        }
        

        static
        {
                ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/batchedProcessing/RestartInfo.java#2 $");
        }


}
