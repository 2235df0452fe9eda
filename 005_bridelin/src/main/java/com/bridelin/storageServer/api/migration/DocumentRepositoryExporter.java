/*
 * Writes a repository export: one XML document describing abilities, roles, property definitions,
 * document classes, principals, directories, files, the action log and disposition schedules, plus
 * a copy of each exported file's content next to it. A constructor fixes the start directory (or
 * one file and its parent directory), the options and a Logger; exportToWFS or exportToFileSystem
 * then records the target location and calls exportToFile. exportToFile writes the root element
 * and calls one addStreamTo... method per enabled option, in a fixed order, all appending to one
 * FileOutputStream. Each section method builds its text with the shared tag helpers. Failures are
 * logged per section and rethrown only when exitOnError is set, with a few exception types
 * rethrown regardless.
 */
package com.bridelin.storageServer.api.migration;

import com.bridelin.HotfixVersion;
import com.bridelin.common.Logger;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.GrantedAccessBaseUtil;
import com.bridelin.security.InternalUser;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.api.ContactList;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.GlobalGroup;
import com.bridelin.security.api.GrantedAccessBase;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.TransactionLimitExceededException;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.actionLog.LogArchiveExporter;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.storageServer.admin.importer.InvalidImportXMLException;
import com.bridelin.storageServer.api.Comment;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceGroup;
import com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager;
import com.bridelin.storageServer.api.recordsManagement.disposition.AccedeRetentionResult;
import com.bridelin.storageServer.api.recordsManagement.disposition.Cutoff;
import com.bridelin.storageServer.api.recordsManagement.disposition.CutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.DateCutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.DestroyRetentionResult;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionManager;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRule;
import com.bridelin.storageServer.api.recordsManagement.disposition.EndOfFiscalPeriodCutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.MonthDayTimeIntervalCutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhase;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionResult;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionStep;
import com.bridelin.storageServer.api.recordsManagement.disposition.SupersededCutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.SupersededRetentionStep;
import com.bridelin.storageServer.api.recordsManagement.disposition.TaskCutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.TaskRetentionStep;
import com.bridelin.storageServer.api.recordsManagement.disposition.TimerRetentionStep;
import com.bridelin.storageServer.api.recordsManagement.disposition.TransferRetentionResult;
import com.bridelin.storageServer.api.recordsManagement.disposition.YearsMonthsDaysTimeSpanCutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;
import com.bridelin.storageServer.migration.MigrationUtil;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;
import com.bridelin.storageServer.properties.api.BigDecimalArrayProperty;
import com.bridelin.storageServer.properties.api.BigDecimalProperty;
import com.bridelin.storageServer.properties.api.BooleanArrayProperty;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.BooleanPropertyInfo;
import com.bridelin.storageServer.properties.api.LongArrayProperty;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidator2;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidatorBase;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.storageServer.properties.api.ShortStringProperty;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.properties.api.StringProperty;
import com.bridelin.storageServer.properties.api.TimestampArrayProperty;
import com.bridelin.storageServer.properties.api.TimestampProperty;
import com.bridelin.storageServer.recordsManagement.RecordsManagementUtil;
import com.bridelin.storageServer.security.FileSystemReadAllSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.Role;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.dasl.api.DaslResultSet;
import com.bridelin.webdav.dasl.api.DaslStatement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * This class is responsible for exporting documents and the document repository to an xml document and exporting the
 * documents associated with the xml file.
 */
public class DocumentRepositoryExporter
{
	/*
	 * The constructor for this class uses the fileSystemDirectory passed in to determine what to export Everything in the
	 * directory (this includes sub directories and files in the subdirectories).
	 */
	public DocumentRepositoryExporter(FileSystemDirectory sourceDirectory,
			ExportOptions options, String pathLocation, VirtualServer vserver, Context context)
		throws BridelinException
	{
		m_directory = sourceDirectory;
		// The virtual server used for every later search and lookup comes from the source
		// directory; the vserver argument is only handed to the Logger to locate the log.
		m_virtualServer = m_directory.getVirtualServer();
		m_context = context;
		m_options = options;
		// The Logger writes to pathLocation on vserver; both export entry points mark it done in
		// their finally blocks.
		m_logger = new Logger(pathLocation, vserver, m_context);
	}

	/**
	 * This constructor takes in a sourceFile, the options for export and context. The sourceFile defines which file and its
	 * related entities are to be exported. The exporter writes its log to pathLocation on the given vserver.
	 */
	public DocumentRepositoryExporter(FileSystemFile sourceFile, ExportOptions options,
			String pathLocation, VirtualServer vserver, Context context)
		throws BridelinException
	{
		m_sourceFile = sourceFile;
		m_virtualServer = m_sourceFile.getVirtualServer();
		m_context = context;
		m_options = options;
		m_logger = new Logger(pathLocation, vserver, m_context);
		// Calls setExportDirectoriesFlag(false) on the caller's options object, which exportToFile
		// reads through getExportDirectoriesFlag, so a single-file export writes no directory
		// blocks and the caller's object keeps the change.
		m_options.setExportDirectoriesFlag(false);
		String fullName = sourceFile.getName();
		// The parent of the file's full name becomes m_directory, the base that relative paths in
		// the XML are cut from, while createXMLSearchStatement uses m_sourceFile's own name as the
		// search path.
		String parent = FileSystemUtil.getParentFullName(fullName);
		FileSystemEntry entry = FileSystem.findEntry(sourceFile.getVirtualServer(), parent, false, context);
		// A null result also fails this instanceof test, so a missing parent and a parent that is
		// not a directory both end in the exception below.
		if (entry instanceof FileSystemDirectory)
		{
			m_directory = (FileSystemDirectory) entry;
		} else
		{
			throw new StorageServerException("DocumentRepositoryExporter:176 parent directory not found", context);
		}

	}

	/*
	 * This function does the main work of exporting documents. It creates a temporary file which it writes xml data to. Then
	 * it creates a new file with this data in the directory toPath.
	 */
	/**
	 * this method exports the files to the location of the toVServer and creates the xml file in the toPath with
	 * xmlFileName
	 */
	public void exportToWFS(String toPath, String xmlFileName, VirtualServer toVServer)
		throws BridelinException
	{
		// Delegates with PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID as the owner of the XML
		// file that is created.
		exportToWFS(toPath, xmlFileName, toVServer, PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID);
	}

	/**
	 * Writes the export XML to a local temporary file, then stores it as xmlFileName (overwriting
	 * any file of that name) in toPath on toVServer, owned by ownerPrincipalID; file contents are
	 * copied into toPath while the XML is generated.
	 */
	public void exportToWFS(String toPath, String xmlFileName, VirtualServer toVServer, String ownerPrincipalID)
		throws BridelinException
	{
		// Must be set before exportToFile runs, because createCopyOfFile builds each destination
		// path from this field.
		m_locationOfExportFiles = toPath;
		File tmpExportFile = null;
		try
		{
			Date d = new Date();
			// The prefix carries the current time in milliseconds; with a null suffix
			// File.createTempFile appends ".tmp" and picks a unique name in the default temporary
			// directory.
			tmpExportFile = File.createTempFile("tempExportFile_" + d.getTime(), null);
			FileSystemEntry destinationDirectory = FileSystem.findEntry(toVServer, toPath, false, m_context);
			// A missing destination stops the export before anything is logged as started or
			// written.
			if (destinationDirectory == null)
			{
				throw new StorageServerException("DocumentRepositoryExporter:234Destination directory does not exist.", m_context);
			}
			// The destination is cast to FileSystemDirectory for the comparison, so the export
			// refuses to write into the same directory the Logger writes to.
			if ((m_logger.getLogDirectory() != null)
					&& ((FileSystemDirectory) destinationDirectory).equals(m_logger.getLogDirectory()))
			{
				throw new StorageServerException("DocumentRepositoryExporter:154Log directory same as destination directory.", m_context);
			}
			m_logger.writeLog(("LOG_START"));
			// Builds the whole XML in the temporary file; during this call addStreamTocreateFiles
			// also copies each file's content to toPath on toVServer.
			exportToFile(tmpExportFile, EXPORT_TO_WFS, toVServer);
			FileInputStream inputStream = new FileInputStream(tmpExportFile);
			// The stream over the finished temporary file becomes the content of an
			// application/xml file named xmlFileName in toPath.
			CreateFileData data = new CreateFileData(toVServer, toPath, xmlFileName, "application/xml", ownerPrincipalID,
					inputStream);
			// With the overwrite flag an existing XML file of the same name is replaced instead of
			// causing a failure.
			data.setOverwriteFlag(true);
			FileSystem.createFile(data, m_context);

		} catch (Exception l_ex)
		{
			// Any failure is logged once; exceptions of the project's base type are rethrown
			// unchanged, all others are wrapped in a StorageServerException.
			m_logger.writeLogError("LOG_FAILURE", l_ex);
			XSSLog.logException(0, "DocumentRepositoryExporter:236", l_ex);
			if (l_ex instanceof BridelinException)
			{
				throw (BridelinException) l_ex;
			} else
			{
				throw new StorageServerException("DocumentRepositoryExporter:172 Error during  export.", l_ex, m_context);
			}
		} finally
		{
			// Runs on success and on failure, so the Logger is always marked done and the
			// temporary file is removed even when the export throws.
			m_logger.setDone(true);
			if (tmpExportFile != null)
			{
				tmpExportFile.delete();
			}
		}
	}

	/**
	 * This method exports the files to the local file system directory toPath
	 */
	public void exportToFileSystem(String toPath, String xmlFileName)
		throws BridelinException
	{
		// Here toPath is a directory on the local disk; createCopyOfFile writes file contents
		// under it with java.io.File.
		m_locationOfExportFiles = toPath;
		try
		{
			m_logger.writeLog("LOG_START");
			// The XML file is placed directly in toPath, joined with a forward slash.
			File l_file = new File(toPath + "/" + xmlFileName);
			boolean notAlreadyExist = l_file.createNewFile();
			// createNewFile returns false when the file already exists; it is then deleted and
			// recreated empty, which matters because exportToFile opens it in append mode and
			// would otherwise add to the old content.
			if (notAlreadyExist == false)
			{
				l_file.delete();
				l_file.createNewFile();
			}
			// No target virtual server is needed, since createCopyOfFile only uses toVServer in
			// its WFS branch.
			exportToFile(l_file, EXPORT_TO_FILESYSTEM, null);

		} catch (BridelinException l_e)
		{
			// Base-type exceptions are logged to both logs and rethrown as they are; other
			// exceptions, such as I/O errors, are logged to the export log and wrapped.
			m_logger.writeLogError("LOG_FAILURE", l_e);
			XSSLog.logException(0, "DocumentRepositoryExporter:263", l_e);
			throw l_e;
		} catch (Exception l_ioe)
		{
			m_logger.writeLogError("LOG_FAILURE", l_ioe);
			throw new StorageServerException("DocumentRepositoryExporter:243 Error during export.", l_ioe, m_context);
		} finally
		{
			m_logger.setDone(true);
		}
	}

	/**
	 * Sets whether the exporter just log exceptions or throw it.
	 */
	public void setExitOnError(boolean mode)
	{
		// When true, section methods rethrow their errors; when false (the default) they log and
		// move on, and exportToFile checks afterwards whether the context's transaction was
		// aborted.
		m_exitOnError = mode;
	}

	/**
	 * Returns whether the exporter is to just log exceptions or throw it.
	 */
	public boolean getExitOnError()
	{
		return m_exitOnError;
	}

	/**
	 * This method writes a message to the export log.
	 */
	public void writeLogMessage(String str)
		throws BridelinException
	{

		// Each call also marks the Logger done, the same final step the export entry points take.
		m_logger.writeLog(str);
		m_logger.setDone(true);
	}

	// -------------------------------------------------Helper methods to
	// create the elements for the xml document
	// This method should make a copy of the inputFile file to the outputFile
	// location specified.
	private void createCopyOfFile(FileSystemFile inputFile, int exportToLocation, String exportFileName, VirtualServer toVServer)
		throws BridelinException, IOException
	{

		FileOutputStream newFileWriter = null;
		try
		{
			// In the WFS branch an existing FileSystemFile at the destination is skipped unless
			// the options allow overwriting; a directory of that name does not count as a
			// conflict.
			if (exportToLocation == EXPORT_TO_WFS)
			{
				FileSystemEntry file = FileSystem.findEntry(toVServer, m_locationOfExportFiles + "/"
						+ exportFileName, false, m_context);
				if (file instanceof FileSystemFile && (!m_options.getExportOverwriteFileFlag()))
				{
					m_logger.writeLog(("FILE_NOT_EXPORTED_ALREADY_EXISTS"), inputFile.getName());
				} else
				{

					// Copies the node on the server side to m_locationOfExportFiles under
					// exportFileName, keeping the source entry's owner; this cast requires the
					// entry to be the concrete file implementation.
					com.bridelin.fileSystem.File f = (com.bridelin.fileSystem.File) inputFile;
					f.copyNode(-1, toVServer, m_locationOfExportFiles, exportFileName, inputFile
							.getEntryOwnerPrincipalID(), 2, true,
							DirectoryEntry.TRASH_OP.NONE, false, false);
				}
			} else
			{

				File file = new File(m_locationOfExportFiles + "/" + exportFileName);
				// For the local branch createNewFile reports whether the target was absent;
				// l_notAlreadyExist ends up true either for a new file or for an existing one
				// replaced because overwriting is allowed.
				boolean l_notAlreadyExist = file.createNewFile();
				if ((l_notAlreadyExist == false) && m_options.getExportOverwriteFileFlag())
				{
					file.delete();
					file.createNewFile();
					l_notAlreadyExist = true;
				} else if ((m_options.getExportOverwriteFileFlag() == false) && (l_notAlreadyExist == false))
				{
					// Existing file with overwriting off: only a log entry is written and no
					// content is copied, leaving the old file in place.
					m_logger.writeLog(("FILE_NOT_EXPORTED_ALREADY_EXISTS"), inputFile.getName());
				}
				if (l_notAlreadyExist)
				{
					// The file is empty at this point, so opening in append mode writes the
					// content from the start.
					newFileWriter = new FileOutputStream(file, true);
					inputFile.getFileContent(newFileWriter);
				}

			}

		} catch (Exception l_ex)
		{

			// The name falls back to an empty string so the log entries can still be written when
			// inputFile is null.
			String filename = "";
			if (inputFile != null)
			{
				filename = inputFile.getName();
			}
			XSSLog.logException(0, "DocumentRepositoryExporter:304", "Error making a copy of the file: "
					+ filename, l_ex);
			m_logger.writeLogError("LOG_ERROR_COPY_FILE", filename, l_ex);
			// IOException and base-type exceptions are rethrown to the caller; any other exception
			// type is logged here and the method returns normally.
			if (l_ex instanceof IOException)
			{
				throw (IOException) l_ex;
			} else if (l_ex instanceof BridelinException)
			{
				throw (BridelinException) l_ex;
			}

		} finally
		{
			// Closes the content stream on every path, including after a logged failure.
			if (newFileWriter != null)
			{
				newFileWriter.close();
			}
		}
	}

	// This method writes an xml block associated with the ability objects.
	private void addStreamTocreateAbilities(FileOutputStream l_outStream)
		throws BridelinException, IOException
	{
		// Holds the name of the ability being written, so an error entry can say which one failed;
		// it stays empty if fetching the list fails.
		String l_objName = "";
		try
		{
			Ability[] l_abilities = RolesManager.getAbilities(m_virtualServer, m_context);
			for (int i = 0; i < l_abilities.length; i++)
			{
				l_objName = l_abilities[i].getName();
				// Dependencies are read before the opening tag is written, so a failure here
				// leaves no half-open ability element for this item.
				Ability[] l_dependencies = l_abilities[i].getDependencies(m_context);

				l_outStream.write(getElementAttribute("ability", "name", l_abilities[i].getName(), 1).getBytes(
						Parameters.getDefaultCharset()));
				// The description element is written only for a non-null, non-empty description;
				// one depends_on element follows for each dependency, naming it.
				if ((l_abilities[i].getDescription() != null) && (!(l_abilities[i].getDescription().equals(""))))
				{
					l_outStream.write(getCDATAElement("description", l_abilities[i].getDescription(), 2).getBytes(
							Parameters.getDefaultCharset()));
				}

				for (int j = 0; j < l_dependencies.length; j++)
				{
					l_outStream.write(getCDATAElement("depends_on", l_dependencies[j].getName(), 2).getBytes(
							Parameters.getDefaultCharset()));
				}
				l_outStream.write(getEndTag("ability", 1).getBytes(Parameters.getDefaultCharset()));
			}

		} catch (IOException l_ioe)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_ABILITY", l_objName, l_ioe);
			XSSLog.logException(0, "DocumentRepositoryExporter:312", l_ioe);
			if (getExitOnError())
			{
				throw l_ioe;
			}
		} catch (BridelinException l_xe)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_ABILITY", l_objName, l_xe);
			XSSLog.logException(0, "DocumentRepositoryExporter:318", l_xe);
			if (getExitOnError())
			{
				throw l_xe;
			}
		} catch (Exception l_e)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_ABILITY", l_objName, l_e);
			XSSLog.logException(0, "DocumentRepositoryExporter:470", l_e);
			if (getExitOnError())
			{
				throw new StorageServerException("DocumentRepositoryExporter:472", l_e, m_context);
			}
		}
	}

	// helper method to create an xml block with role information
	private void addStreamTocreateRoles(FileOutputStream l_outStream)
		throws BridelinException, IOException
	{
		String l_objName = "";
		try
		{
			Role[] l_roles = RolesManager.getRoles(m_virtualServer, m_context);
			for (int i = 0; i < l_roles.length; i++)
			{
				l_objName = l_roles[i].getName();
				l_outStream.write(getElementAttribute("role", "name", l_roles[i].getName(), 1).getBytes(
						Parameters.getDefaultCharset()));

				if (l_roles[i].getDescription() != null)
				{
					l_outStream.write(getCDATAElement("description", l_roles[i].getDescription(), 2).getBytes(
							Parameters.getDefaultCharset()));
				}
				// Only a protected status of exactly 1 is written as "true"; every other value
				// becomes "false".
				String l_protected = "false";
				if (l_roles[i].getProtectedStatus() == 1)
				{
					l_protected = "true";
				}
				l_outStream.write(getElement("isprotected", l_protected, 2).getBytes(Parameters.getDefaultCharset()));
				l_outStream.write(getStartTag("abilities", 2).getBytes(Parameters.getDefaultCharset()));
				Ability[] l_ability = l_roles[i].getAbilities();
				for (int j = 0; j < l_ability.length; j++)
				{
					// Abilities inside a role are written as self-closing elements carrying only
					// the name, referring back to the ability elements written earlier.
					l_outStream.write(getElementAttributeCompleteTag("ability", "name", l_ability[j].getName(), 3).getBytes(
							Parameters.getDefaultCharset()));
				}
				l_outStream.write(getEndTag("abilities", 2).getBytes(Parameters.getDefaultCharset()));

				l_outStream.write(getStartTag("principals", 2).getBytes(Parameters.getDefaultCharset()));

				// Member principals are stored as IDs; each is resolved with
				// PrincipalManager.findPrincipal and IDs that resolve to null are left out of the
				// principals list.
				String[] l_principalIDs = l_roles[i].getPrincipalIDs();
				if (l_principalIDs != null)
				{
					for (int j = 0; j < l_principalIDs.length; j++)
					{
						Principal l_principal = PrincipalManager.findPrincipal(l_principalIDs[j]);
						if (l_principal != null)
						{
							l_outStream.write(getPrincipalElement(l_principal, 3).getBytes(Parameters.getDefaultCharset()));
						}
					}

				}
				l_outStream.write(getEndTag("principals", 2).getBytes(Parameters.getDefaultCharset()));
				l_outStream.write(getEndTag("role", 1).getBytes(Parameters.getDefaultCharset()));
			}

		} catch (IOException l_ioe)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_ROLES", l_objName, l_ioe);
			XSSLog.logException(0, "DocumentRepositoryExporter:345", l_ioe);
			if (getExitOnError())
			{
				throw l_ioe;
			}
		} catch (BridelinException l_xe)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_ROLES", l_objName, l_xe);
			XSSLog.logException(0, "DocumentRepositoryExporter:351", l_xe);
			if (getExitOnError())
			{
				throw l_xe;
			}
		} catch (Exception l_e)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_ROLES", l_objName, l_e);
			XSSLog.logException(0, "DocumentRepositoryExporter:351", l_e);
			if (getExitOnError())
			{
				throw new StorageServerException("DocumentRepositoryExporter:524", l_e, m_context);
			}
		}
	}

	// helper method which creates an xml block with properties information
	private void addStreamTocreateProperties(FileOutputStream l_outStream)
		throws BridelinException, IOException
	{
		String l_objName = "";
		try
		{
			// Searches property definitions with "*" for both name patterns, so every definition
			// visible to the context is considered.
			PropertyDefinition[] l_propDefinition = PropertyDefinitionManager.searchForPropertyDefinitions("*", "*",
					false, false, m_context);
			for (int i = 0; i < l_propDefinition.length; i++)
			{
				l_objName = l_propDefinition[i].getPropertyName();
				// Definitions with a null or empty namespace name are skipped entirely and produce
				// no property element.
				if ((l_propDefinition[i].getPropertyNamespaceName() != null)
						&& (!(l_propDefinition[i].getPropertyNamespaceName().equals(""))))
				{
					l_outStream.write(getElementAttribute("property", "name", l_propDefinition[i].getPropertyName(), 1)
							.getBytes(Parameters.getDefaultCharset()));
					if (l_propDefinition[i].getDescription() != null)
					{
						l_outStream.write(getCDATAElement("description", l_propDefinition[i].getDescription(), 2).getBytes(
								Parameters.getDefaultCharset()));
					}
					// The numeric datatype is written as a name from convertValueDataType; for
					// example datatype 4 becomes "long-array", and an unknown code becomes an
					// empty string.
					l_outStream.write(getCDATAElement("datatype",
							convertValueDataType(l_propDefinition[i].getDatatype()), 2).getBytes(
							Parameters.getDefaultCharset()));

					// When the namespace equals the document class property namespace of this
					// virtual server, an empty classificationnamespace marker is written instead
					// of the namespace name.
					if (ClassificationManager.getDocumentClassPropertyNamespace(m_virtualServer).equals(
							l_propDefinition[i].getPropertyNamespaceName()))
					{
						l_outStream.write(getCompleteTag("classificationnamespace", 2).getBytes(
								Parameters.getDefaultCharset()));
					} else
					{
						l_outStream.write(getCDATAElement("namespace", l_propDefinition[i].getPropertyNamespaceName(), 2).getBytes(
								Parameters.getDefaultCharset()));
					}
					l_outStream.write(getElement("iscasesensitive",
							String.valueOf(l_propDefinition[i].isCaseSensitive()), 2).getBytes(Parameters.getDefaultCharset()));
					l_outStream.write(getElement("isreadableoutsideapi",
							String.valueOf(l_propDefinition[i].isReadableOutsideAPI()), 2).getBytes(
							Parameters.getDefaultCharset()));
					l_outStream.write(getElement("isversioned", String.valueOf(l_propDefinition[i].isVersioned()), 2).getBytes(
							Parameters.getDefaultCharset()));
					l_outStream.write(getElement("iswriteableoutsideapi",
							String.valueOf(l_propDefinition[i].isWriteableOutsideAPI()), 2).getBytes(
							Parameters.getDefaultCharset()));

					PropertyDefinitionValidator2 l_validator2 = l_propDefinition[i].getPropertyDefinitionValidator2();

					// check whether its the default validator and then don't
					// store this validator
					String l_validatorClassName = (l_validator2.getClass()).getName();

					// The validator class name is written only when the validator's runtime class
					// is not exactly PropertyDefinitionValidatorBase; subclasses of it are still
					// written.
					if (!(PropertyDefinitionValidatorBase.class.getName().equals(l_validatorClassName)))
					{
						l_outStream.write(getCDATAElement("validator", l_validatorClassName, 2).getBytes(
								Parameters.getDefaultCharset()));
					}

					// Value choices are written for any validator that returns them, except for
					// datatypes 7 and 8, which convertValueDataType maps to boolean and
					// boolean-array; each choice is written through toString.
					if ((l_validator2.getValueChoices() != null) && (l_propDefinition[i].getDatatype() != 7)
							&& (l_propDefinition[i].getDatatype() != 8))
					{
						l_outStream.write(getStartTag("valuechoices", 2).getBytes(Parameters.getDefaultCharset()));
						for (int j = 0; j < l_validator2.getValueChoices().length; j++)
						{
							l_outStream.write(getCDATAElement("choice", l_validator2.getValueChoices()[j].toString(), 3).getBytes(
									Parameters.getDefaultCharset()));
						}
						l_outStream.write(getEndTag("valuechoices", 2).getBytes(Parameters.getDefaultCharset()));
					}

					l_outStream.write(getElement("isprotected", String.valueOf(l_propDefinition[i].isProtected()), 2).getBytes(
							Parameters.getDefaultCharset()));

					l_outStream.write(getEndTag("property", 1).getBytes(Parameters.getDefaultCharset()));
				}
			}

		} catch (IOException l_ioe)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_PROPERTY", l_objName, l_ioe);
			XSSLog.logException(0, "DocumentRepositoryExporter:410", l_ioe);
			if (getExitOnError())
			{
				throw l_ioe;
			}
		} catch (BridelinException l_xe)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_PROPERTY", l_objName, l_xe);
			XSSLog.logException(0, "DocumentRepositoryExporter:416", l_xe);
			if (getExitOnError())
			{
				throw l_xe;
			}
		} catch (Exception l_e)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_PROPERTY", l_objName, l_e);
			XSSLog.logException(0, "DocumentRepositoryExporter:610", l_e);
			if (getExitOnError())
			{
				throw new StorageServerException("DocumentRepositoryExporter:611", l_e, m_context);
			}
		}
	}

	// helper method which returns an xml block with document class information
	private void addStreamTocreateDocumentClasses(FileOutputStream l_outStream)
		throws BridelinException, IOException
	{
		String l_objName = "";
		try
		{
			// Each document class produces one element listing its name, description, protection
			// flag and its properties with their required and deletable flags.
			DocumentClass[] l_docClasses = ClassificationManager.getAllDocumentClasses(m_virtualServer, m_context);
			for (int i = 0; i < l_docClasses.length; i++)
			{
				l_objName = l_docClasses[i].getName();
				l_outStream.write(getElementAttribute("documentclass", "name", l_docClasses[i].getName(), 1).getBytes(
						Parameters.getDefaultCharset()));
				if (l_docClasses[i].getDescription() != null)
				{
					l_outStream.write(getCDATAElement("description", l_docClasses[i].getDescription(), 2).getBytes(
							Parameters.getDefaultCharset()));
				}
				l_outStream.write(getElement("isprotected", String.valueOf(l_docClasses[i].isProtected()), 2).getBytes(
						Parameters.getDefaultCharset()));

				l_outStream.write(getStartTag("properties", 2).getBytes(Parameters.getDefaultCharset()));
				DocumentClassProperty[] l_property = l_docClasses[i].getDocumentClassProperties();
				for (int j = 0; j < l_property.length; j++)
				{
					// Each class property is named by resolving its definition with the context;
					// the definition's namespace is not written here.
					l_outStream.write(getElementAttribute("property", "name", l_property[j].getDefinition(m_context).getPropertyName(), 3).getBytes(
							Parameters.getDefaultCharset()));
					l_outStream.write(getElement("isrequired", String.valueOf(l_property[j].isMandatory()), 4).getBytes(
							Parameters.getDefaultCharset()));
					l_outStream.write(getElement("isdeletable", String.valueOf(l_property[j].isDeleteable()), 4).getBytes(
							Parameters.getDefaultCharset()));
					l_outStream.write(getEndTag("property", 3).getBytes(Parameters.getDefaultCharset()));
				}
				l_outStream.write(getEndTag("properties", 2).getBytes(Parameters.getDefaultCharset()));
				l_outStream.write(getEndTag("documentclass", 1).getBytes(Parameters.getDefaultCharset()));
			}

		} catch (IOException l_ioe)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_DOCCLASS", l_objName, l_ioe);
			XSSLog.logException(0, "DocumentRepositoryExporter:444", l_ioe);
			if (getExitOnError())
			{
				throw l_ioe;
			}
		} catch (BridelinException l_xe)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_DOCCLASS", l_objName, l_xe);
			XSSLog.logException(0, "DocumentRepositoryExporter:450", l_xe);
			if (getExitOnError())
			{
				throw l_xe;
			}
		} catch (Exception l_e)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_DOCCLASS", l_objName, l_e);
			XSSLog.logException(0, "DocumentRepositoryExporter:648", l_e);
			if (getExitOnError())
			{
				throw new StorageServerException("DocumentRepositoryExporter:650", l_e, m_context);
			}
		}
	}

	// helper method which creates an xml block with data about principals
	private void addStreamTocreatePrincipals(FileOutputStream l_outStream)
		throws BridelinException, IOException
	{
		// The preferred principal manager is fetched before the try block, so a failure in this
		// call is not handled by the catch blocks below.
		PrincipalManagerBase l_pmBase = PrincipalManager.getPreferredPrincipalManagerImpl(null);
		String l_objName = "";
		try
		{
			// With a directory service principal manager only contact lists are exported; users,
			// groups and tickets are written only for other principal managers.
			l_outStream.write(getStartTag("principals", 1).getBytes(Parameters.getDefaultCharset()));
			// with a directory service principal manager only the contact lists are exported
			if (PrincipalManager.getPreferredPrincipalManagerImpl(null) instanceof DirectoryServicePrincipalManager)
			{
				// The manager's class name is mapped to an implementation ID, which selects the
				// contact lists to export; entries of the list that are not ContactList instances
				// are ignored.
				int l_principalImplID = ManagerCache.getPrincipalImplID(l_pmBase.getClass().getName());
				List<GrantedAccessBase> l_list = GrantedAccessBaseUtil.getAllContactLists(l_principalImplID);
				for (GrantedAccessBase l_gbase : l_list)
				{
					if (l_gbase instanceof ContactList)
					{
						addStreamToCreateContactList((ContactList) l_gbase, l_outStream);
					}
				}
				l_outStream.write(getEndTag("principals", 1).getBytes(Parameters.getDefaultCharset()));
				// Returns right after closing the principals element, skipping the user and group
				// export below.
				return;
				// for internal principal managers, retrieve all the users/groups
			} else
			{

				// Finds users in this virtual server with "*" for the other patterns; the same
				// array is used again later for contact lists and tickets.
				UserBase[] l_users = PrincipalManager.searchForUsers("*", m_virtualServer.getName(), "*", "*", -1,
						m_context).getUsers();
				for (int i = 0; i < l_users.length; i++)
				{
					l_objName = l_users[i].getID();
					l_outStream.write(getElementAttribute("user", "name", l_users[i].getID(), 2).getBytes(
							Parameters.getDefaultCharset()));
					// The location marker is written at the same indentation as the user tag, and
					// the user's own values follow one level deeper.
					l_outStream.write(getCompleteTag("currentvserverlocation", 2).getBytes(Parameters.getDefaultCharset()));

					String l_userHomeDirectory = l_users[i].getHomeDirectoryName();
					if (l_userHomeDirectory != null)
					{
						l_outStream.write(getCDATAElement("homedirectory", l_userHomeDirectory, 3).getBytes(
								Parameters.getDefaultCharset()));

						// The home directory's virtual server is written only when present: an
						// empty currenthomedirectoryvserver marker if its name equals this
						// server's name, otherwise the name itself.
						VirtualServer l_homeDirectoryVS = l_users[i].getHomeDirectoryVirtualServer();
						if (l_homeDirectoryVS != null)
						{
							if (m_virtualServer.getName().equals(l_homeDirectoryVS.getName()))
							{
								l_outStream.write(getCompleteTag("currenthomedirectoryvserver", 3).getBytes(
										Parameters.getDefaultCharset()));
							} else
							{
								l_outStream.write(getCDATAElement("homedirectoryvserver", l_homeDirectoryVS.getName(), 3).getBytes(
										Parameters.getDefaultCharset()));
							}
						}
					}
					l_outStream.write(getCDATAElement("displayname", l_users[i].getDisplayName(), 3).getBytes(
							Parameters.getDefaultCharset()));
					// An email element is written only for a non-null, non-empty address; display
					// name, language, time zone and date format code are written unconditionally.
					if ((l_users[i].getEmailAddress() != null) && (!(l_users[i].getEmailAddress().equals(""))))
					{
						l_outStream.write(getCDATAElement("email", l_users[i].getEmailAddress(), 3).getBytes(
								Parameters.getDefaultCharset()));
					}

					l_outStream.write(getCDATAElement("language", l_users[i].getLanguageCode(), 3).getBytes(
							Parameters.getDefaultCharset()));
					l_outStream.write(getCDATAElement("timezone", l_users[i].getTimezoneCode(), 3).getBytes(
							Parameters.getDefaultCharset()));

					String l_dateFormat = String.valueOf(l_users[i].getDateFormatCode());
					l_outStream.write(getCDATAElement("dateformat", l_dateFormat, 3).getBytes(Parameters.getDefaultCharset()));

					// With the export-passwords option the decrypted password is written through
					// InternalUser; otherwise the CHANGE_PASSWORD placeholder is written for every
					// user.
					if (m_options.getExportPasswordsFlag())
					{
						InternalUser l_internalUser = new InternalUser(l_users[i]);
						l_outStream.write(getCDATAElement("password", l_internalUser.getDecryptedPassword(), 3).getBytes(
								Parameters.getDefaultCharset()));
					} else
					{
						l_outStream.write(getCDATAElement("password", CHANGE_PASSWORD, 3).getBytes(
								Parameters.getDefaultCharset()));
					}

					l_outStream.write(getEndTag("user", 2).getBytes(Parameters.getDefaultCharset()));
				}

				// Group search is limited to this virtual server; only results that are
				// GlobalGroup instances are exported and other group kinds are skipped.
				Group[] l_group = PrincipalManager.searchForGroups("*", "*", m_virtualServer.getName(), -1, m_context).getGroups();
				for (int i = 0; i < l_group.length; i++)
				{
					if (l_group[i] instanceof GlobalGroup)
					{
						GlobalGroup l_globalGroup = (GlobalGroup) l_group[i];
						l_objName = l_globalGroup.getID();
						l_outStream.write(getElementAttribute("globalgroup", "id", l_globalGroup.getID(), 2).getBytes(
								Parameters.getDefaultCharset()));
						l_outStream.write(getCDATAElement("name", l_globalGroup.getID(), 3).getBytes(
								Parameters.getDefaultCharset()));
						l_outStream.write(getCompleteTag("currentvserverlocation", 3).getBytes(Parameters.getDefaultCharset()));
						if (l_globalGroup.getDescription() != null)
						{
							l_outStream.write(getCDATAElement("description", l_globalGroup.getDescription(), 3).getBytes(
									Parameters.getDefaultCharset()));
						}

						l_outStream.write(getStartTag("members", 3).getBytes(Parameters.getDefaultCharset()));
						Principal[] l_members = l_globalGroup.getMembers();
						if (l_members != null)
						{
							for (int j = 0; j < l_members.length; j++)
							{
								// Each member is cast to UserBase; a member of another principal
								// type raises a ClassCastException, which the generic catch below
								// handles.
								UserBase l_user = (UserBase) l_members[j];
								l_outStream.write(getUserElement(l_user, 4).getBytes(Parameters.getDefaultCharset()));
							}
						}
						l_outStream.write(getEndTag("members", 3).getBytes(Parameters.getDefaultCharset()));
						l_outStream.write(getEndTag("globalgroup", 2).getBytes(Parameters.getDefaultCharset()));
					}
				}
				// To accomodate for group principals that may only exist as
				// contact lists for a given user
				for (int i = 0; i < l_users.length; i++)
				{
					UserBase l_userBase = l_users[i];
					Principal[] l_principal = l_userBase.getContactList();
					for (int j = 0; j < l_principal.length; j++)
					{
						if (l_principal[j] instanceof ContactList)
						{
							ContactList l_contactList = (ContactList) l_principal[j];
							addStreamToCreateContactList(l_contactList, l_outStream);
						}
					}
					Ticket[] l_tickets = l_userBase.getTickets();
					for (Ticket l_ticket : l_tickets)
					{
						addStreamToCreateTicket(l_ticket, l_outStream);
					}
				}

				l_outStream.write(getEndTag("principals", 1).getBytes(Parameters.getDefaultCharset()));
			}

		} catch (IOException l_ioe)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_PRINCIPAL", l_objName, l_ioe);
			XSSLog.logException(0, "DocumentRepositoryExporter:546", l_ioe);
			if (getExitOnError())
			{
				throw l_ioe;
			}
		} catch (BridelinException l_xe)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_PRINCIPAL", l_xe);
			XSSLog.logException(0, "DocumentRepositoryExporter:552", l_objName, l_xe);
			throw l_xe;
		} catch (Exception l_e)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_PRINCIPAL", l_objName, l_e);
			XSSLog.logException(0, "DocumentRepositoryExporter:769", l_e);
			if (getExitOnError())
			{
				throw new StorageServerException("DocumentRepositoryExporter:772", l_e, m_context);
			}
		}
	}

	/**
	 * Writes one ticket element: its ID as name, its owner, an optional password and an expiration
	 * date.
	 */
	private void addStreamToCreateTicket(Ticket p_ticket, FileOutputStream p_outStream)
		throws BridelinException, IOException
	{
		p_outStream.write(getStartTag("ticket", 2).getBytes(Parameters.getDefaultCharset()));
		p_outStream.write(getCDATAElement("name", p_ticket.getID(), 3).getBytes(Parameters.getDefaultCharset()));

		p_outStream.write(getStartTag("owner", 3).getBytes(Parameters.getDefaultCharset()));
		// The owner is looked up by ID; when no user is found getUserElement writes a
		// nouserprincipal marker instead of a name.
		UserBase l_owner = InternalUsersUtil.findUserCached(p_ticket.getOwnerID());
		p_outStream.write(getUserElement(l_owner, 4).getBytes(Parameters.getDefaultCharset()));
		p_outStream.write(getEndTag("owner", 3).getBytes(Parameters.getDefaultCharset()));

		// A ticket without a password gets no ticketpassword element; one with a password gets
		// either the real value or the CHANGE_PASSWORD placeholder, depending on the
		// export-passwords option.
		if ((m_options.getExportPasswordsFlag() == true) && (p_ticket.getPassword() != null))
		{
			p_outStream.write(getCDATAElement("ticketpassword", p_ticket.getPassword(), 3).getBytes(
					Parameters.getDefaultCharset()));
		} else if (p_ticket.getPassword() != null)
		{
			p_outStream.write(getCDATAElement("ticketpassword", CHANGE_PASSWORD, 3).getBytes(
					Parameters.getDefaultCharset()));
		}

		// A ticket without expiration still gets an expirationdate element, with empty CDATA
		// content.
		String l_groupExpirationDateString = "";
		if (p_ticket.getExpiration() != null)
		{
			l_groupExpirationDateString = p_ticket.getExpiration().toString();
		}
		p_outStream.write(getCDATAElement("expirationdate", l_groupExpirationDateString, 3).getBytes(
				Parameters.getDefaultCharset()));
		p_outStream.write(getEndTag("ticket", 2).getBytes(Parameters.getDefaultCharset()));
	}

	/**
	 * Writes one contact list element: its ID, its owner and its members, each member written as a
	 * user element.
	 */
	private void addStreamToCreateContactList(ContactList p_contactList, FileOutputStream p_outStream)
		throws BridelinException, IOException
	{
		p_outStream.write(getStartTag("contactlist", 2).getBytes(Parameters.getDefaultCharset()));
		p_outStream.write(getCDATAElement("name", p_contactList.getID(), 3).getBytes(Parameters.getDefaultCharset()));

		p_outStream.write(getStartTag("owner", 3).getBytes(Parameters.getDefaultCharset()));
		UserBase l_owner = InternalUsersUtil.findUserCached(p_contactList.getOwnerID());
		p_outStream.write(getUserElement(l_owner, 4).getBytes(Parameters.getDefaultCharset()));
		p_outStream.write(getEndTag("owner", 3).getBytes(Parameters.getDefaultCharset()));

		p_outStream.write(getStartTag("members", 3).getBytes(Parameters.getDefaultCharset()));
		Principal[] l_members = p_contactList.getMembers();
		if (l_members != null)
		{
			for (int k = 0; k < l_members.length; k++)
			{
				// Each member is cast to UserBase, so members of other principal types end in a
				// ClassCastException handled by the caller's generic catch.
				UserBase l_user = (UserBase) l_members[k];
				p_outStream.write(getUserElement(l_user, 4).getBytes(Parameters.getDefaultCharset()));
			}
		}

		p_outStream.write(getEndTag("members", 3).getBytes(Parameters.getDefaultCharset()));
		p_outStream.write(getEndTag("contactlist", 2).getBytes(Parameters.getDefaultCharset()));
	}

	// This method should create an xml block with directory information
	// @param l_outStream
	private void addStreamTocreateDirectories(FileOutputStream l_outStream)
		throws BridelinException, IOException
	{
		String l_objName = "";
		try
		{

			DaslResultSet l_daslResult = null;
			// Runs a DASL query for all collections below the search path with infinite depth;
			// each result is one directory element.
			String p_searchStatement = createXMLSearchStatement(ACTS_ON_DIR);
			DaslStatement l_daslStatement = new DaslStatement(p_searchStatement, m_context);

			l_daslResult = l_daslStatement.executeDaslQuery(false);
			while (l_daslResult.nextEntry())
			{
				FileSystemEntry l_dirEntry = l_daslResult.getCurrentEntry();
				// When the root directory is not to be exported, the start directory itself is
				// skipped, compared by full name.
				if (m_options.getExportRootDirectoryFlag() == false)
				{
					if (l_dirEntry.getName().equals(m_directory.getName()))
						continue;
				}

				FileSystemDirectory l_directory = (FileSystemDirectory) l_dirEntry;
				String l_dirName = l_directory.getName();
				l_objName = l_dirName;
				String l_relativeDirName = null;
				String l_name = null;
				// The start directory is written under its base name with the relative path "/"
				// plus that name.
				if (l_dirName.equals(m_directory.getName()))
				{
					l_name = FileSystemUtil.getBaseName(l_dirName);
					l_relativeDirName = "/" + l_name;
				} else
				{
					// For other directories the start directory's full name is cut off the front;
					// for example start "/a/b" and directory "/a/b/c" give "/c", while a start of
					// "/" keeps the full name.
					if (m_directory.getName().equals("/"))
					{
						l_relativeDirName = l_dirName;
					} else
					{
						l_relativeDirName = l_dirName.substring(m_directory.getName().length(), l_dirName.length());
					}
					l_name = FileSystemUtil.getBaseName(l_relativeDirName);
					// With the root directory flag set, the start directory's base name is
					// prefixed so the relative paths stay beneath the exported root.
					if (m_options.getExportRootDirectoryFlag())
					{
						l_relativeDirName = "/" + FileSystemUtil.getBaseName(m_directory.getName()) + "/"
								+ l_relativeDirName;
					}
				}

				// The owner is resolved even when the owner option is off, though it is only
				// written when that option is set.
				UserBase l_dirOwnerUser = InternalUsersUtil.findUserCached(l_directory.getEntryOwnerPrincipalID());

				l_outStream.write(getElementAttribute("directory", "name", l_name, 1).getBytes(
						Parameters.getDefaultCharset()));

				if (m_options.getExportEntryOwnerFlag())
				{
					l_outStream.write(getStartTag("owner", 2).getBytes(Parameters.getDefaultCharset()));
					l_outStream.write(getUserElement(l_dirOwnerUser, 3).getBytes(Parameters.getDefaultCharset()));
					l_outStream.write(getEndTag("owner", 2).getBytes(Parameters.getDefaultCharset()));
				}

				// The title property from records management is written as its own title element;
				// checkNotVersioningOrLoggingOrTitle keeps it out of the general property list
				// below.
				Property l_titleProp = l_dirEntry.getProperty(RecordsManagementUtil.getTitlePropDef(m_context), false, m_context);
				if (l_titleProp != null)
				{
					l_outStream.write(getCDATAElement("title", l_titleProp.getValue(), 2).getBytes(
							Parameters.getDefaultCharset()));
				}

				// The location is the parent of the relative path, so the importer's tree mirrors
				// the source tree below the start directory.
				l_outStream.write(getCDATAElement("location", FileSystemUtil.getParentFullName(l_relativeDirName), 2).getBytes(
						Parameters.getDefaultCharset()));

				// write the document class properties first and remember them so
				// they are not written again with the other properties

				DocumentClass l_docClass = l_directory.getDocumentClass();
				// Collects the names of properties already written inside the documentclass
				// element, so the general property loop does not write them a second time.
				Vector l_docProperty = new Vector();
				if (l_docClass != null)
				{
					l_outStream.write(getElementAttribute("documentclass", "name", l_docClass.getName(), 2).getBytes(
							Parameters.getDefaultCharset()));

					DocumentClassProperty[] l_docClassProperties = l_docClass.getDocumentClassProperties();
					for (int j = 0; j < l_docClassProperties.length; j++)
					{
						// Only document class properties that are actually set on the directory
						// are written; for these getPropertyTag leaves out the namespace
						// attribute.
						if (l_directory.getProperty(l_docClassProperties[j].getDefinition(m_context), false, m_context) != null)
						{
							l_outStream.write(getPropertyTag(l_docClassProperties[j].getDefinition(m_context),
									l_directory, false).getBytes(Parameters.getDefaultCharset()));
							l_docProperty.add(l_docClassProperties[j].getDefinition(m_context).getPropertyName());
						}
					}
					l_outStream.write(getEndTag("documentclass", 2).getBytes(Parameters.getDefaultCharset()));
				}
				if (m_options.getExportEntryPropertiesFlag())
				{
					Property[] l_properties = l_directory.getProperties(false, m_context);
					for (int j = 0; j < l_properties.length; j++)
					{
						// Remaining properties are written with a namespace attribute, except
						// those already written for the document class and the logging, versioning
						// and title properties handled elsewhere.
						if (l_docProperty.contains(l_properties[j].getName()) == false)
						{
							if ((checkNotVersioningOrLoggingOrTitle(l_properties[j], m_context)) == true)
							{
								l_outStream.write(getPropertyTag(l_properties[j].getPropertyDefinition(), l_directory,
										true).getBytes(Parameters.getDefaultCharset()));
							}
						}
					}
				}
				// The alloweddocumentclass element appears only when the directory returns a
				// non-null array; an empty array still yields an empty element.
				DocumentClass[] l_allowedDocClass = l_directory.getAllowedDocumentClasses();
				if (l_allowedDocClass != null)
				{
					l_outStream.write(getStartTag("alloweddocumentclass", 2).getBytes(Parameters.getDefaultCharset()));
					for (int j = 0; j < l_allowedDocClass.length; j++)
					{
						l_outStream.write(getCDATAElement("value", l_allowedDocClass[j].getName(), 3).getBytes (Parameters.getDefaultCharset()));
					}
					l_outStream.write(getEndTag("alloweddocumentclass", 2).getBytes(Parameters.getDefaultCharset()));
				}

				if (m_options.getExportEntryAclsFlag())
				{
					// ACLs are written only when the context reports that it may administer this
					// entry's permissions; otherwise the acl element is left out.
					if (m_context.isEntryPermissionable(l_directory))
					{
						l_outStream.write(getStartTag("acl", 2).getBytes(Parameters.getDefaultCharset()));
						AccessControlEntry[] l_accessControlEntry =  InternalAdminUtil.getSortedACEs(l_directory);
						for (int j = 0; j < l_accessControlEntry.length; j++)
						{
							// Each ACE is cast to DirectoryAccessControlEntry because the
							// directory form also carries the child-inherit flags written further
							// down.
							DirectoryAccessControlEntry l_entry = (DirectoryAccessControlEntry) l_accessControlEntry[j];
							String l_entryID = l_accessControlEntry[j].getPrincipalID();
							Principal l_principal = PrincipalManager.findPrincipal(l_entryID);
							l_outStream.write(getStartTag("ace", 3).getBytes(Parameters.getDefaultCharset()));
													
							// The three built-in principal IDs become empty marker elements; other
							// IDs are written as a ticket, a contact list or a plain principal
							// depending on what they resolve to.
							if (l_entryID.equals("OWNER@PUBLIC"))
							{
								l_outStream.write(getCompleteTag("ownerprincipal", 4).getBytes(
									Parameters.getDefaultCharset()));
							}
							else
								if (l_entryID.equals("ALL_PRINCIPALS@PUBLIC"))
								{															
									l_outStream.write(getCompleteTag("allprincipal", 4).getBytes(
										Parameters.getDefaultCharset()));
								}
								else
									if (l_entryID.equals("AUTHENTICATED@PUBLIC"))
									{
										l_outStream.write(getCompleteTag("authenticatedprincipal", 4).getBytes(
											Parameters.getDefaultCharset()));
									} else
									{
										// Tickets and contact lists are written with their owner,
										// so the importer can find the owning user; an unresolved
										// ID reaches the final branch and getPrincipalElement
										// writes a nouserprincipal marker.
										if(l_principal != null && l_principal instanceof Ticket){
											Ticket l_ticket = (Ticket) l_principal;
											l_outStream.write(getElementAttribute("ticket", "name", l_ticket.getID(), 4).getBytes(Parameters.getDefaultCharset())); 
											UserBase l_owner = InternalUsersUtil.findUserCached(l_ticket.getOwnerID());
											l_outStream.write(getStartTag("owner", 5).getBytes(Parameters.getDefaultCharset()));
											l_outStream.write(getUserElement(l_owner, 6).getBytes(Parameters.getDefaultCharset()));
											l_outStream.write(getEndTag("owner", 4).getBytes(Parameters.getDefaultCharset()));
											l_outStream.write(getEndTag("ticket", 4).getBytes(Parameters.getDefaultCharset()));
										}
								else if (l_principal instanceof ContactList)
								{
									ContactList l_contactList = (ContactList) l_principal;
									l_outStream.write(getElementAttribute("contactlist", "name", l_contactList.getID(), 4).getBytes(Parameters.getDefaultCharset()));
									UserBase l_owner = InternalUsersUtil.findUserCached(l_contactList.getOwnerID());
									l_outStream.write(getStartTag("owner", 5).getBytes(Parameters.getDefaultCharset()));
									l_outStream.write(getUserElement(l_owner, 6).getBytes(Parameters.getDefaultCharset()));
									l_outStream.write(getEndTag("owner", 4).getBytes(Parameters.getDefaultCharset()));
									l_outStream.write(getEndTag("contactlist", 4).getBytes(Parameters.getDefaultCharset()));									
								}
								else
								{
									l_outStream.write(getPrincipalElement(l_principal, 4).getBytes(
											Parameters.getDefaultCharset()));
								}												
								}

							// Direct permissions come first; inherited-permissions then records
							// the rights the entry passes on to its children, read from the
							// child-inherit flags.
							l_outStream.write(getStartTag("permissions", 4).getBytes(Parameters.getDefaultCharset()));
							l_outStream.write(getElement("read", String.valueOf(l_entry.isReadable()), 5).getBytes(
									Parameters.getDefaultCharset()));
							l_outStream.write(getElement("write", String.valueOf(l_entry.isWriteable()), 5).getBytes(
									Parameters.getDefaultCharset()));
							l_outStream.write(getElement("delete", String.valueOf(l_entry.isDeleteable()), 5).getBytes(
									Parameters.getDefaultCharset()));
							l_outStream.write(getElement("administer", String.valueOf(l_entry.isPermissionable()), 5).getBytes(
									Parameters.getDefaultCharset()));
							l_outStream.write(getEndTag("permissions", 4).getBytes(Parameters.getDefaultCharset()));

							l_outStream.write(getStartTag("inherited-permissions", 4).getBytes(
									Parameters.getDefaultCharset()));
							l_outStream.write(getElement("read", String.valueOf(l_entry.isChildInheritReadable()), 5).getBytes(
									Parameters.getDefaultCharset()));
							l_outStream.write(getElement("write", String.valueOf(l_entry.isChildInheritWriteable()), 5).getBytes(
									Parameters.getDefaultCharset()));
							l_outStream.write(getElement("delete", String.valueOf(l_entry.isChildInheritDeleteable()), 5).getBytes(
									Parameters.getDefaultCharset()));
							l_outStream.write(getElement("administer", String.valueOf(l_entry.isChildInheritPermissionable()),
									5).getBytes(Parameters.getDefaultCharset()));
							l_outStream.write(getEndTag("inherited-permissions", 4).getBytes(Parameters.getDefaultCharset()));

							l_outStream.write(getEndTag("ace", 4).getBytes(Parameters.getDefaultCharset()));
						}
						l_outStream.write(getEndTag("acl", 2).getBytes(Parameters.getDefaultCharset()));					
					}
				}

				if (m_options.getExportEntryLoggingFlag())
				{
					// getPropertyValue returns the stored value or, when none is set, the default
					// from PropertyInfos; an element is written only for a non-empty result.
					String l_logging = getPropertyValue(l_directory, PropertyInfos.DEFAULT_ACCESS_LOGGING);
					if (!(l_logging.equals("")))
					{
						l_outStream.write(getElementAttributeCompleteTag("logging", "value", l_logging, 2).getBytes(
							Parameters.getDefaultCharset()));
					}
					String l_loggingRestricted = getPropertyValue(l_directory,
							PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE);
					if (!(l_loggingRestricted.equals("")))
					{
						l_outStream.write(getElementAttributeCompleteTag("logging-restricted", "value", l_loggingRestricted,
								2).getBytes(Parameters.getDefaultCharset()));
					}
				}
				if (m_options.getExportEntryVersioningFlag())
				{
					// Versioning and its restriction flag follow the same rule as logging: stored
					// value, else default, and nothing written for an empty string.
					String l_versioning = getPropertyValue(l_directory, PropertyInfos.DEFAULT_VERSIONING);
					if (!(l_versioning.equals("")))
					{
						l_outStream.write(getElementAttributeCompleteTag("versioning", "value", l_versioning, 2).getBytes(
							Parameters.getDefaultCharset()));
					}
					String l_versioningRestricted = getPropertyValue(l_directory,
							PropertyInfos.DEFAULT_VERSIONING_WRITEABLE);
					if (!(l_versioningRestricted.equals("")))
					{
						l_outStream.write(getElementAttributeCompleteTag("versioning-restricted", "value",
								l_versioningRestricted, 2).getBytes(Parameters.getDefaultCharset()));
					}
				}

				l_outStream.write(getEndTag("directory", 1).getBytes(Parameters.getDefaultCharset()));
			}
		} catch (IOException l_ioe)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_DIRECTORY", l_objName, l_ioe);
			XSSLog.logException(0, "DocumentRepositoryExporter:685", l_ioe);
			if (getExitOnError())
			{
				throw l_ioe;
			}
		} catch (BridelinException l_xe)
		{
			// A wrapped TransactionLimitExceededException is rethrown before logging and
			// regardless of exitOnError, so hitting the transaction limit always ends the export.
			if (l_xe.isWrappedInstanceOf(TransactionLimitExceededException.class))
			{
				throw l_xe;
			}
			m_logger.writeLogError("LOG_ERROR_EXPORT_DIRECTORY", l_objName, l_xe);
			XSSLog.logException(0, "DocumentRepositoryExporter:691", l_xe);
			if (getExitOnError())
			{
				throw l_xe;
			}

		} catch (Exception l_e)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_DIRECTORY", l_objName, l_e);
			XSSLog.logException(0, "DocumentRepositoryExporter:931", l_e);
			if (getExitOnError())
			{
				throw new StorageServerException("DocumentRepositoryExporter:933", l_e, m_context);
			}
		}
	}

	// helper method which creates an xml block with disposition schedules
	// information
	private void addStreamTocreateDispositionSchedules(FileOutputStream l_outStream)
		throws BridelinException, IOException
	{
		String l_objName = "";
		try
		{
			// Writes every retention phase first; the disposition rules written afterwards refer
			// to these phases only by name.
			RetentionPhase[] l_retentionPhase = DispositionManager.getAllRetentionPhases(m_virtualServer, m_context);
			for (int i = 0; i < l_retentionPhase.length; i++)
			{
				// Each phase is built in its own buffer and written in one call, so an error while
				// building a phase leaves none of its text in the output.
				StringBuffer l_strbuf = new StringBuffer();

				String l_retentionName = l_retentionPhase[i].getName(m_context);
				l_objName = l_retentionName;

				String l_retentionDesc = l_retentionPhase[i].getDescription(m_context);

				l_strbuf.append(getElementAttribute("retentionphase", "name", l_retentionName, "description",
						l_retentionDesc, 1));

				RetentionStep[] l_steps = l_retentionPhase[i].getSteps(m_context);

				if (l_steps != null)
				{

					for (int j = 0; j < l_steps.length; j++)
					{
						// Task, timer and superseded steps are written; steps of any other type
						// produce no element.
						if (l_steps[j] instanceof TaskRetentionStep)
						{
							l_strbuf.append(getElementAttribute("retentionstep", "type", "taskretentionstep", 2));
							l_strbuf.append(getCDATAElement("taskname", ((TaskRetentionStep) l_steps[j]).getTaskName(), 3));
							Ability l_ability = ((TaskRetentionStep) l_steps[j]).getAbility();
							// A task step without an ability is written with an empty ability name
							// rather than omitted.
							String l_abilityName = (l_ability != null ? l_ability.getName() : "");
							l_strbuf.append(getCDATAElement("ability", l_abilityName, 3));
							l_strbuf.append(getEndTag("retentionstep", 2));

						} else if (l_steps[j] instanceof TimerRetentionStep)
						{
							l_strbuf.append(getElementAttribute("retentionstep", "type", "timerretentionstep", 3));
							l_strbuf.append(getElement("day", String.valueOf(((TimerRetentionStep) l_steps[j]).getDays()), 4));
							l_strbuf.append(getElement("month", String.valueOf(((TimerRetentionStep) l_steps[j]).getMonths()),
									4));
							l_strbuf.append(getElement("year", String.valueOf(((TimerRetentionStep) l_steps[j]).getYears()),
									4));
							l_strbuf.append(getEndTag("retentionstep", 3));

						} else if (l_steps[j] instanceof SupersededRetentionStep)
						{
							l_strbuf.append(getElementAttribute("retentionstep", "type", "supersededretentionstep", 3));
							l_strbuf.append(getEndTag("retentionstep", 3));
						}
					}
				}
				// retention result
				RetentionResult l_result = l_retentionPhase[i].getRetentionResult(m_context);
				if (l_result instanceof AccedeRetentionResult)
				{
					l_strbuf.append(getElementAttribute("retentionresult", "type", "accederetentionresult", 3));
					l_strbuf.append(getCDATAElement("location", ((AccedeRetentionResult) l_result).getAccedeLocation(), 3));
					l_strbuf.append(getEndTag("retentionresult", 3));
				} else if (l_result instanceof DestroyRetentionResult)
				{
					l_strbuf.append(getElementAttribute("retentionresult", "type", "destroyretentionresult", 3));
					l_strbuf.append(getEndTag("retentionresult", 3));
				} else if (l_result instanceof TransferRetentionResult)
				{
					l_strbuf.append(getElementAttribute("retentionresult", "type", "transferretentionresult", 3));
					l_strbuf.append(getCDATAElement("location", ((TransferRetentionResult) l_result).getTransferLocation(),
							4));
					l_strbuf.append(getEndTag("retentionresult", 3));
				}

				l_strbuf.append(getEndTag("retentionphase", 1));

				l_outStream.write(l_strbuf.toString().getBytes(Parameters.getDefaultCharset()));
			}

			// Disposition rules are written only when the manager returns a non-null array, each
			// in its own buffer like the phases.
			DispositionRule[] l_dispRules = DispositionManager.getAllDispositionRules(m_virtualServer, m_context);
			if (l_dispRules != null)
			{
				for (int i = 0; i < l_dispRules.length; i++)
				{
					StringBuffer l_strbuf = new StringBuffer();
					String l_dispRuleName = l_dispRules[i].getName(m_context);
					l_objName = l_dispRuleName;
					String l_dispRuleDesc = l_dispRules[i].getDescription(m_context);
					l_strbuf.append(getElementAttribute("dispositionrule", "name", l_dispRuleName, "description",
							l_dispRuleDesc, 1));

					// The cutoff element carries the criteria mode as an attribute; each criterion
					// follows as a typed cutoffcriteria element, and criteria of unlisted types
					// are skipped.
					Cutoff l_cutoff = l_dispRules[i].getCutoff(m_context);
					if (l_cutoff != null)
					{
						l_strbuf.append(getElementAttribute("cutoff", "cutoffcriteriamode", String.valueOf(l_cutoff.getCutoffCriteriaMode(m_context)),2));
						CutoffCriteria[] l_cutoffCriteria = l_cutoff.getCutoffCriteria(m_context);
						if (l_cutoffCriteria != null)
						{
							for (int j = 0; j < l_cutoffCriteria.length; j++)
							{
								if (l_cutoffCriteria[j] instanceof DateCutoffCriteria)
								{
									l_strbuf.append(getElementAttribute("cutoffcriteria", "type", "datecutoffcriteria", 3));
									l_strbuf.append(getElement("day", String.valueOf(((DateCutoffCriteria) l_cutoffCriteria[j]).getDay()),
											4));
									l_strbuf.append(getElement("month", String.valueOf(((DateCutoffCriteria) l_cutoffCriteria[j]).getMonth()),
											4));
									l_strbuf.append(getElement("year", String.valueOf(((DateCutoffCriteria) l_cutoffCriteria[j]).getYear()),
											4));
									l_strbuf.append(getEndTag("cutoffcriteria", 3));

								} else if (l_cutoffCriteria[j] instanceof EndOfFiscalPeriodCutoffCriteria)
								{
									l_strbuf.append(getElementAttribute("cutoffcriteria", "type", "fiscalperiodcutoffcriteria", 3));
									l_strbuf.append(getElement("timeinterval", String.valueOf(((EndOfFiscalPeriodCutoffCriteria) l_cutoffCriteria[j]).getTimeInterval()),4));
									l_strbuf.append(getEndTag("cutoffcriteria", 3));

								} else if (l_cutoffCriteria[j] instanceof MonthDayTimeIntervalCutoffCriteria)
								{
									l_strbuf.append(getElementAttribute("cutoffcriteria", "type", "monthdaytimeintervalcutoffcriteria", 3));
									l_strbuf.append(getElement("timeinterval", String.valueOf(((MonthDayTimeIntervalCutoffCriteria) l_cutoffCriteria[j]).getTimeInterval()),4));
									l_strbuf.append(getElement("month", String.valueOf(((MonthDayTimeIntervalCutoffCriteria) l_cutoffCriteria[j]).getMonth()),4));
									l_strbuf.append(getElement("day", String.valueOf(((MonthDayTimeIntervalCutoffCriteria) l_cutoffCriteria[j]).getDay()),4));
									l_strbuf.append(getEndTag("cutoffcriteria", 3));
									
								} else if (l_cutoffCriteria[j] instanceof SupersededCutoffCriteria){
									
									l_strbuf.append(getElementAttribute("cutoffcriteria", "type", "supersededcutoffcriteria", 3));
									l_strbuf.append(getCDATAElement("taskname", ((SupersededCutoffCriteria) l_cutoffCriteria[j]).getTaskName(),4));
									l_strbuf.append(getEndTag("cutoffcriteria", 3));

								} else if (l_cutoffCriteria[j] instanceof TaskCutoffCriteria){
									l_strbuf.append(getElementAttribute("cutoffcriteria", "type", "taskcutoffcriteria", 3));
									l_strbuf.append(getCDATAElement("taskname", ((TaskCutoffCriteria) l_cutoffCriteria[j]).getTaskName(),4));
									Ability l_ability = ((TaskCutoffCriteria) l_cutoffCriteria[j]).getAbility();
									String l_abilityName = (l_ability != null ? l_ability.getName() : "");
									l_strbuf.append(getCDATAElement("ability", l_abilityName, 4));
									l_strbuf.append(getEndTag("cutoffcriteria", 3));

								} else if (l_cutoffCriteria[j] instanceof YearsMonthsDaysTimeSpanCutoffCriteria){
									l_strbuf.append(getElementAttribute("cutoffcriteria", "type", "yearsmonthsdaystimespancutoffcriteria", 3));
									l_strbuf.append(getElement("day", String.valueOf(((YearsMonthsDaysTimeSpanCutoffCriteria) l_cutoffCriteria[j]).getDays()),4));
									l_strbuf.append(getElement("month", String.valueOf(((YearsMonthsDaysTimeSpanCutoffCriteria) l_cutoffCriteria[j]).getMonths()),4));
									l_strbuf.append(getElement("year", String.valueOf(((YearsMonthsDaysTimeSpanCutoffCriteria) l_cutoffCriteria[j]).getYears()),4));
									l_strbuf.append(getEndTag("cutoffcriteria", 3));
								}
							}
						}
						l_strbuf.append(getEndTag("cutoff", 2));
					}
					// list all the retention phases for this disposition rule
					RetentionPhase[] l_dispRuleRetentionPhase = l_dispRules[i].getRetentionPhases(m_context);
					if (l_dispRuleRetentionPhase != null)
					{
						for (int j = 0; j < l_dispRuleRetentionPhase.length; j++)
						{

							String l_retentionName = l_dispRuleRetentionPhase[j].getName(m_context);
							l_strbuf.append(getElementAttribute("retentionphase", "name", l_retentionName, 2));
							l_strbuf.append(getEndTag("retentionphase", 2));
						}
					}

					l_strbuf.append(getEndTag("dispositionrule", 1));

					l_outStream.write(l_strbuf.toString().getBytes(Parameters.getDefaultCharset()));
				}
			}

		} catch (IOException l_ioe)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_DISP_SCHEDULES", l_objName, l_ioe);
			XSSLog.logException(0, "DocumentRepositoryExporter:877", l_ioe);
			if (getExitOnError())
			{
				throw l_ioe;
			}
		} catch (BridelinException l_xe)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_DISP_SCHEDULES", l_objName, l_xe);
			XSSLog.logException(0, "DocumentRepositoryExporter:450", l_xe);
			if (getExitOnError())
			{
				throw l_xe;
			}
		} catch (Exception l_e)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_DISP_SCHEDULES", l_objName, l_e);
			XSSLog.logException(0, "DocumentRepositoryExporter:1031", l_e);
			if (getExitOnError())
			{
				throw new StorageServerException("DocumentRepositorExporter:1033", l_e, m_context);
			}
		}
	}

	// helper method which creates an xml block with file information
	private void addStreamTocreateFiles(FileOutputStream l_outStream, int exportToLocation, VirtualServer toVServer)
		throws BridelinException, IOException
	{
		String l_objName = "";
		try
		{

			DaslResultSet l_daslResult = null;
			// Runs a DASL query for all non-collections below the search path with infinite depth,
			// or only under m_sourceFile's name for a single-file export.
			String p_searchStatement = createXMLSearchStatement(ACTS_ON_FILE);
			DaslStatement l_daslStatement = new DaslStatement(p_searchStatement, m_context);

			l_daslResult = l_daslStatement.executeDaslQuery(false);
			while (l_daslResult.nextEntry())
			{
				FileSystemFile l_file = (FileSystemFile) l_daslResult.getCurrentEntry();
				String l_fileName = l_file.getName();
				l_objName = l_fileName;
				String l_relativeFileName = null;
				// The relative path is computed as for directories: with start "/a/b", file
				// "/a/b/c/d.txt" becomes "/c/d.txt", and a start of "/" keeps the full name.
				if (m_directory.getName().equals("/"))
				{
					l_relativeFileName = l_fileName;
				} else
				{
					l_relativeFileName = l_fileName.substring(m_directory.getName().length(), l_fileName.length());
				}
				if (m_options.getExportRootDirectoryFlag())
				{
					l_relativeFileName = "/" + FileSystemUtil.getBaseName(m_directory.getName()) + "/"
							+ l_relativeFileName;
				}

				UserBase l_owner = InternalUsersUtil.findUserCached(l_file.getEntryOwnerPrincipalID());
				l_outStream.write(getStartTag("file", 1).getBytes(Parameters.getDefaultCharset()));

				if (m_options.getExportEntryOwnerFlag())
				{
					l_outStream.write(getStartTag("owner", 2).getBytes(Parameters.getDefaultCharset()));
					l_outStream.write(getUserElement(l_owner, 3).getBytes(Parameters.getDefaultCharset()));
					l_outStream.write(getEndTag("owner", 2).getBytes(Parameters.getDefaultCharset()));
				}
				// The exported content name joins the base name, an underscore and the entry ID,
				// so files with equal base names in different folders get distinct names in the
				// flat export directory; the same name is written as relativepath and passed to
				// createCopyOfFile.
				String l_exportFileName = FileSystemUtil.getBaseName(l_relativeFileName) + "_" + l_file.getEntryID();
				l_outStream.write(getCDATAElement("relativepath", l_exportFileName, 2).getBytes(
						Parameters.getDefaultCharset()));
				// The original base name is kept separately, so the importer can restore it while
				// the content is found through relativepath.
				l_outStream.write(getCDATAElement("name", FileSystemUtil.getBaseName(l_relativeFileName), 2).getBytes(
						Parameters.getDefaultCharset()));

				Property l_titleProp = l_file.getProperty(RecordsManagementUtil.getTitlePropDef(m_context), false, m_context);
				if (l_titleProp != null)
				{
					l_outStream.write(getCDATAElement("title", l_titleProp.getValue(), 2).getBytes(
							Parameters.getDefaultCharset()));
				}

				l_outStream.write(getCDATAElement("location", FileSystemUtil.getParentFullName(l_relativeFileName), 2).getBytes(
						Parameters.getDefaultCharset()));
				l_outStream.write(getCDATAElement("contenttype", l_file.getFileContentType(), 2).getBytes(
						Parameters.getDefaultCharset()));

				// Document class properties are written first and remembered, as for directories,
				// so the general property loop skips them.
				DocumentClass l_docClass = l_file.getDocumentClass();
				Vector l_docProperty = new Vector();
				if (l_docClass != null)
				{
					l_outStream.write(getElementAttribute("documentclass", "name", l_docClass.getName(), 2).getBytes(
							Parameters.getDefaultCharset()));
					DocumentClassProperty[] l_docClassProperties = l_docClass.getDocumentClassProperties();
					for (int j = 0; j < l_docClassProperties.length; j++)
					{

						if (l_file.getProperty(l_docClassProperties[j].getDefinition(m_context), false, m_context) != null)
						{
							l_outStream.write(getPropertyTag(l_docClassProperties[j].getDefinition(m_context), l_file,
									false).getBytes(Parameters.getDefaultCharset()));
							l_docProperty.add(l_docClassProperties[j].getDefinition(m_context).getPropertyName());
						}
					}
					l_outStream.write(getEndTag("documentclass", 2).getBytes(Parameters.getDefaultCharset()));
				}

				if (m_options.getExportEntryPropertiesFlag())
				{
					Property[] l_properties = l_file.getProperties(false, m_context);
					for (int j = 0; j < l_properties.length; j++)
					{
						if (l_docProperty.contains(l_properties[j].getName()) == false)
						{
							if ((checkNotVersioningOrLoggingOrTitle(l_properties[j], m_context)) == true)
							{
								l_outStream.write(getPropertyTag(l_properties[j].getPropertyDefinition(), l_file, true).getBytes(
										Parameters.getDefaultCharset()));
							}
						}
					}
				}
				if (m_options.getExportEntryAclsFlag())
				{
					if (m_context.isEntryPermissionable(l_file))
					{
						l_outStream.write(getStartTag("acl", 2).getBytes(Parameters.getDefaultCharset()));
						AccessControlEntry[] l_accessControlEntry = InternalAdminUtil.getSortedACEs(l_file);
						for (int j = 0; j < l_accessControlEntry.length; j++)
						{
							// File ACEs are read through the plain AccessControlEntry type, so
							// only direct permissions are written; there is no
							// inherited-permissions block for files.
							AccessControlEntry l_ace = l_accessControlEntry[j];
							String l_entryID = l_accessControlEntry[j].getPrincipalID();
							Principal l_principal = PrincipalManager.findPrincipal(l_entryID);

							l_outStream.write(getStartTag("ace", 3).getBytes(Parameters.getDefaultCharset()));
							
							if (l_entryID.equals("OWNER@PUBLIC"))
							{
								l_outStream.write(getCompleteTag("ownerprincipal", 4).getBytes(
									Parameters.getDefaultCharset()));
							}
							else
								if (l_entryID.equals("ALL_PRINCIPALS@PUBLIC"))
								{															
									l_outStream.write(getCompleteTag("allprincipal", 4).getBytes(
										Parameters.getDefaultCharset()));
								}
								else
									if (l_entryID.equals("AUTHENTICATED@PUBLIC"))
									{
										l_outStream.write(getCompleteTag("authenticatedprincipal", 4).getBytes(
											Parameters.getDefaultCharset()));
									} else
									{
										if (l_principal instanceof Ticket)
										{
											Ticket l_ticket = (Ticket) l_principal;
											l_outStream.write(getElementAttribute("ticket", "name", l_ticket.getID(), 3).getBytes(
													Parameters.getDefaultCharset()));
											UserBase l_groupOwner = InternalUsersUtil.findUserCached(l_ticket.getOwnerID());

											l_outStream.write(getStartTag("owner", 4).getBytes(Parameters.getDefaultCharset()));
											l_outStream.write(getUserElement(l_groupOwner, 5).getBytes(
													Parameters.getDefaultCharset()));
											l_outStream.write(getEndTag("owner", 4).getBytes(Parameters.getDefaultCharset()));
											l_outStream.write(getEndTag("ticket", 3).getBytes(Parameters.getDefaultCharset()));
										} else if (l_principal instanceof ContactList)
										{
											ContactList l_contactList = (ContactList) l_principal;
											l_outStream.write(getElementAttribute("contactlist", "name", l_contactList.getID(),
												3).getBytes(Parameters.getDefaultCharset()));
											UserBase l_groupOwner = InternalUsersUtil.findUserCached(l_contactList.getOwnerID());
											l_outStream.write(getStartTag("owner", 4).getBytes(Parameters.getDefaultCharset()));
											l_outStream.write(getUserElement(l_groupOwner, 5).getBytes(
													Parameters.getDefaultCharset()));
											l_outStream.write(getEndTag("owner", 4).getBytes(Parameters.getDefaultCharset()));
											l_outStream.write(getEndTag("contactlist", 3).getBytes(Parameters.getDefaultCharset()));
										} else
										{
											l_outStream.write(getPrincipalElement(l_principal, 3).getBytes(
													Parameters.getDefaultCharset()));
										}
									}

							l_outStream.write(getStartTag("permissions", 4).getBytes(Parameters.getDefaultCharset()));
							l_outStream.write(getElement("read", String.valueOf(l_ace.isReadable()), 5).getBytes(
									Parameters.getDefaultCharset()));
							l_outStream.write(getElement("write", String.valueOf(l_ace.isWriteable()), 5).getBytes(
									Parameters.getDefaultCharset()));
							l_outStream.write(getElement("delete", String.valueOf(l_ace.isDeleteable()), 5).getBytes(
									Parameters.getDefaultCharset()));
							l_outStream.write(getElement("administer", String.valueOf(l_ace.isPermissionable()), 5).getBytes(
									Parameters.getDefaultCharset()));
							l_outStream.write(getEndTag("permissions", 4).getBytes(Parameters.getDefaultCharset()));
							l_outStream.write(getEndTag("ace", 4).getBytes(Parameters.getDefaultCharset()));
						}
						l_outStream.write(getEndTag("acl", 2).getBytes(Parameters.getDefaultCharset()));
					}
				}

				if (m_options.getExportEntryLoggingFlag())
				{
					// Unlike directories, files write their logging and versioning state as
					// booleans from isLogging and isRevisionable, whether or not a property is
					// stored.
					l_outStream.write(getElementAttributeCompleteTag("logging", "value",
							String.valueOf(l_file.isLogging()), 2).getBytes(Parameters.getDefaultCharset()));
				}

				if (m_options.getExportEntryVersioningFlag())
				{
					l_outStream.write(getElementAttributeCompleteTag("versioning", "value",
							String.valueOf(l_file.isRevisionable()), 2).getBytes(Parameters.getDefaultCharset()));

				}

				if (m_options.getExportEntryCommentsFlag())
				{
					Comment[] l_comments = l_file.getComments();
					// The comments element is written only when the file has at least one comment;
					// each comment records its author, creation date and text.
					if (l_comments.length != 0)
					{
						l_outStream.write(getStartTag("comments", 2).getBytes(Parameters.getDefaultCharset()));

						for (int j = 0; j < l_comments.length; j++)
						{
							l_outStream.write(getStartTag("comment", 3).getBytes(Parameters.getDefaultCharset()));
							l_outStream.write(getStartTag("author", 4).getBytes(Parameters.getDefaultCharset()));
							UserBase l_authorUser = InternalUsersUtil.findUserCached(l_comments[j].getAuthorPrincipalID());
							l_outStream.write(getUserElement(l_authorUser, 5).getBytes(Parameters.getDefaultCharset()));
							l_outStream.write(getEndTag("author", 4).getBytes(Parameters.getDefaultCharset()));
							l_outStream.write(getCDATAElement("date", l_comments[j].getCreationDate().toString(), 4).getBytes(
									Parameters.getDefaultCharset()));
							l_outStream.write(getCDATAElement("text", l_comments[j].getCommentText(), 4).getBytes(
									Parameters.getDefaultCharset()));

							l_outStream.write(getEndTag("comment", 3).getBytes(Parameters.getDefaultCharset()));
						}

						l_outStream.write(getEndTag("comments", 2).getBytes(Parameters.getDefaultCharset()));
					}
				}
				l_outStream.write(getEndTag("file", 1).getBytes(Parameters.getDefaultCharset()));
				// The content is copied only after the file's XML block is complete; with
				// exitOnError off, an error here ends this section at this file.
				createCopyOfFile(l_file, exportToLocation, l_exportFileName, toVServer);

			}

		} catch (IOException l_ioe)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_FILE", l_ioe);
			XSSLog.logException(0, "DocumentRepositoryExporter:824", l_ioe);
			if (getExitOnError())
			{
				throw l_ioe;
			}
		} catch (BridelinException l_xe)
		{
			// As in the directory section, a wrapped TransactionLimitExceededException always ends
			// the export, while other errors follow the exitOnError policy.
			if (l_xe.isWrappedInstanceOf(TransactionLimitExceededException.class))
			{
				throw l_xe;
			}
			m_logger.writeLogError("LOG_ERROR_EXPORT_FILE", l_xe);
			XSSLog.logException(0, "DocumentRepositoryExporter:830", l_xe);
			if (getExitOnError())
			{
				throw l_xe;
			}

		} catch (Exception l_e)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_DISP_SCHEDULES", l_objName, l_e);
			XSSLog.logException(0, "DocumentRepositoryExporter:1222", l_e);
			if (getExitOnError())
			{
				throw new StorageServerException("DocumentRepositorExporter:1224", l_e, m_context);
			}
		}
	}

	// helper method which creates an xml block with logging info
	private void addStreamTocreateActionLog(FileOutputStream p_strOutput)
		throws BridelinException
	{
		try
		{
			// Delegates to LogArchiveExporter, which writes the archive directly into the same
			// output stream between the other sections.
			LogArchiveExporter.exportArchive(m_virtualServer, null, 1, p_strOutput,
					m_context, false);
		} catch (BridelinException l_xe)
		{
			m_logger.writeLogError("LOG_ERROR_EXPORT_LOG", l_xe);
			XSSLog.logException(0, "DocumentRepositoryExporter:848", l_xe);
			if (getExitOnError())
			{
				throw l_xe;
			}
		}
	}

	// ------------------------------------------------------Private
	// helper methods---------------------------------------------
	private String getStartTag(String tag, int tabLevel)
	{
		// Every tag helper indents with one tab per level and ends its output with a newline; for
		// example level 2 yields two tabs before the tag.
		StringBuffer l_fileBuffer = new StringBuffer();
		l_fileBuffer.append(getTabLevel(tabLevel));
		l_fileBuffer.append("<" + tag + ">\n");
		return l_fileBuffer.toString();
	}

	private String getEndTag(String tag, int tabLevel)
	{
		StringBuffer l_fileBuffer = new StringBuffer();
		l_fileBuffer.append(getTabLevel(tabLevel));
		l_fileBuffer.append("</" + tag + ">\n");
		return l_fileBuffer.toString();
	}

	private String getCompleteTag(String tag, int tabLevel)
	{
		StringBuffer l_fileBuffer = new StringBuffer();
		l_fileBuffer.append(getTabLevel(tabLevel));
		l_fileBuffer.append("<" + tag + "/>\n");
		return l_fileBuffer.toString();
	}

	private String getElement(String tag, String value, int tabLevel)
	{
		StringBuffer l_fileBuffer = new StringBuffer();
		l_fileBuffer.append(getTabLevel(tabLevel));
		l_fileBuffer.append("<" + tag + ">");
		// Values of plain elements go through ServletUtil.makeHtmlSafe; elements that hold free
		// text use getCDATAElement instead.
		l_fileBuffer.append(ServletUtil.makeHtmlSafe(value));
		l_fileBuffer.append("</" + tag + ">\n");
		return l_fileBuffer.toString();
	}

	private String getCDATAElement(String tag, String value, int tabLevel)
	{
		StringBuffer l_fileBuffer = new StringBuffer();
		l_fileBuffer.append(getTabLevel(tabLevel));
		l_fileBuffer.append("<" + tag + ">");
		l_fileBuffer.append("<![CDATA[");

		// The value is passed through MigrationUtil.escapeCDATA before being wrapped in a CDATA
		// section.
		l_fileBuffer.append(MigrationUtil.escapeCDATA(value));

		l_fileBuffer.append("]]>");
		l_fileBuffer.append("</" + tag + ">\n");
		return l_fileBuffer.toString();
	}

	/**
	 * Opening tag with two attributes, each value passed through makeHtmlSafe; the caller must
	 * write the matching end tag.
	 */
	private String getElementAttribute(String tag, String firstLabel, String firstValue, String secondLabel,
			String secondValue, int tabLevel)
		throws BridelinException
	{
		StringBuffer l_fileBuffer = new StringBuffer();
		l_fileBuffer.append(getTabLevel(tabLevel));
		l_fileBuffer.append("<" + tag + " " + firstLabel + "=\"");
		l_fileBuffer.append(ServletUtil.makeHtmlSafe(firstValue));
		l_fileBuffer.append("\" " + secondLabel + "=\"");
		l_fileBuffer.append(ServletUtil.makeHtmlSafe(secondValue));
		l_fileBuffer.append("\">\n");
		return l_fileBuffer.toString();
	}

	/**
	 * Complete one-line element with two attributes and a CDATA body; used for single-valued
	 * properties that carry a namespace attribute.
	 */
	private String getElementAttributeAndCDATAValue(String tag, String firstLabel, String firstValue, String secondLabel,
			String secondValue, String value, int tabLevel)
		throws BridelinException
	{
		StringBuffer l_fileBuffer = new StringBuffer();
		l_fileBuffer.append(getTabLevel(tabLevel));
		l_fileBuffer.append("<" + tag + " " + firstLabel + "=\"");
		l_fileBuffer.append(ServletUtil.makeHtmlSafe(firstValue));
		l_fileBuffer.append("\" " + secondLabel + "=\"");
		l_fileBuffer.append(ServletUtil.makeHtmlSafe(secondValue));
		l_fileBuffer.append("\">");
		l_fileBuffer.append("<![CDATA[");

		l_fileBuffer.append(MigrationUtil.escapeCDATA(value));

		l_fileBuffer.append("]]>");
		l_fileBuffer.append("</" + tag + ">\n");
		return l_fileBuffer.toString();
	}

	/**
	 * Complete one-line element with one attribute and a CDATA body; used for single-valued
	 * properties written without a namespace.
	 */
	private String getElementAttributeAndCDATAValue(String tag, String firstLabel, String firstValue, String value,
			int tabLevel)
		throws BridelinException
	{
		StringBuffer l_fileBuffer = new StringBuffer();
		l_fileBuffer.append(getTabLevel(tabLevel));
		l_fileBuffer.append("<" + tag + " " + firstLabel + "=\"");
		l_fileBuffer.append(ServletUtil.makeHtmlSafe(firstValue));
		l_fileBuffer.append("\">");
		l_fileBuffer.append("<![CDATA[");
		l_fileBuffer.append(MigrationUtil.escapeCDATA(value));
		l_fileBuffer.append("]]>");
		l_fileBuffer.append("</" + tag + ">\n");
		return l_fileBuffer.toString();
	}

	/**
	 * Self-closing element with a single attribute, for values that need no body, such as the
	 * logging and versioning flags.
	 */
	private String getElementAttributeCompleteTag(String tag, String firstLabel, String firstValue, int tabLevel)
		throws BridelinException
	{
		StringBuffer l_fileBuffer = new StringBuffer();
		l_fileBuffer.append(getTabLevel(tabLevel));
		l_fileBuffer.append("<" + tag + " " + firstLabel + "=\"");
		l_fileBuffer.append(ServletUtil.makeHtmlSafe(firstValue));
		l_fileBuffer.append("\"/>\n");
		return l_fileBuffer.toString();

	}

	/**
	 * Opening tag with a single attribute; unlike getElementAttributeCompleteTag the element stays
	 * open until the caller writes getEndTag.
	 */
	private String getElementAttribute(String tag, String firstLabel, String firstValue, int tabLevel)
		throws BridelinException
	{
		StringBuffer l_fileBuffer = new StringBuffer();
		l_fileBuffer.append(getTabLevel(tabLevel));
		l_fileBuffer.append("<" + tag + " " + firstLabel + "=\"");
		l_fileBuffer.append(ServletUtil.makeHtmlSafe(firstValue));
		l_fileBuffer.append("\">\n");
		return l_fileBuffer.toString();

	}

	/**
	 * Maps numeric property datatype codes to the names used in the XML; a code not listed returns
	 * an empty string, so the datatype element is still written but empty.
	 */
	private String convertValueDataType(int value)
	{
		if (value == 7)
		{
			return "boolean";
		} else if (value == 8)
		{
			return "boolean-array";
		} else if (value == 3)
		{
			return "long";
		} else if (value == 4)
		{
			return "long-array";
		} else if (value == 11)
		{
			return "big-decimal";
		} else if (value == 12)
		{
			return "big-decimal-array";
		} else if (value == 9)
		{
			return "short-string";
		} else if (value == 10)
		{
			return "short-string-array";
		} else if (value == 1)
		{
			return "string";
		} else if (value == 2)
		{
			return "string-array";
		} else if (value == 5)
		{
			return "timestamp";
		} else if (value == 6)
		{
			return "timestamp-array";
		} else
		{
			return "";
		}
	}

	/**
	 * Returns a boolean property's value as a string: the value stored on the directory, or the
	 * PropertyInfos default when none is set.
	 */
	private String getPropertyValue(FileSystemDirectory entry, BooleanPropertyInfo property)
		throws BridelinException
	{
		try
		{
			PropertyDefinition propDef = PropertyDefinitionManager.findPropertyDefinition(property
					.getPropertyNamespaceName(), property.getPropertyName(), m_context);
			Property l_propDefined = entry.getProperty(propDef, false, m_context);
			if (l_propDefined == null)
			{
				return property.getDefaultValue();
			} else
			{
				return l_propDefined.getValue();
			}
		} catch (BridelinException l_xe)
		{
			// InvalidImportXMLException and StorageServerException pass through unchanged; other
			// base-type exceptions are wrapped with the property name in the message.
			if (l_xe instanceof InvalidImportXMLException)
			{
				throw (InvalidImportXMLException) l_xe;
			} else if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException) l_xe;
			}
			throw new StorageServerException("DocumentRepositoryImporter:254"
					+ "Error setting Property on Directory, " + property.getPropertyName(), l_xe, m_context);
		}
	}

	/**
	 * Builds the XML for one property of an entry; namespace selects whether a namespace attribute
	 * is added, and the caller must have checked that the property is set on the entry.
	 */
	private String getPropertyTag(PropertyDefinition propertyDefinition, FileSystemEntry entry, boolean namespace)
		throws BridelinException
	{
		StringBuffer l_fileBuffer = new StringBuffer();
		try
		{

			Property l_property = entry.getProperty(propertyDefinition, false, m_context);
			String l_namespaceStr = propertyDefinition.getPropertyNamespaceName();
			// Branches on the datatype code and casts the property to the matching class;
			// single-valued types yield one property element with a CDATA value, array types an
			// open element with one value child per item.
			if (propertyDefinition.getDatatype() == 7)
			{
				if (namespace == false)
				{
					l_fileBuffer.append(getElementAttributeAndCDATAValue("property", "name",
							propertyDefinition.getPropertyName(), ((BooleanProperty) l_property).getBooleanValue()
									.toString(), 3));
				} else
				{
					l_fileBuffer.append(getElementAttributeAndCDATAValue("property", "name",
							propertyDefinition.getPropertyName(), "namespace", l_namespaceStr, ((BooleanProperty) l_property).getBooleanValue().toString(), 3));
				}

			} else if (propertyDefinition.getDatatype() == 8)
			{
				if (namespace == false)
				{
					l_fileBuffer.append(getElementAttribute("property", "name", propertyDefinition.getPropertyName(), 3));
				} else
				{
					l_fileBuffer.append(getElementAttribute("property", "name", propertyDefinition.getPropertyName(),"namespace", l_namespaceStr, 3));
				}
				// Array values are converted with String.valueOf, so a null element is written as
				// the text "null".
				Boolean[] l_values = ((BooleanArrayProperty) l_property).getBooleanValues();
				for (int i = 0; i < l_values.length; i++)
				{
					l_fileBuffer.append(getCDATAElement("value", String.valueOf(l_values[i]), 4));
				}
				l_fileBuffer.append(getEndTag("property", 3));

			} else if (propertyDefinition.getDatatype() == 3)
			{

				if (namespace == false)
				{

					l_fileBuffer.append(getElementAttributeAndCDATAValue("property", "name",
							propertyDefinition.getPropertyName(), ((LongProperty) l_property).getLongValue().toString(),
							3));
				} else
				{
					l_fileBuffer.append(getElementAttributeAndCDATAValue("property", "name",
							propertyDefinition.getPropertyName(), "namespace", l_namespaceStr,((LongProperty) l_property).getLongValue().toString(), 3));

				}
			} else if (propertyDefinition.getDatatype() == 4)
			{
				if (namespace == false)
				{

					l_fileBuffer.append(getElementAttribute("property", "name", propertyDefinition.getPropertyName(), 3));
				} else
				{

					l_fileBuffer.append(getElementAttribute("property", "name", propertyDefinition.getPropertyName(),"namespace", l_namespaceStr, 3));
				}
				Long[] l_values = ((LongArrayProperty) l_property).getLongValues();
				for (int i = 0; i < l_values.length; i++)
				{
					l_fileBuffer.append(getCDATAElement("value", String.valueOf(l_values[i]), 4));
				}
				l_fileBuffer.append(getEndTag("property", 3));

			} else if (propertyDefinition.getDatatype() == 11)
			{
				if (namespace == false)
				{

					l_fileBuffer.append(getElementAttributeAndCDATAValue("property", "name",
							propertyDefinition.getPropertyName(), ((BigDecimalProperty) l_property).getBigDecimalValue()
									.toString(), 3));
				} else
				{
					l_fileBuffer.append(getElementAttributeAndCDATAValue("property", "name",
							propertyDefinition.getPropertyName(), "namespace", l_namespaceStr,((BigDecimalProperty) l_property).getBigDecimalValue().toString(), 3));
				}
			} else if (propertyDefinition.getDatatype() == 12)
			{
				if (namespace == false)
				{
					l_fileBuffer.append(getElementAttribute("property", "name", propertyDefinition.getPropertyName(), 3));
				} else
				{
					l_fileBuffer.append(getElementAttribute("property", "name", propertyDefinition.getPropertyName(),"namespace", l_namespaceStr, 3));
				}
				BigDecimal[] l_values = ((BigDecimalArrayProperty) l_property).getBigDecimalValues();
				for (int i = 0; i < l_values.length; i++)
				{
					l_fileBuffer.append(getCDATAElement("value", String.valueOf(l_values[i]), 4));
				}
				l_fileBuffer.append(getEndTag("property", 3));

			} else if (propertyDefinition.getDatatype() == 9)
			{
				if (namespace == false)
				{
					l_fileBuffer.append(getElementAttributeAndCDATAValue("property", "name", propertyDefinition
							.getPropertyName(), ((ShortStringProperty) l_property).getValue(), 3));
				} else
				{
					l_fileBuffer.append(getElementAttributeAndCDATAValue("property", "name", propertyDefinition
							.getPropertyName(), "namespace", l_namespaceStr,((ShortStringProperty) l_property).getValue(), 3));
				}

			} else if (propertyDefinition.getDatatype() == 10)
			{
				if (namespace == false)
				{
					l_fileBuffer.append(getElementAttribute("property", "name", propertyDefinition.getPropertyName(), 3));
				} else
				{
					l_fileBuffer.append(getElementAttribute("property", "name", propertyDefinition.getPropertyName(), "namespace", l_namespaceStr,3));
				}
				String[] l_values = ((ShortStringArrayProperty) l_property).getStringValues();
				for (int i = 0; i < l_values.length; i++)
				{
					l_fileBuffer.append(getCDATAElement("value", String.valueOf(l_values[i]), 4));
				}
				l_fileBuffer.append(getEndTag("property", 3));

			} else if (propertyDefinition.getDatatype() == 1)
			{
				if (namespace == false)
				{
					l_fileBuffer.append(getElementAttributeAndCDATAValue("property", "name", propertyDefinition
							.getPropertyName(), ((StringProperty) l_property).getValue(), 3));
				} else
				{

					l_fileBuffer.append(getElementAttributeAndCDATAValue("property", "name", propertyDefinition
							.getPropertyName(), "namespace", l_namespaceStr,((StringProperty) l_property).getValue(), 3));
				}
			} else if (propertyDefinition.getDatatype() == 2)
			{
				if (namespace == false)
				{
					l_fileBuffer.append(getElementAttribute("property", "name", propertyDefinition.getPropertyName(), 3));
				} else
				{
					l_fileBuffer.append(getElementAttribute("property", "name", propertyDefinition.getPropertyName(), "namespace", l_namespaceStr,3));
				}
				String[] l_values = ((StringArrayProperty) l_property).getStringValues();
				for (int i = 0; i < l_values.length; i++)
				{
					l_fileBuffer.append(getCDATAElement("value", String.valueOf(l_values[i]), 4));
				}
				l_fileBuffer.append(getEndTag("property", 3));

			} else if (propertyDefinition.getDatatype() == 5)
			{
				if (namespace == false)
				{
					l_fileBuffer.append(getElementAttributeAndCDATAValue("property", "name", propertyDefinition
							.getPropertyName(), ((TimestampProperty) l_property).getTimestampValue().toString(), 3));
				} else
				{
					l_fileBuffer.append(getElementAttributeAndCDATAValue("property", "name", propertyDefinition
							.getPropertyName(), "namespace", l_namespaceStr,((TimestampProperty) l_property).getTimestampValue().toString(), 3));
				}

			} else if (propertyDefinition.getDatatype() == 6)
			{
				if (namespace == false)
				{

					l_fileBuffer.append(getElementAttribute("property", "name", propertyDefinition.getPropertyName(), 3));
				} else
				{

					l_fileBuffer.append(getElementAttribute("property", "name", propertyDefinition.getPropertyName(), "namespace", l_namespaceStr, 3));
				}
				Timestamp[] l_values = ((TimestampArrayProperty) l_property).getTimestampValues();
				for (int i = 0; i < l_values.length; i++)
				{
					l_fileBuffer.append(getCDATAElement("value", String.valueOf(l_values[i]), 4));
				}
				// A datatype code not handled above leaves the buffer empty, so nothing is written
				// for that property.
				l_fileBuffer.append(getEndTag("property", 3));
			}

		} catch (BridelinException l_xe)
		{
			// Base-type exceptions from reading the property are wrapped with the property name so
			// the log identifies the failing property.
			throw new StorageServerException("DocumentRepositoryExporter:1012" + "Error creating Property,"
					+ propertyDefinition.getPropertyName() + "for export. ", l_xe, m_context);
		}
		return l_fileBuffer.toString();

	}

	/**
	 * Returns false for the six definitions written elsewhere or left out (access logging, its
	 * writeable flag, versioning, its writeable flag, title and title rename) and true for all
	 * others; four definitions are looked up for each property checked.
	 */
	private boolean checkNotVersioningOrLoggingOrTitle(Property property, Context context)
		throws BridelinException
	{
		if ((property.getPropertyDefinition().equals(
				(PropertyDefinitionManager.findPropertyDefinition(PropertyInfos.DEFAULT_ACCESS_LOGGING
						.getPropertyNamespaceName(), PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName(), context))))
				|| (property.getPropertyDefinition().equals((PropertyDefinitionManager.findPropertyDefinition(
						PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName(),
						PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName(), context))))
				|| (property.getPropertyDefinition().equals((PropertyDefinitionManager.findPropertyDefinition(
						PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName(), PropertyInfos.DEFAULT_VERSIONING
								.getPropertyName(), context))))
				|| (property.getPropertyDefinition().equals((PropertyDefinitionManager.findPropertyDefinition(
						PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(),
						PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName(), context))))
				|| property.getPropertyDefinition().equals(RecordsManagementUtil.getTitlePropDef(context))
				|| property.getPropertyDefinition().equals(RecordsManagementUtil.getTitleRenamePropDef(context)))
		{
			return false;
		}
		return true;
	}

	/**
	 * Writes a principal element with the ID and either a location or a currentvserverlocation
	 * marker; a null principal gives a nouserprincipal marker, so unresolved IDs still produce a
	 * well-formed element.
	 */
	private String getPrincipalElement(Principal p_principal, int p_tabLevel)
		throws BridelinException
	{

		StringBuffer l_xml = new StringBuffer();

		l_xml.append(getStartTag("principal", p_tabLevel));
		if (p_principal != null)
		{
			// Create name element
			String l_id = p_principal.getID();
			l_xml.append(getCDATAElement("name", l_id, p_tabLevel + 1));

			// Create location element
			// we try to mimic <currentvserverlocation /> if the principal is
			// located in the current vserver getLocation() returns null or the
			// current
			// vserver location, in all other cases we'll go with the
			// <location> CData tag and the location of the principal
			String l_location = getLocation(p_principal);
			// getLocation returns null or an empty string for principals in the current virtual
			// server; both cases yield the marker instead of a location element.
			if ((l_location != null) && (!"".equals(l_location)))
			{
				l_xml.append(getCDATAElement("location", l_location, p_tabLevel + 1));
			} else
			{
				l_xml.append(getCompleteTag("currentvserverlocation", p_tabLevel + 1));
			}
		} else
		{
			l_xml.append(getCompleteTag("nouserprincipal", p_tabLevel + 1));
		}

		l_xml.append(getEndTag("principal", p_tabLevel));

		return l_xml.toString();
	}

	/**
	 * Same structure as getPrincipalElement but wrapped in a user tag, used wherever the
	 * referenced principal is expected to be a user.
	 */
	private String getUserElement(UserBase p_user, int p_tabLevel)
		throws BridelinException
	{

		StringBuffer l_xml = new StringBuffer();

		l_xml.append(getStartTag("user", p_tabLevel));
		if (p_user != null)
		{
			// Create name element
			String l_id = p_user.getID();
			l_xml.append(getCDATAElement("name", l_id, p_tabLevel + 1));

			// Create location element
			// we try to mimic <currentvserverlocation /> if the principal is
			// located in the current vserver getLocation() returns null or the
			// current
			// vserver location, in all other cases we'll go with the
			// <location> CData tag and the location of the principal
			String l_location = getLocation(p_user);
			if ((l_location != null) && (!"".equals(l_location)))
			{
				l_xml.append(getCDATAElement("location", l_location, p_tabLevel + 1));
			} else
			{
				l_xml.append(getCompleteTag("currentvserverlocation", p_tabLevel + 1));
			}
		} else
		{
			l_xml.append(getCompleteTag("nouserprincipal", p_tabLevel + 1));
		}

		l_xml.append(getEndTag("user", p_tabLevel));

		return l_xml.toString();
	}

	/**
	 * Returns tabLevel tab characters; zero or a negative level yields an empty buffer.
	 */
	private StringBuffer getTabLevel(int tabLevel)
	{
		StringBuffer l_fileBuffer = new StringBuffer();
		for (int l_count = 0; l_count < tabLevel; l_count++)
		{
			l_fileBuffer.append("\t");
		}
		return l_fileBuffer;
	}

	// builds a DASL search for all directories or all files below the export location
	private String createXMLSearchStatement(int actOn)
		throws BridelinException
	{
		String l_localPath = "";
		// A single-file export searches under the file's own name, a directory export under the
		// directory's name; the path is made HTTP-safe before insertion into the request.
		if (m_sourceFile == null)
		{
			l_localPath = ServletUtil.string2HttpSafe(m_directory.getName());
		} else
		{
			l_localPath = ServletUtil.string2HttpSafe(m_sourceFile.getName());
		}

		StringBuffer l_return = new StringBuffer();

		l_return.append(XML_HEADER);

		l_return.append("<D:searchrequest xmlns:D=\"DAV:\" ");
		l_return.append("xmlns:F=\"http://www.bridelin.com/namespaces/StorageServer\">\n");

		l_return.append(" <D:basicsearch>\n");

		l_return.append("  <D:select>\n");
		// Only getcontentlength is selected; the query is used for its result entries, which the
		// section methods read through getCurrentEntry.
		l_return.append("    <D:prop><D:getcontentlength/></D:prop>\n");
		l_return.append("  </D:select>\n");

		l_return.append("  <D:from>\n");
		l_return.append("    <D:scope>\n");
		l_return.append("      <D:href>");
		// The href is left empty and the scope comes from the vserver and localpath elements added
		// after basicsearch.
		l_return.append("");
		l_return.append("</D:href>\n");
		l_return.append("      <D:depth>infinity</D:depth>\n");
		l_return.append("    </D:scope>\n");
		l_return.append("  </D:from>\n");

		l_return.append("  <D:where>\n");
		// ACTS_ON_DIR restricts the search to collections; any other value selects everything that
		// is not a collection, that is, files.
		if (actOn == ACTS_ON_DIR)
		{
			l_return.append("    <D:is-collection/>\n");
		} else
		{
			l_return.append("    <D:not><D:is-collection/></D:not>\n");
		}
		l_return.append("  </D:where>\n");

		l_return.append("</D:basicsearch>\n");

		l_return.append("<F:vserver>");
		l_return.append(ServletUtil.makeHtmlSafe(m_virtualServer.getName()));
		l_return.append("</F:vserver>\n");
		l_return.append("<F:localpath>");
		l_return.append(l_localPath);
		l_return.append("</F:localpath>\n");

		l_return.append("</D:searchrequest>\n");

		return l_return.toString();
	}

	private void exportToFile(File inputFile, int exportToLocation, VirtualServer toVServer)
		throws IOException, BridelinException
	{

		FileSystemSecurityManager6 l_securityManager = null;
		FileOutputStream l_outStream = null;
		try
		{

			// If the user holds the export-all ability and the context is not already using the
			// admin security manager, the current security manager is saved and replaced by one
			// that allows reading everything during the export.
			if (ignorePermissions() && !m_context.isAdminSecurityManager())
			{
				l_securityManager = m_context.getContextFileSystemSecurityManager6();
				m_context.setFileSystemSecurityManager6(FileSystemReadAllSecurityManager.getInstance());
			}

			// Opens in append mode; both entry points hand over an empty file, so the XML starts
			// at the beginning.
			l_outStream = new FileOutputStream(inputFile, true);

			l_outStream.write(("<?xml version=\"1.0\"?>").getBytes(Parameters.getDefaultCharset()));
			l_outStream.write(getElementAttribute("documentrepository", "version", HotfixVersion.getReleaseVersion(), 0)
					.getBytes(Parameters.getDefaultCharset()));

			// The sections are written in a fixed order inside the documentrepository root
			// element, each only when its option is set.
			if (m_options.getExportAbilitiesFlag())
			{
				addStreamTocreateAbilities(l_outStream);
			}
			if (m_options.getExportRolesFlag())
			{
				addStreamTocreateRoles(l_outStream);
			}
			if (m_options.getExportPropertiesFlag())
			{
				addStreamTocreateProperties(l_outStream);
			}
			// Document classes are exported only when classification is enabled for this virtual
			// server, and disposition schedules only when records management is enabled.
			if (m_options.getExportDocumentClassesFlag()
					&& ClassificationManager.isClassificationEnabled(m_virtualServer))
			{
				addStreamTocreateDocumentClasses(l_outStream);
			}
			if (m_options.getExportPrincipalsFlag())
			{
				addStreamTocreatePrincipals(l_outStream);
			}
			if (m_options.getExportDirectoriesFlag())
			{
				addStreamTocreateDirectories(l_outStream);
			}
			if (m_options.getExportFilesFlag())
			{
				addStreamTocreateFiles(l_outStream, exportToLocation, toVServer);
			}
			if (m_options.getExportActionLogFlag())
			{
				addStreamTocreateActionLog(l_outStream);
			}
			if (m_options.getExportDispositionSchedulesFlag()
					&& RecordsManager5015.isRecordsManagementEnabled(m_virtualServer))
			{
				addStreamTocreateDispositionSchedules(l_outStream);
			}
			l_outStream.write(getEndTag("documentrepository", 0).getBytes(Parameters.getDefaultCharset()));

		} finally
		{
			try
			{

				// The saved security manager is restored before anything else in the cleanup, so
				// the context never keeps the read-all manager after the export.
				if (l_securityManager != null)
				{
					m_context.setFileSystemSecurityManager6(l_securityManager);
				}

				// With exitOnError off, section errors were only logged; if the context's
				// transaction is aborted afterwards, one exception reports that errors occurred.
				if (getExitOnError() == false)
				{
					if (((ContextImpl) m_context).isTransactionAborted())
					{
						throw new StorageServerException("Errors occurred during export. These errors were already logged.", m_context);
					}
				}
			} finally
			{
				// The stream is closed in an inner finally, so it is closed even when the
				// aborted-transaction check throws.
				if (l_outStream != null)
				{
					l_outStream.close();
				}
			}
		}
	}

	/**
	 * Returns true only when the XY_ABILITY_TO_EXPORT_ALL ability exists on this virtual server
	 * and the context holds it; a missing ability means false.
	 */
	private boolean ignorePermissions()
		throws BridelinException
	{
		// if user have all the abilities to ignore permissions return true
		// else return false
		Ability l_ability = RolesManager.findAbility(XY_ABILITY_TO_EXPORT_ALL, m_virtualServer, m_context);
		boolean l_hasAbility = false;
		if (l_ability != null)
		{ // the ability may not be found
			l_hasAbility = m_context.hasAbility(l_ability, m_context);
		}
		return l_hasAbility;
	}

	private String getLocation(Principal p_principal)
		throws BridelinException
	{

		// Returns null for a null principal, an empty string for a user or global group in this
		// virtual server, the stored location for one elsewhere, and the domain name for a
		// directory service group; for example a user located in the current server's name returns
		// "", which the callers turn into currentvserverlocation.
		if (p_principal == null)
		{
			return null;
		} else if (p_principal instanceof UserBase)
		{
			UserBase l_user = (UserBase) p_principal;

			if (l_user.getLocation() == null)
			{
				return null;
			} else
			{
				return (l_user.getLocation().equals(m_virtualServer.getName())) ? "" : l_user.getLocation();
			}
		} else if (p_principal instanceof GlobalGroup)
		{
			GlobalGroup l_group = (GlobalGroup) p_principal;

			if (l_group.getLocation() == null)
			{
				return null;
			} else
			{
				return (l_group.getLocation().equals(m_virtualServer.getName())) ? "" : l_group.getLocation();
			}
		} else if (p_principal instanceof DirectoryServiceGroup)
		{
			return ((DirectoryServiceGroup) p_principal).getDomain().getName();
		} else
		{
			// Principals of other types, such as tickets and contact lists, return null and are
			// written with the currentvserverlocation marker.
			return null;
		}
	}

	private VirtualServer m_virtualServer;
	/**
	 * Set by both constructors; relative paths in the XML are computed by cutting this directory's
	 * full name off each entry's name.
	 */
	private FileSystemDirectory m_directory; // the directory the export starts from
	/**
	 * Non-null only after the single-file constructor; createXMLSearchStatement then searches
	 * under this file's name instead of the directory's.
	 */
	private FileSystemFile m_sourceFile = null;

	private Context m_context;
	/**
	 * Target directory for copied file contents, set by exportToWFS or exportToFileSystem before
	 * any content is copied.
	 */
	private String m_locationOfExportFiles;
	private ExportOptions m_options;
	private Logger m_logger = null;
	private boolean m_exitOnError = false;
	/**
	 * Selects in createCopyOfFile whether contents go to the local disk or through a server-side
	 * copy.
	 */
	private static final int EXPORT_TO_FILESYSTEM = 0;
	private static final int EXPORT_TO_WFS = 1;
	/**
	 * Selects in createXMLSearchStatement whether the search matches files or collections.
	 */
	private static final int ACTS_ON_FILE = 0;
	private static final int ACTS_ON_DIR = 1;
	/**
	 * Written in place of real user and ticket passwords when the export-passwords option is off.
	 */
	private static final String CHANGE_PASSWORD = "changeme";
	/**
	 * Prefixes the DASL search request; the export XML writes its own declaration without a
	 * trailing newline.
	 */
	private static final String XML_HEADER = "<?xml version=\"1.0\"?>\n";
	public static final String XY_ABILITY_TO_EXPORT = "XY_ABILITY_TO_EXPORT";
	/**
	 * Name of the ability that lets ignorePermissions switch the context to reading all entries
	 * during the export.
	 */
	public static final String XY_ABILITY_TO_EXPORT_ALL = "XY_ABILITY_TO_EXPORT_ALL";

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/migration/DocumentRepositoryExporter.java#77 $");
	}

}
