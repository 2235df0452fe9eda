package com.bridelin.storageServer.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.InternalFileSystemUtil;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.security.GrantedAccessBaseUtil;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.UserBase;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Static path and ticket-name helpers. Paths are '/'-separated and absolute, with "/" or ""
 * treated as root.
 */
public class FileSystemUtil
{
  public static String getBaseName(String p_entryName)
  {
    // A null name is logged and rejected here, so a caller bug does not turn into a
    // NullPointerException deeper in.
    if(p_entryName == null)
    {
      XSSLog.log(0, "FileSystemUtil:445",
          "getBaseName must never be called with null entry");
      throw new IllegalArgumentException(
            "FileSystemUtil:getBaseName(String) p_entryName cannot be null");
    }

    // chomp removes only one trailing "/", so "/a/b/" becomes "/a/b" and the base name is "b". For
    // "/" the result is "", and a name with no slash is returned unchanged.
    String l_baseName = StringUtils.chomp(p_entryName, "/");
    if(StringUtils.contains(l_baseName, "/"))
    {
      l_baseName = StringUtils.substringAfterLast(l_baseName, "/");
    }

    return l_baseName;
  }

  /**
  * Gets the directory contain the entry identified with the full name provided. Returns an empty string if p_entryName is already '/' or empty.
  */
  public static String getParentFullName(String p_entryName)
  {
    if(p_entryName == null)
    {
      XSSLog.log(0, "FileSystemUtil:51",
          "getParentFullName must never be called with null entry");
      throw new IllegalArgumentException(
            "FileSystemUtil:getParentFullName(String) p_entryName cannot be null");
    }

    // Root ("" or "/") has no parent, so an empty string is returned for it rather than throwing.
    if(!p_entryName.equals("") && !p_entryName.equals("/"))
    {
      if( !p_entryName.startsWith("/") )
      {
        throw new IllegalArgumentException("FileSystemUtil:454 Path of entry name must start with '/', entry name is " + p_entryName);
      }
      // The trailing slash is stripped first so that "/a/b/" yields "/a" rather than "/a/b".
      p_entryName=InternalFileSystemUtil.stripTrailingSlashIfNotRoot(p_entryName);
      String l_return=p_entryName.substring(0,p_entryName.lastIndexOf("/"));
      // A top-level entry such as "/a" leaves "" before the last slash. That value is mapped to
      // "/" so the parent of a top-level entry is root, not the root marker "".
      return l_return.equals("")? "/":l_return;
    }else
    {
      return "";
    }
  }

  public static String getTopLevelDirectory(String p_entryName)
  {
    // The search starts at index 1 to skip the leading slash. "/a/b/c" gives "/a", and "/a" is
    // returned whole. A null name throws NullPointerException.
    int l_slashIndex = p_entryName.indexOf('/', 1);
    if(l_slashIndex == -1)
    {
      return p_entryName;
    }
    return p_entryName.substring(0, l_slashIndex);
  }

  public static String getSecondLevelDirectory(String p_entryName)
  {
    int l_firstSlashIndex = p_entryName.indexOf('/', 1);
    if(l_firstSlashIndex == -1)
    {
      return p_entryName;
    }

    // "/a/b/c" gives "/a/b". With fewer than two levels the input is returned unchanged, as "/a/b"
    // is.
    int l_secondSlashIndex = p_entryName.indexOf('/', l_firstSlashIndex + 1);
    if(l_secondSlashIndex == -1)
    {
      return p_entryName;
    }

    return p_entryName.substring(0, l_secondSlashIndex);
  }

  public static String[] parseName(String p_entryName)
  {
    // Each slash begins a segment and the text up to the next slash is the name. Empty segments
    // are dropped, so "/a//b/" gives ["a","b"] and "/" gives an empty array. The first character
    // is assumed to be a slash, since index i+1 is where every name starts.
    p_entryName = InternalFileSystemUtil.stripTrailingSlashIfNotRoot(p_entryName);
    List<String> l_parsedName = new ArrayList<String>();

    int j = 0;
    String l_name = "";
    for(int i = 0; p_entryName.length() > i; i = j)
    {
      j = p_entryName.indexOf('/', i + 1);
      if(j != -1)
      {
        l_name = p_entryName.substring(i + 1, j);
      }
      else
      {
          // The last segment has no closing slash. Setting j to the length ends the loop.
          l_name = p_entryName.substring(i + 1);
        j = p_entryName.length();
      }
      if(StringUtils.isNotEmpty(l_name))
      {
        l_parsedName.add(l_name);
      }
    }

    return l_parsedName.toArray(new String[l_parsedName.size()]);
  }

  public static boolean isPathChildOrSelf(String p_parent, String p_child)
  {
    // A trailing slash is added to both paths so that prefix matching respects segment boundaries.
    // "/ab" is not treated as a child of "/a", while "/a" counts as itself. Neither argument may
    // be null.
    if(!p_parent.endsWith("/"))
    {
      p_parent = p_parent + "/";
    }

    if(!p_child.endsWith("/"))
    {
      p_child = p_child + "/";
    }

    return p_child.startsWith(p_parent);
  }

  public static String stripTrailingSlash(String p_str)
  {
    if(p_str == null)
    {
      return null;
    }

    // Only one trailing slash is removed, and "/" becomes "". Unlike stripTrailingSlashIfNotRoot,
    // root is not preserved.
    if(p_str.endsWith("/"))
    {
      p_str = p_str.substring(0, p_str.length() - 1);
    }
    return p_str;
  }

  public static void lockEntryForDelete(VirtualServer p_server, String p_entryFullPath, Context p_context) throws BridelinException
  {
	  DirectoryEntry.lockEntriesForDeleteOperation(p_server, p_entryFullPath, true, p_context);
  }

  public static boolean lockMultipleEntriesForCopyOperation(VirtualServer p_virtualServer, List<String> p_sourcePaths,
			List<String> p_destinationPaths, Context p_context)
			throws NoSuchParentDirectoryException, StorageServerException
  {
		// Sources and destinations are paired by index, so lists of different sizes are rejected
		// before any permission check or lock.
		if (p_sourcePaths.size() != p_destinationPaths.size()) {
			throw new StorageServerException(
					"Invalid source/destination paths sizes", p_context);
		}
		// Permission checks stop at the first failing pair. The lock call still runs with the
		// result, so the lock layer learns of the failure, and the boolean is returned for the
		// caller to act on.
		boolean l_userHasNeededPermissions = true;
		for (int i = 0; i < p_sourcePaths.size(); i++) {
			l_userHasNeededPermissions = DirectoryEntry
					.userHasPermissionsForCopy(p_virtualServer, p_sourcePaths
							.get(i), p_virtualServer,
							p_destinationPaths.get(i), p_context);
			if (!l_userHasNeededPermissions) {
				break;
			}
		}
		DirectoryEntry.lockMultipleEntriesForCopyOperation(p_virtualServer,
				p_sourcePaths, p_destinationPaths, l_userHasNeededPermissions,
				p_context);

		return l_userHasNeededPermissions;
	}

	public static boolean lockMultipleEntriesForDeleteOperation(
			VirtualServer p_virtualServer, List<String> p_sourcePaths,
			Context p_context) throws NoSuchParentDirectoryException,
			StorageServerException {
		boolean l_userHasNeededPermissions = true;
		for (int i = 0; i < p_sourcePaths.size(); i++) {
			l_userHasNeededPermissions = DirectoryEntry
					.userHasPermissionsForDelete(p_virtualServer, p_sourcePaths
							.get(i), p_context);
			if (!l_userHasNeededPermissions) {
				break;
			}
		}
		DirectoryEntry.lockMultipleEntriesForDeleteOperation(p_virtualServer,
				p_sourcePaths, l_userHasNeededPermissions, p_context);
		return l_userHasNeededPermissions;
	}

	public static boolean lockMultipleEntriesForMoveOperation(
			VirtualServer p_virtualServer, List<String> p_sourcePaths,
			List<String> p_destinationPaths, Context p_context)
			throws NoSuchParentDirectoryException, StorageServerException {
		if (p_sourcePaths.size() != p_destinationPaths.size()) {
			throw new StorageServerException(
					"Invalid source/destination paths sizes", p_context);
		}
		boolean l_userHasNeededPermissions = true;
		for (int i = 0; i < p_sourcePaths.size(); i++) {
			// For a move, permission is checked against the destination's parent folder, because
			// the destination entry itself does not exist yet.
			l_userHasNeededPermissions = DirectoryEntry
					.userHasPermissionsForMove(p_virtualServer, p_sourcePaths
							.get(i), p_virtualServer, getParentFullName(
							p_destinationPaths.get(i)), p_context);
			if (!l_userHasNeededPermissions) {
				break;
			}
		}
		DirectoryEntry.lockMultipleEntriesForMoveOperation(p_virtualServer,
				p_sourcePaths, p_destinationPaths, l_userHasNeededPermissions,
				p_context);
		return l_userHasNeededPermissions;
	}

	/**
	 * Generates a ticket name not yet used by the creator, numbering it
	 * from 2 upwards when the plain name is taken.
	 * Single entry
	 */
	public static String generateTicketName(UserBase p_ticketCreator, FileSystemEntry p_ticketEntry) throws BridelinException
	{
		// Requires the entry to be a DirectoryEntry in order to get its context. Any other
		// implementation throws ClassCastException.
		return generateTicketName(p_ticketCreator, p_ticketEntry, ((DirectoryEntry)p_ticketEntry).getContext());
	}

	/**
	 * Generates a ticket name not yet used by the creator, numbering it
	 * from 2 upwards when the plain name is taken.
	 * Single entry
	 */
	public static String generateTicketName(UserBase p_ticketCreator, FileSystemEntry p_ticketEntry, Context p_context) throws BridelinException
	{
		if(p_ticketEntry == null)
		{
			return null;
		}

		MessageBundle l_messageBun = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", p_ticketCreator.getLanguageCode());
		if(l_messageBun == null)
		{ throw new InternalException("FileSystemUtil:183-- can't get message bundle"); }

		TicketUtil l_ticketUtil = new TicketUtil(p_ticketCreator);
		String l_generatedName = l_ticketUtil.getTranslatedName(l_messageBun, "XM_TICKET_NAME_FORMAT", new String[]{ p_ticketEntry.getName() });

		// The plain format is tried first. After that, numbering starts at 2, so the second ticket
		// for "x" carries 2. The loop ends when isTicketNameUsed returns false, or when that
		// method throws on a lookup error.
		int l_count = 2;
		while(l_ticketUtil.isTicketNameUsed(l_generatedName, p_ticketEntry, p_context))
		{
			l_generatedName = l_ticketUtil.getTranslatedName(l_messageBun, "XM_TICKET_NAME_FORMAT_2", new String[]{ p_ticketEntry.getName(), String.valueOf(l_count) });
			l_count++;
		}
		return l_generatedName;
	}

	/**
	 * Generates a ticket name not yet used by the creator, numbering it
	 * from 2 upwards when the plain name is taken.
	 * Multiple entries in same parent
	 */
	public static String generateTicketName(UserBase p_ticketCreator, FileSystemEntry[] p_entries) throws BridelinException
	{
		if(p_entries == null || p_entries.length == 0)
		{
			return null;
		}
		// Only the first entry's context is used for the whole batch, and it must be a
		// DirectoryEntry.
		return generateTicketName(p_ticketCreator, p_entries, ((DirectoryEntry)p_entries[0]).getContext());
	}

	/**
	 * Generates a ticket name not yet used by the creator, numbering it
	 * from 2 upwards when the plain name is taken.
	 * Multiple entries in same parent
	 */
	public static String generateTicketName(UserBase p_ticketCreator, FileSystemEntry[] p_entries, Context p_context) throws BridelinException
	{
		if(p_entries == null || p_entries.length == 0)
		{
			return null;
		}

		// A single entry falls back to the per-entry name format instead of the parent-folder
		// format.
		if(p_entries.length == 1)
		{
			return generateTicketName(p_ticketCreator, p_entries[0], p_context);
		}

		MessageBundle l_messageBun = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", p_ticketCreator.getLanguageCode());
		if(l_messageBun == null)
		{ throw new InternalException("FileSystemUtil:203-- can't get message bundle"); }

		TicketUtil l_ticketUtil = new TicketUtil(p_ticketCreator);
		// All entries are assumed to share a parent, so the name is taken from the first entry's
		// parent only. Name checks are also made against the first entry.
		String l_parentName = FileSystemUtil.getParentFullName(p_entries[0].getName());

		String l_generatedName = l_ticketUtil.getTranslatedName(l_messageBun,
				"XM_MULTIPLE_ENTRY_TICKET_NAME_FORMAT", new String[]{ l_parentName });

		int l_count = 2;
		while(l_ticketUtil.isTicketNameUsed(l_generatedName, p_entries[0], p_context))
		{
			l_generatedName = l_ticketUtil.getTranslatedName(l_messageBun,
					"XM_MULTIPLE_ENTRY_TICKET_NAME_FORMAT_2", new String[]{ l_parentName, String.valueOf(l_count) });
			l_count++;
		}
		return l_generatedName;
	}

  /**
   * Check if the entry name is valid, return true if valid, false otherwise.<br>
   * The check is only done while the runtime property
   * <b>FileSystemUtil.CheckEntryNameValidity</b> is <code>true</code> (the default);
   * otherwise this method always returns <code>true</code>.
   * @param p_name the entry name to check
   * @return whether the entry name is valid
   */
  public static boolean isValidEntryName(String p_name)
  {
    // Validation can be turned off through this runtime property, and it defaults to on.
    if(RuntimeProperties.getInstance().getBooleanValue("FileSystemUtil.CheckEntryNameValidity", true))
    {
      return InstallerUtil.isValidEntryName(p_name);
    }
    else
    {
      return true;
    }
  }

  public static boolean isValidObjectName(String p_name)
  {
    return InstallerUtil.isValidObjectName(p_name);
  }

  public static String removeInvalidEntryNameCharacters(String p_name)
  {
    return InstallerUtil.removeInvalidEntryNameCharacters(p_name);
  }

  public static boolean isRoot(String p_folderName)
  {
    // Root is either "/" or the empty string, which is the form getParentFullName returns. null is
    // not root.
    return StringUtils.equals(p_folderName, "/") || StringUtils.equals(p_folderName, "");
  }

  /**
	 * Helper that builds and checks ticket names for one user.
	 */
	private static class TicketUtil extends Ticket
	{
		private UserBase m_user;

		public TicketUtil(UserBase p_user)
		{
			m_user = p_user;
		}
		/**
		* Verifies whether the desired name for a new ticket is currently in use.
		*
		* @param p_name The desired ticket name
		* @param p_entry The entry the ticket grants access to.
		* @return Whether or not the name is in use
		*/
		public boolean isTicketNameUsed(String p_name, FileSystemEntry p_entry, Context p_context) throws BridelinException
		{
			try
			{
				// The principal ID is looked up once per helper and cached, with -1 meaning not
				// yet resolved.
				if(m_userInternalID == -1)
				{
					m_userInternalID = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", m_user, p_context);
				}

				return(GrantedAccessBaseUtil.findByName(p_name, m_userInternalID, getPrincipalImplID(), "T") != null);
			}
			catch(BridelinException l_xe)
			{
				XSSLog.logException( 18, "FileSystemUtil.generateTicketName:260", "Error checking for existing ticket " + p_name, l_xe );
				// A failed lookup is reported to the caller, so a name is never reused when
				// existence can't be confirmed.
				throw l_xe;
			}
		}

		private String getTranslatedName(MessageBundle p_msgBun, String p_msgKey, String[] p_messageArgs)
		{
			String l_name = p_msgBun.getFormattedString(p_msgKey, p_messageArgs);
			// Names of 200 characters or more are shortened in stages. First the full message is
			// kept, then only the base name is used, then the base name is cut so the total stays
			// under 200. For example, a template text of 30 characters lets the name keep 170.
			if(isNameTooLong(l_name))
			{
				String l_entryName = p_messageArgs[0];
				int l_translatedMessageLength = l_name.length() - l_entryName.length();

				// If the template text alone is 200 characters or more, no cut of the entry name
				// can help, so the over-long name is returned as is.
				if(l_translatedMessageLength > 200)
				{
					XSSLog.log( 37, "FileSystemUtil.generateTicketName",
							"Ticket Message Strings are too long, please fix this in Common.properties");
					return l_name;
				}
				//2nd shot, use only basename
				l_entryName = FileSystemUtil.getBaseName(l_entryName);

				// The remaining arguments, such as the count, are kept. Only the entry name in
				// position 0 is replaced.
				l_name = translate(p_msgBun, p_msgKey, l_entryName, p_messageArgs);
				if(isNameTooLong(l_name))
				{
					//3rd shot, need to shave off the end
					l_entryName = l_entryName.substring(0, 200 - l_translatedMessageLength);
					l_name = translate(p_msgBun, p_msgKey, l_entryName, p_messageArgs);
				}
			}
			return l_name;
		}

		private String translate(MessageBundle p_msgBun, String p_msgKey, String p_entryName, String[] p_messageArgs)
		{
			if(p_messageArgs.length == 1)
			{
				return p_msgBun.getFormattedString(p_msgKey, p_entryName);
			}
			else
			{
				return p_msgBun.getFormattedString(p_msgKey, new String[]{p_entryName, p_messageArgs[1]});
			}
		}

		private boolean isNameTooLong(String p_name)
		{
			return p_name.length() >= 200;
		}

		/**
		 * -1 means the user's internal principal ID has not been resolved yet.
		 */
		private int m_userInternalID = -1;
	}

	private FileSystemUtil()
	{
	}

	 //static block to add class version to cache
  static
  {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/FileSystemUtil.java#1 $");
  }
}
