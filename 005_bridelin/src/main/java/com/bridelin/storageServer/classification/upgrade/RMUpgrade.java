/*
 * Command-line upgrade that rewrites classification data on one or all virtual servers and logs
 * its work through RMUpgradeLog. For each server, XMLConfigTranslator runs and is committed first.
 * ClassificationPropertyMasseuse then repeatedly queries classified files from the root and
 * updates each one, committing after every query pass, and finally the translator's fixNames step
 * is committed. While files are updated, setParentClass collects the document class IDs of the
 * files in each parent directory, and logParentClasses writes that collection to the log. One
 * admin Context is shared by every server and every step.
 */
package com.bridelin.storageServer.classification.upgrade;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.classification.DocumentClassImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.dasl.api.DaslResultSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Upgrades existing classification properties to the new RecordManagement
 *   versions of classes and properties.
 *   
 */
public class RMUpgrade
{

    /**
     * Accepts no arguments, or one or two option pairs among -f and -v in either order; no
     * arguments means every virtual server with logging to stdout. Any exception ends the run
     * after rolling back the context, and servers not yet reached are skipped.
     */
    public static void main(String[] p_args)
    {

        Properties l_props = System.getProperties();
        l_props.put("Bridelin.RunMode", "application");

        String l_logFile = null;
        String l_virtualServer = null;

        if (p_args.length > 0)
        {
            // Only 2 or 4 arguments can form whole option/value pairs; 1 or 3 would leave an
            // option without its value.
            if (p_args.length != 2 && p_args.length != 4)
            {
                printUsage();
                System.exit(1);
            }

            l_logFile = getArgFromOption("-f", p_args);
            l_virtualServer = getArgFromOption("-v", p_args);

            if (p_args.length == 2)
            {
                // With 2 arguments the single pair must be -f or -v; for example '-x foo' yields
                // null for both and ends with the usage text.
                if (l_logFile == null && l_virtualServer == null)
                {
                    printUsage();
                    System.exit(1);
                }
            }
            else //length == 4
            {
                // With 4 arguments both options must be present; '-f a -f b' gives a log file of
                // 'a' but no server, so usage is printed.
                if (l_logFile == null || l_virtualServer == null)
                {
                    printUsage();
                    System.exit(1);
                }
            }

        }

        // A null path makes the log write to stdout only.
        RMUpgradeLog l_log = new RMUpgradeLog(l_logFile);

        VirtualServer[] l_virtualServers = null;

        if (l_virtualServer == null)
        {
            // we want all of the vs's
            l_virtualServers = VirtualServer.findVirtualServers();
        }
        else
        {
            l_virtualServers = new VirtualServer[] { VirtualServer.find(l_virtualServer) };
            // A null from find is treated as an unknown name, and this is checked before any
            // context is opened.
            if (l_virtualServers[0] == null)
            {
                l_log.log("Error: The VirtualServer specified '" + l_virtualServer + "' could not be found in the system.", true);
                l_log.log("Exiting", true);
                System.exit(1);
            }
        }

        Context l_context = null;

        try
        {
            l_context = AdminUtil.getContextForAdmin("RMUpgrage");

            for (int i = 0; i < l_virtualServers.length; i++)
            {

                l_log.newline();
                l_log.log("Upgrading VirtualServer:" + l_virtualServers[i].getName(), true);

                // The XMLConfigTranslator runs before the ClassificationPropertyMasseuse.
                XMLConfigTranslator l_translator = new XMLConfigTranslator(l_virtualServers[i], l_context, l_log);
                l_translator.translate();
                // The translator's changes are committed on their own before any file is updated.
                l_context.commitContext();

                // worker object that upgrades the classified files
                ClassificationPropertyMasseuse l_masseuse = new ClassificationPropertyMasseuse(l_virtualServers[i], l_context, l_log);

                FileSystemEntry l_entry = null;
                FileSystemFile l_file = null;
                HashMap l_parentDirs = new HashMap();
                boolean l_foundEntries = true;

                l_log.newline();

                // The loop ends only after a pass whose query yields no entry, so each file
                // updated in a pass has to leave the query's results, or it comes back in the next
                // pass.
                while (l_foundEntries)
                {

                    // query is not guaranteed to get all results in one go, so we just loop
                    // until all the results are processed.  Each attempt will return at least
                    // 1 result if there are any left to evaluate.

                    DaslResultSet l_rset = l_masseuse.getClassifiedFiles("/");

                    l_foundEntries = false;
                    while (l_rset.nextEntry())
                    {

                        l_foundEntries = true;
                        l_entry = l_rset.getCurrentEntry();

                        if (l_entry instanceof FileSystemFile) // should always be true
                        {
                            l_file = (FileSystemFile)l_entry;

                            l_log.log("Upgrading file: " + l_file.getName(), false);

                            l_masseuse.updateFile(l_file, l_context);

                            // Called after updateFile, so it reads the file's document class as it
                            // stands after the update.
                            setParentClass(l_parentDirs, l_file);
                        }

                    }

                    // Committing after each pass keeps the work of earlier passes even if a later
                    // pass throws and the catch block rolls back.
                    l_context.commitContext();

                }

                // fixNames runs only once every classified file has been processed, and it is
                // committed separately.
                l_translator.fixNames();
                l_context.commitContext();

                logParentClasses(l_log, l_parentDirs, l_context);

                // The upgrade's changes are committed by this point; the rollback discards
                // whatever is still uncommitted on the shared context before the next server
                // reuses it.
                l_context.rollbackContext();

                l_log.newline();
                l_log.log("Completed Upgrading VirtualServer:" + l_virtualServers[i].getName(), true);

            }

        }
        catch (Exception l_e)
        {
            // The context is null only if getContextForAdmin itself threw, in which case there is
            // nothing to roll back.
            if (l_context != null)
            {
                try
                {
                    l_context.rollbackContext();
                }
                catch (BridelinException l_xe)
                {
                    XSSLog.logException(0, "somewhere", "Rollback failed", l_xe);
                }
            }
            l_log.log("Error: Exception occured. " + l_e.getMessage(), true);
            l_log.log("Exception StackTrace:", false);
            l_log.log(StringUtil.getExceptionStackTrace(l_e), false);
            return;
        }
        finally
        {
            l_log.close();
        }

    }

    /**
     * Writes one line per directory, then one line per class ID stored for it, resolving each ID
     * to its DocumentClass through the given context; HashMap gives no directory order. An ID
     * appears once per file that carried it, so two files of class 7 in /a log that class's name
     * twice.
     */
    private static void logParentClasses(final RMUpgradeLog p_log, final HashMap p_parentHash, final Context p_context) throws BridelinException
    {

        p_log.newline();
        p_log.log("Listing of DocumentClasses in Directories:", false);

        Iterator l_parents = p_parentHash.keySet().iterator();
        String l_parent = null;
        while (l_parents.hasNext())
        {
            l_parent = (String)l_parents.next();
            p_log.log("  " + l_parent + " : ", false);

            Vector l_parentClasses = (Vector)p_parentHash.get(l_parent);
            DocumentClass l_docClass = null;
            Integer l_id = null;
            Iterator l_classes = l_parentClasses.iterator();
            while (l_classes.hasNext())
            {
                l_id = (Integer)l_classes.next();
                l_docClass = DocumentClassImpl.find(l_id.intValue(), p_context);
                // Each log call ends its own line, so the ', ' separator trails every name on a
                // separate line rather than joining the names.
                p_log.log(l_docClass.getName() + ", ", false);

            }

        }

    }

    /**
    * This method saves the the DocumentClass to the hashmap of parentFullPath->DocumentClass.
    * We go through all files and get their docclasses, but instead of logging the info, 
    * we store each classification as one of the classifications for that file's parent directory.  
    * Later, a seperate pass over all the collected directories lists their classes in the log.
    */
    private static void setParentClass(final HashMap p_parentHash, final FileSystemFile p_file) throws BridelinException
    {
        // Files without a document class add nothing, so a directory only appears in the map if at
        // least one of its files is classified.
        DocumentClassImpl l_docClass = (DocumentClassImpl)p_file.getDocumentClass();
        if (l_docClass != null)
        {

            String l_parent = FileSystemUtil.getParentFullName(p_file.getName());

            Vector l_parentClasses = (Vector)p_parentHash.get(l_parent); //its a vector of Integers (docclassIDs)

            Integer l_docClassID = l_docClass.getID();
            if (l_parentClasses == null)
            {
                l_parentClasses = new Vector();
            }
            // Duplicates are kept: the vector gets one entry per classified file, not one per
            // distinct class.
            l_parentClasses.add(l_docClassID);

            // Putting back the same vector leaves an existing key unchanged and stores the new
            // vector for a directory's first file.
            p_parentHash.put(l_parent, l_parentClasses);
        }
    }

    /**
     * Looks only at positions 0 and 2 for the option and returns the value just after it; main has
     * already ensured there are 2 or 4 arguments. For '-f log -v vs', '-f' yields 'log' and '-v'
     * yields 'vs'; an option absent from both positions yields null.
     */
    private static String getArgFromOption(String p_option, String[] p_args)
    {
        if (p_args[0].equals(p_option))
        {
            return p_args[1];
        }
        else if (p_args.length == 4 && p_args[2].equals(p_option))
        {
            return p_args[3];
        }
        else
        {
            return null;
        }
    }

    /**
     * Prints the usage info for main()
     */
    private static void printUsage()
    {
        System.out.println("");
        System.out.println("");
        System.out.println("RMUpgrade [-v VirtualServer (Name)] [-f LogFile (Path)]");
        System.out.println("");
        System.out.println("   Ex: RMUpgrade -v MyVirtualServer -f /usr/local/RUUpgrade.log");
        System.out.println("");
        System.out.println("   If a VirtualServer is not specified the upgrade");
        System.out.println("   will be run on all VirtualServers in the System.");
        System.out.println("");
        System.out.println("   If a LogFile is not specified all Logging will");
        System.out.println("   go to Standard Out instead.");
        System.out.println("");
        System.out.println("");
    }

    static
    {
        // Registers this class's revision string with ClassVersionCache when the class loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/upgrade/RMUpgrade.java#19 $");
    }

}
