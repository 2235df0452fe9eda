/*
 * An immutable event carrying an entry's old and new ids, a listener id and that listener's extra
 * parameter string. The user principal goes to BridelinEvent. It takes no FileSystemEntry, so it
 * has no entry name or server.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.EntryIdChangedEvent;

public class FileSystemEntryIdChangedEventImpl extends BridelinEvent implements EntryIdChangedEvent
	{
		private final String m_oldEntryId;
		private final String m_newEntryId;
		private final String m_listenerId;
		private final String m_listerAdditionalParameters;

		/**
		 * The new id comes before the old id, the reverse of the field order. Both are strings, so
		 * swapping them compiles silently.
		 */
		public FileSystemEntryIdChangedEventImpl( String p_userPrincipalID, String p_newEntryId, String p_oldEntryId, String p_listenerId,String p_listenerAdditionalParameters )
			{
				super( p_userPrincipalID );
				m_newEntryId = p_newEntryId;
				m_oldEntryId = p_oldEntryId;
				m_listenerId = p_listenerId;
				m_listerAdditionalParameters= p_listenerAdditionalParameters;
			}

		public String getNewEntryID()
			{
				return m_newEntryId;
			}

		public String getOldEntryID()
			{
				return m_oldEntryId;
			}

		public String getListenerId()
			{
				return m_listenerId;
			}
		public String getListerAdditionalParameters()
		{
			return m_listerAdditionalParameters;
		}

		static
			{
				ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/FileSystemEntryIdChangedEventImpl.java#2 $" );
			}
	}
