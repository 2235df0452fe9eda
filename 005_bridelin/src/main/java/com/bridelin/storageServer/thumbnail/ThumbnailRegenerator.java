/*
 * Regenerates the small and large thumbnails of one file from the command line. main registers the
 * options, parses the arguments, maps the action name to an Operation, builds a
 * ThumbnailRegenerator and calls proceed, then exits with the status returned by finishScript.
 * proceed starts the server and takes an admin context for the loopback address. It finds the
 * virtual server and the file entry, generates both thumbnail sizes and stores each one, or stores
 * the unthumbnailable value in its place. It then commits or rolls back the context. Argument
 * problems found at any step mark the script's arguments as not OK, so areArgsOk is checked again
 * between steps.
 */
package com.bridelin.storageServer.thumbnail;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.util.api.ApirunUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * This utility is used to regenerate the thumbnail of a particular file specified by path.
 * 
 */

public class ThumbnailRegenerator
{
    /**
     * Each constant pairs the action name typed on the command line with the description shown in
     * help; addOptions builds the action list from values(), so a new constant becomes an accepted
     * action with no other change there.
     */
    public enum Operation
    {
        OP_REGENERATE("regenerate", "Regenerates thumbnail.");
        
        Operation(String p_actionName, String p_description)
        {
            m_actionName = p_actionName;
            m_description = p_description;
        }
        
        String getActionName()
        {
            return m_actionName;
        }
        
        String getDescription()
        {
            return m_description;
        }
        
        /**
         * Linear scan with a case-sensitive equals on the action name; an unknown name, or a null
         * one since equals(null) is false, returns null.
         */
        public static Operation getOperationFromName(String p_actionName)
        {
            for (Operation l_operation : Operation.values())
            {
                if (l_operation.getActionName().equals(p_actionName))
                {
                    return l_operation;
                }
            }
            return null;
        }
        
        private String m_actionName = null;
        private String m_description = null;        
    }

    public static void main(String[] p_args)
    {
        // Created outside the try so that both the catch and the finally can still log and report
        // the result through it.
        ApirunUtility l_script = new ApirunUtility(("thumbnailRegenerator"),
                                                   0, getUtilityUsage());
        ApirunUtility.ScriptResult l_exitCode = ApirunUtility.ScriptResult.SUCCESS;
        
        try
        {
            addOptions(l_script);
    
            l_script.parseCommandLine(p_args);
    
        
            Operation l_operation = null;
            String    l_vsname = null;
            String    l_path = null;
            // Option values are read only when parsing succeeded; otherwise they stay null and the
            // later blocks are skipped.
            if (l_script.areArgsOk())
            {
                l_operation = Operation.getOperationFromName(l_script.getActionOptionStringValue());
                l_vsname = l_script.getOptionVirtualServer();
                l_path = l_script.getOptionPath();
            }

        
            // validate arguments
            if (l_script.areArgsOk())
            {
        
                // Switching on a null operation throws NullPointerException, which the outer catch
                // logs and turns into the EXCEPTION result.
                switch (l_operation)
                {
                    case OP_REGENERATE:
                        break;
                    default:
                        throw new InternalException("Unrecognized Operation: \"" + l_operation + "\"");
                }
            }
            
            // Checked again because each earlier block may have marked the arguments invalid.
            if (l_script.areArgsOk())
            {
                ThumbnailRegenerator l_regenerator = new ThumbnailRegenerator(l_operation, l_script, 
                                                                              l_vsname, l_path);
                l_regenerator.proceed();
            }

            // Also catches problems found inside proceed, such as an unknown virtual server
            // reported through invalidArgumentFound; those print help and give ARGUMENT_ERROR
            // instead of EXCEPTION.
            if (!l_script.areArgsOk())
            {
                l_script.printHelpAndError();
                l_exitCode = ApirunUtility.ScriptResult.ARGUMENT_ERROR;
            }
        }
        catch (Exception l_e)
        {
            l_script.log(l_e);
            // The return does not skip the finally, so the EXCEPTION result still reaches
            // finishScript and System.exit.
            l_exitCode = ApirunUtility.ScriptResult.EXCEPTION;
            return;
        }
        finally
        {
            // Runs on every path, so the process always ends through finishScript with whichever
            // result was last assigned.
            System.exit(l_script.finishScript(l_exitCode));
        }        
    }
    
    /**
     * Validates everything before assigning any field, so a thrown InternalException never leaves
     * a partly filled instance; StringUtils.isBlank rejects null, empty and whitespace-only names
     * alike.
     */
    public ThumbnailRegenerator(Operation p_operation, ApirunUtility p_script, String p_virtualServer, String p_path)
            throws InternalException
    {
        if (p_script == null)
            throw new InternalException("ScriptUtility can not be null.");
        
        // A null p_operation makes this switch throw NullPointerException rather than the
        // InternalException of the default branch.
        switch (p_operation)
        {
            case OP_REGENERATE:
                if (StringUtils.isBlank(p_virtualServer))
                    throw new InternalException("Virtual server mustn't be empty.");
                if (StringUtils.isBlank(p_path))
                    throw new InternalException("Path mustn't be empty.");
                
                m_operation = p_operation;
                m_virtualServer = p_virtualServer;
                m_path = p_path;
                m_script = p_script;
                break;
            default:
                throw new InternalException("ThumbnailRegenerator:244 \"" + p_operation +
                                            "\" is not a valid value for action.");
        }
    }
    
    /**
     * Commits the context only after a thumbnail attempt that ended without IOException; every
     * other path, including thrown exceptions, reaches the finally with the context still set and
     * rolls it back.
     */
    public void proceed() throws BridelinException
    {
        // Called before the admin context is obtained and before any lookup below.
        getScript().runServer();
   
        Context l_context = null;
        VirtualServer l_vserver = null;
        try
        {
            // All lookups and thumbnail writes below run in this one context, which is ended
            // exactly once, either here in the body or in the finally.
            l_context = AdminUtil.getContextForAdmin("127.0.0.1");
            switch (getOperation())
            {
                case OP_REGENERATE:
                    // The constructor rejects blank names, so this is true for any instance built
                    // through it.
                    if (getVirtualServer() != null)
                    {
                        l_vserver = VirtualServer.find(getVirtualServer());
                        if (l_vserver == null)
                        {
                            // Reported as an argument error, not thrown, so main prints help and
                            // exits with ARGUMENT_ERROR; the break leaves the context for the
                            // finally to roll back.
                            getScript().invalidArgumentFound("Virtual server does not exist: " + getVirtualServer());
                            break;
                        }
                        
                        FileSystemEntry l_entry = FileSystem.findEntry(l_vserver, getPath(), false, l_context);
                        boolean l_thumbnailerFails = false;
                        boolean l_doCommitContext = true;
                        // A missing entry or a non-file entry, such as a directory, is only
                        // logged, and the untouched context is rolled back in the finally.
                        if (l_entry != null && l_entry instanceof FileSystemFile)
                        {
                            if (l_entry.hasThumbnailProvider(l_context))
                            {
                                getScript().log("Regenerating thumbnail for " + getPath());
                                
                                // Both sizes are generated before either is stored, so a
                                // generation failure leaves nothing written in the context.
                                InputStream l_small = ThumbnailGenerator.getInstance().generateThumbnail(l_entry, FileSystemEntry.ThumbnailSize.SMALL, l_context);
                                InputStream l_large = ThumbnailGenerator.getInstance().generateThumbnail(l_entry, FileSystemEntry.ThumbnailSize.LARGE, l_context);
                                
                                try
                                {
                                    // A null stream or one reporting zero available bytes counts
                                    // as a failure for that size; available() can throw the
                                    // IOException handled below.
                                    if (l_small != null && l_small.available() != 0)
                                    {
                                        ThumbnailGenerator.getInstance().setThumbnail(l_entry, FileSystemEntry.ThumbnailSize.SMALL, l_small, l_context);
                                    }
                                    else
                                    {
                                        // The unthumbnailable value is stored in place of the
                                        // image and is committed like a real thumbnail, yet the
                                        // run is still logged as not regenerated.
                                        ThumbnailGenerator.getInstance().setThumbnail(l_entry, FileSystemEntry.ThumbnailSize.SMALL, ThumbnailGenerator.getUnthumbnailableValue(), l_context);
                                        l_thumbnailerFails = true;
                                    }
                                    if (l_large != null && l_large.available() != 0)
                                    {
                                        ThumbnailGenerator.getInstance().setThumbnail(l_entry, FileSystemEntry.ThumbnailSize.LARGE, l_large, l_context);
                                    }
                                    else
                                    {
                                        ThumbnailGenerator.getInstance().setThumbnail(l_entry, FileSystemEntry.ThumbnailSize.LARGE, ThumbnailGenerator.getUnthumbnailableValue(), l_context);
                                        l_thumbnailerFails = true;
                                    }    
                                }
                                catch (IOException l_ex)
                                {
                                    // An IOException partway through, for example after SMALL was
                                    // stored, rolls back everything written so far instead of
                                    // committing half a result.
                                    l_thumbnailerFails = true;
                                    l_doCommitContext = false;
                                }
                                
                                
                                if (l_thumbnailerFails)
                                {
                                    getScript().log("Thumbnail was not regenerated. For more details see the additional log information.");
                                }
                                else
                                {
                                    getScript().log("Thumbnail has been successfully regenerated.");
                                }
                                
                                if (l_doCommitContext)
                                {
                                    l_context.commitContext();
                                }
                                else
                                {
                                    l_context.rollbackContext();
                                }
                                
                                // Clearing the reference stops the finally from rolling back a
                                // context that was already committed or rolled back.
                                l_context = null;
                                
                            } 
                            else
                            {
                                getScript().log("Thumbnail can't be created because content type of the file is not supported: " + getPath());
                            }                           
                        }
                        else
                        {
                            getScript().log("File specified by \"" + getPath() + " \" not found.");
                        }
                    }
                    break;
                
                default:
                    break;
            }
        }
        finally
        {
            // Rolls back whenever the body did not finish the context: unknown virtual server,
            // missing or unsupported file, or any exception other than the handled IOException.
            if (l_context != null)
            {
                l_context.rollbackContext();
            }
        }
    }
        
    /**
     * Adds command line options for the script.
     *
     * @param p_script utility to which options are added
     */
    private static void addOptions(ApirunUtility p_script) throws BridelinException
    {
        // Actions
        LinkedHashMap<String, String> l_actions = new LinkedHashMap<String, String>(Operation.values().length);
        // LinkedHashMap keeps the enum declaration order, so the help text lists actions in that
        // order; its initial capacity is the number of constants.
        for (Operation l_operation : Operation.values())
        {
            l_actions.put(l_operation.getActionName(), l_operation.getDescription());
        }
        p_script.addActionOption(l_actions);

        // virtual server
        p_script.addCommonOption(ApirunUtility.CommonOptions.VIRTUAL_SERVER, ApirunUtility.Optionality.REQUIRED,
                                 "Specifies the Virtual Server to search the file on");

        // path
        p_script.addCommonOption(ApirunUtility.CommonOptions.PATH, ApirunUtility.Optionality.REQUIRED,
                                        "Specifies the full path to the file on the server to be regenerated.");

        // Virtual server and path are REQUIRED, so parsing alone flags a missing one; only the log
        // file option may be left out.
        p_script.addBridelinLogFileOption(ApirunUtility.Optionality.OPTIONAL);
    }

    private static String getUtilityUsage()
    {
        return "Utility for regenerating thumbnails for a particular file.";
    }

    private String getVirtualServer()
    {
        return m_virtualServer;
    }

    private String getPath()
    {
        return m_path;
    }

    private Operation getOperation()
    {
        return m_operation;
    }

    private ApirunUtility getScript()
    {
        return m_script;
    }
    
    /**
     * Assigned only by the constructor after validation and never changed afterwards.
     */
    private Operation m_operation = null;
    private ApirunUtility m_script; 
    private String m_virtualServer = null;
    private String m_path = null;

    static
    {
        // Records this class's version identifier string in ClassVersionCache when the class is
        // loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/thumbnail/ThumbnailRegenerator.java#14 $");
    }
}
