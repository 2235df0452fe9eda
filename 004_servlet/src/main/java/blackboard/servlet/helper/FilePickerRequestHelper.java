package blackboard.servlet.helper;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.MultipartRequest;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.data.ngui.EmbedOptions;
import blackboard.servlet.util.FormFileInputUtil;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;
import blackboard.util.XSSUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper class used for processing FilePickerTag post requests.  Technically can be used for other purposes, but is meant for file picker widgets 
 * specifically.
 * <br />
 * Once constructed instances of this class are thread safe (although {@link File} is inherently accessed in a thread safe fashion).
 * <br />
 * This class is non-final however it is discouraged to override anything within it.
 */
public class FilePickerRequestHelper
  {
    private final int _numAttachments;
    /**
     * Every map is keyed by attachment index, 0 to getAttachmentCount() - 1, and holds only the
     * entries that apply to that attachment's type. Getters return null for other types or for
     * out-of-range indexes.
     */
    private final Map<Integer, AttachmentType> _attachmentTypes;
    private final Map<Integer, String> _newCSFiles;
    private final Map<Integer, String> _newCSFileUrls;
    private final Map<Integer, File> _newLocalFiles;
    private final Map<Integer, String> _newLocalFileNames;
    private final Map<Integer, String> _linkTitles;
    private final Map<Integer, SpecialAction> _specialActions;
    private final Map<Integer, EmbedOptions> _embedOptions;
    private final Map<Integer, String> _csMetadata;
    private final Map<Integer, String> _csMetadataSynchronized;
    private final Map<Integer, String> _csMetadataFormat;  
    private final Map<Integer, String> _attachmentIdStrings;
    private final Map<Integer, Boolean> _attachmentRemoveMap;
    private final String _targetFolder;
    /**
     * Set only when a permission index list was posted. It is non-null whenever
     * _shouldProcessPermissions is true.
     */
    private Course _course = null;
    private boolean _shouldProcessPermissions = false;
    
    /**
     * Same as {@link #FilePickerRequestHelper(String, MultipartRequest, Id)} but will not grant 
     * Course Files Read permissions to the files, since no parentId is passed.
     * 
     * @param baseElementName Element name of the FilePickerTag
     * @param multipartRequest Multipart request of which to read parameters
     */
    public FilePickerRequestHelper(String baseElementName, MultipartRequest multipartRequest)
    {
      // With a null parentId, processPermissions returns at its first check. The request is still
      // parsed, but no Read permissions are registered.
      this(baseElementName, multipartRequest, null);
    }

    /**
     * Reads the file picker parameters from the request and grants Course Files Read permissions
     * to the selected files when a parentId and a course context are available.
     * 
     * @param baseElementName Element name of the FilePickerTag
     * @param multipartRequest Multipart request of which to read parameters
     * @param parentId The id of the Content that is associated with the selected Course Files attached to the Content     
     */
    @SuppressWarnings("deprecation")
    public FilePickerRequestHelper(String baseElementName, MultipartRequest multipartRequest, Id parentId)
      {
        this._attachmentTypes = new HashMap<Integer, AttachmentType>();
        this._newCSFiles = new HashMap<Integer, String>();
        this._newCSFileUrls = new HashMap<Integer, String>();
        this._newLocalFiles = new HashMap<Integer, File>();
        this._newLocalFileNames = new HashMap<Integer, String>();
        this._linkTitles = new HashMap<Integer, String>();
        this._specialActions = new HashMap<Integer, SpecialAction>();
        this._embedOptions = new HashMap<Integer, EmbedOptions>();
        this._csMetadata = new HashMap<Integer, String>();
        this._csMetadataSynchronized = new HashMap<Integer, String>();
        this._csMetadataFormat = new HashMap<Integer, String>();
        this._attachmentIdStrings = new HashMap<Integer, String>();
        this._attachmentRemoveMap = new HashMap<Integer, Boolean>();

        // Every parameter name starts with baseElementName. For base name "files" the types are
        // read from "files_attachmentType".
        String[] attachmentTypesStr = multipartRequest.getParameterValues(baseElementName + "_attachmentType");
        String[] csFilesStr = multipartRequest.getParameterValues(FormFileInputUtil.getFilePathParameterName(baseElementName));
        String[] csFilesUrl = multipartRequest.getParameterValues(baseElementName + "_CSFileUrl");
        String[] linkTitlesStr = multipartRequest.getParameterValues(baseElementName + "_linkTitle");
        String[] specialActionsStr = multipartRequest.getParameterValues(baseElementName + "_specialAction");
        String[] specialActionIndexesStr = multipartRequest.getParameterValues(baseElementName + "_specialActionIndex");
        String[] csPermissionOptionsIndexesStr = multipartRequest.getParameterValues(baseElementName + "_permissionOptionsIndex");
        String[] csMetadataStrs = multipartRequest.getParameterValues(baseElementName + "_CSMetadata");
        String[] csMetadataSynchronizedStrs = multipartRequest.getParameterValues(baseElementName + "_CSMetadataSync");
        String[] csMetadataFormatStrs = multipartRequest.getParameterValues(baseElementName + "_CSMetadataFormat");
        String[] fileIdsStr = multipartRequest.getParameterValues(baseElementName + "_fileId");
        String[] removeStr = multipartRequest.getParameterValues(baseElementName + "_remove");
        String[] courseFilesPermissionOptionsIndexesStr = multipartRequest.getParameterValues(baseElementName + "_csPermissionOptionsIndex");
        String courseFilesPermissionsOptionPrefix = baseElementName + "_csPermissions";
        
         // Either permission index list triggers a course lookup. Without a course in context,
         // permissions are never processed, whatever the request holds.
         if ((courseFilesPermissionOptionsIndexesStr != null && courseFilesPermissionOptionsIndexesStr.length > 0) ||
             (csPermissionOptionsIndexesStr != null && csPermissionOptionsIndexesStr.length > 0))
         {
           this._course = ContextManagerFactory.getInstance().getContext().getCourse();
           if (this._course != null)
           {
             this._shouldProcessPermissions = true;
           }
         }
         
        // A missing attachment type parameter means no attachments.
        int numAttachments = (attachmentTypesStr != null) ? attachmentTypesStr.length : 0;
        // a single empty attachment type means no attachments were submitted
        if ((numAttachments == 1) && StringUtil.isEmpty(attachmentTypesStr[0]))
          {
            numAttachments = 0;
          }
        this._numAttachments = numAttachments;
        // Null when the request has no target folder parameter.
        this._targetFolder = multipartRequest.getParameter(baseElementName + "_CSTarget");

        int currentLocalCount = 0;
        int currentCSCount = 0;
        int removeCount = 0;
        
        // Step through each attachment and make note of the type and values from
        // the corresponding form inputs.
        for (int i = 0; i < this._numAttachments; i++)
          {
            // An unknown or null type code throws IllegalArgumentException, which aborts the whole
            // constructor.
            AttachmentType type = AttachmentType.fromString(attachmentTypesStr[i]);
            _attachmentTypes.put(i, type);

            switch (type)
            {
               case ATTACHED_LOCAL:
               case ATTACHED_CONTENT_SYSTEM:
                 // The file id array is read at i, so it needs an entry for every attachment
                 // position, including positions that hold new attachments.
                 this._attachmentIdStrings.put(i, fileIdsStr[i]);
                 // Removal ids are matched in order. removeCount only advances on a match, so the
                 // posted remove list must follow the attachment order. With file ids a, b, c and
                 // remove values c, a, only c is marked, because after the first comparisons the
                 // pointer stays on c and a is never compared again.
                 if (removeStr != null && removeCount < removeStr.length &&
                     removeStr[removeCount].equals(fileIdsStr[i]))
                  {
                    this._attachmentRemoveMap.put(i, true);
                    removeCount++;
                  }
                 else
                  {
                    this._attachmentRemoveMap.put(i, false);
                  }
                 break;
               case NEW_LOCAL:
                 // New local files are numbered by their own running count, not by i. With
                 // attachment types AC, L, L the uploads for indexes 1 and 2 are read from
                 // "_LocalFile0" and "_LocalFile1".
                 File f = multipartRequest.getFileFromParameterName(baseElementName + "_LocalFile" + currentLocalCount);
                 String name = multipartRequest.getParameter(baseElementName + "_LocalFile" + currentLocalCount);
                 // A missing name stays null. Only a present name is passed through the XSS
                 // filter.
                 if(null != name)
                   name = XSSUtil.filter(name, true);
                 this._newLocalFileNames.put(i, name);
                 this._newLocalFiles.put(i, f);
                 currentLocalCount++;
                 break;
               // Content system values (paths, urls, metadata and the link title fallback here)
               // are read at currentCSCount, the number of NEW_CONTENT_SYSTEM entries seen so far.
               // Those arrays hold one value per new content system attachment, not one per
               // attachment.
               case NEW_CONTENT_SYSTEM:
                 // Fall back to the link titles when no file paths or urls were submitted
                 if (csFilesStr != null)
                   this._newCSFiles.put(i, csFilesStr[currentCSCount]);
                 else if(linkTitlesStr != null)
                   this._newCSFiles.put(i, linkTitlesStr[currentCSCount]);
                 
                 if(null != csFilesUrl) {
                   this._newCSFileUrls.put(i, csFilesUrl[currentCSCount]);
                 }
                 else if(null != linkTitlesStr) {
                   this._newCSFileUrls.put(i, linkTitlesStr[currentCSCount]);
                 }
                 
                 // The synchronized and format arrays are indexed whenever metadata is present, so
                 // all three must be posted together with matching lengths.
                 if (csMetadataStrs != null)
                   {
                     this._csMetadata.put(i, csMetadataStrs[currentCSCount]);
                     this._csMetadataSynchronized.put(i, csMetadataSynchronizedStrs[currentCSCount]);
                     this._csMetadataFormat.put(i, csMetadataFormatStrs[currentCSCount]);
                   }
                 
                 // The index list is read at the attachment index i, while its value n selects the
                 // "_csPermissions" n and "_permittedFiles" n parameters. A non-numeric value
                 // makes parseInt throw NumberFormatException out of the constructor.
                 if(_shouldProcessPermissions && courseFilesPermissionOptionsIndexesStr != null
                   && (i < courseFilesPermissionOptionsIndexesStr.length)                      
                   && (StringUtil.notEmpty(courseFilesPermissionOptionsIndexesStr[i])))
                 {
                   int fileIndex = Integer.parseInt(courseFilesPermissionOptionsIndexesStr[i]);
                   String permOption = multipartRequest.getParameter(courseFilesPermissionsOptionPrefix + fileIndex);
                   String permittedFiles = multipartRequest.getParameter(baseElementName + "_permittedFiles" + fileIndex);
 
                   // A negative index or an empty option skips permission handling for this
                   // attachment.
                   if (fileIndex >= 0 && StringUtil.notEmpty(multipartRequest.getParameter(courseFilesPermissionsOptionPrefix + fileIndex)))
                   {
                     // _shouldProcessPermissions being true guarantees _course is not null here.
                     // Permissions are granted as a side effect of construction, and a failure
                     // surfaces as a RuntimeException from the constructor.
                     processPermissions(permOption, _newCSFiles.get(i), permittedFiles, parentId, _course.getId());
                   }
                 }
                 currentCSCount++;
                 break;
            }

            // Grab Special action flag for the attachment if it's present.
            if (specialActionsStr != null)
              {
                // valueOf expects the constant name (LINK, EMBED, PACKAGE), not the bundle key,
                // and throws IllegalArgumentException for anything else. When the array is posted
                // it is read at i, so it needs one entry per attachment.
                this._specialActions.put(i, SpecialAction.valueOf(specialActionsStr[i]));
              }

            // Grab embed tag options if present.
            if (specialActionIndexesStr != null)
              {
                // A negative index makes generateEmbedOptions return null, so no embed options are
                // stored for that attachment.
                int index = Integer.parseInt(specialActionIndexesStr[i]);
                EmbedOptions embed = generateEmbedOptions(multipartRequest, baseElementName, index);
                if (embed != null)
                  {
                    this._embedOptions.put(i, embed);
                  }
              }

         // Grab Permissions options if present.
         if (_shouldProcessPermissions && csPermissionOptionsIndexesStr != null
             && (i < csPermissionOptionsIndexesStr.length)                      
             && (StringUtil.notEmpty(csPermissionOptionsIndexesStr[i])))
         {
           // This block runs for every attachment type. Only NEW_CONTENT_SYSTEM entries have a
           // path in _newCSFiles, so for other types processPermissions receives null and returns
           // without registering anything.
           int index = Integer.parseInt(csPermissionOptionsIndexesStr[i]);
           if (index >= 0 && null != multipartRequest.getParameter(baseElementName + "_permissions" + index))
           {
             String permOption = multipartRequest.getParameter(baseElementName + "_permissions" + index);
             String permittedFiles = multipartRequest.getParameter(baseElementName + "_permittedFiles" + index);
             processPermissions(permOption, _newCSFiles.get(i), permittedFiles, parentId, _course.getId());
           }
         }

         if (linkTitlesStr != null)
         {
           // Link titles are read at the attachment index i here and filtered with filterHtml,
           // unlike the local file name, which goes through filter.
           this._linkTitles.put(i, XSSUtil.filterHtml(linkTitlesStr[i], true));
         }
       }
   }

  /**
   * Generate embed options from the request specified.
   * @param multipartRequest Multipart request of which to read parameters
   * @param baseElementName Element name of the FilePickerTag
   * @param index Embed options index
  */
  private EmbedOptions generateEmbedOptions(MultipartRequest multipartRequest, String baseElementName, int index)
  {
    // Returns null for a negative index. Enum fields use valueOf and throw
    // IllegalArgumentException on unknown names. Width, height and border values that do not parse
    // are logged at debug and left unset. Parameter names join base name, field and index with no
    // separator, so for base name "files" and index 2 the alignment is read from "filesalign2".
    EmbedOptions result = null;
    if (index >= 0)
     {
      result = new EmbedOptions();
      String alignment = multipartRequest.getParameter(baseElementName + "align" + index);
      if (StringUtil.notEmpty(alignment))
       {
        result.setAlignment(EmbedOptions.Alignment.valueOf(alignment));
      }

      String placement = multipartRequest.getParameter(baseElementName + "placement" + index);
      if (StringUtil.notEmpty(placement))
       {
        result.setPlacement(EmbedOptions.Placement.valueOf(placement));
      }

      result.setAltText(XSSUtil.filter(multipartRequest.getParameter(baseElementName + "alttext" + index)));
      // Boolean.parseBoolean returns false for a missing parameter and for any value other than
      // "true", ignoring case.
      result.setNewWindow(Boolean.parseBoolean(multipartRequest.getParameter(baseElementName + "newwin" + index)));
      String width = multipartRequest.getParameter(baseElementName + "width" + index);
      if (StringUtil.notEmpty(width))
       {
        try
         {
          result.setWidth(Integer.valueOf(width));
        }
        catch (NumberFormatException e)
         {
          // Do nothing for invalid width.
          LogServiceFactory.getInstance().logDebug("Not a valid width", e);
        }
      }
      String height = multipartRequest.getParameter(baseElementName + "height" + index);
      if (StringUtil.notEmpty(height))
       {
        try
         {
          result.setHeight(Integer.valueOf(height));
        }
        catch (NumberFormatException e)
         {
          // Do nothing for invalid height.
          LogServiceFactory.getInstance().logDebug("Not a valid height", e);
     }
      }
      
      result.setLoop(Boolean.parseBoolean(multipartRequest.getParameter(baseElementName + "loop" + index)));
      result.setAutoplay(Boolean.parseBoolean(multipartRequest.getParameter(baseElementName + "autostart" + index)));
      
      String controls = multipartRequest.getParameter(baseElementName + "controls" + index);
      if (StringUtil.notEmpty(controls))
       {
        result.setControls(EmbedOptions.Controls.valueOf(controls));
      }
      
      String quality = multipartRequest.getParameter(baseElementName + "quality" + index);
      if (StringUtil.notEmpty(quality))
       {
        result.setQuality(EmbedOptions.Quality.valueOf(quality));
      }

      result.setUrl(XSSUtil.filter(multipartRequest.getParameter(baseElementName + "url" + index)));
      
      String border = multipartRequest.getParameter(baseElementName + "border" + index);
      if (StringUtil.notEmpty(border))
       {
        try
         {
          result.setBorder(Integer.parseInt(border));
        }
        catch (NumberFormatException e)
         {
          // Do nothing for invalid border setting.
          LogServiceFactory.getInstance().logDebug("Not a valid border", e);
        }
      }
    }
    
    return result;    
  }

  /**
   * Get the number of attachments that <em>should</em> be processed.  This is determined by how many attachment types were actually submitted.
   * 
   * @return Number of attachments to process
   */
  public int getAttachmentCount()
    {
      return _numAttachments;
    }

  /**
   * Get the attachment type of the given index.
   * 
   * @param index The attachment index
   * @return The attachment type
   */
  public AttachmentType getAttachmentType(int index)
    {
      // Null for an index outside the submitted range.
      return _attachmentTypes.get(index);
    }

  /**
   * Get the "bridelin id" of the content system file of the specified index.
   * <p>
   * This field should only be set and used if {@link #getAttachmentType(int)} returns
   * {@link AttachmentType#NEW_CONTENT_SYSTEM}.
   * 
   * @param index The attachment index
   * @return The Bridelin id of the file corresponding with a content system file (in course files).
   */
  public String getNewCsFileLocation(int index)
    {
      return _newCSFiles.get(index);
    }
  
  /**
   * Get the url of the content system file of the specified index.
   * <p>
   * This field should only be set and used if {@link #getAttachmentType(int)} returns
   * {@link AttachmentType#NEW_CONTENT_SYSTEM}.
   * 
   * @param index The attachment index
   * @return The url of the file corresponding with a content system file (in course files).
   */
  public String getNewCsFileUrl(int index)
  {
    return _newCSFileUrls.get(index);
  }

  /**
   * Get the metadata for a Content Manager file for the attachment specified
   * by {@code index}.
   * 
   * This field should only be set and used if {@link #getAttachmentType(int)} returns
   * {@link AttachmentType#NEW_CONTENT_SYSTEM}.
   *  
   * @param index The attachment index
   * @return The metadata as submitted with the request
   */
  public String getNewCsFileMetadata(int index)
  {
    return this._csMetadata.get(index);
  }

  /**
   * Get an indication of whether or not the metadata for the Content Manager
   * file reference for the attachment specified by {@code index} is supposed to
   * be automatically synchronized.
   * 
   * This field should only be set and used if {@link #getAttachmentType(int)} returns
   * {@link AttachmentType#NEW_CONTENT_SYSTEM}.
   *  
   * @param index The attachment index
   * @return The synchronization flag as submitted with the request
   */
  public String getNewCsFileMetadataSynchronized(int index)
  {
    return this._csMetadataSynchronized.get(index);
  }

  /**
   * Get the format for metadata values for the Content Manager file reference
   * for the attachment specified by {@code index}.
   * 
   * This field should only be set and used if {@link #getAttachmentType(int)} returns
   * {@link AttachmentType#NEW_CONTENT_SYSTEM}.
   *  
   * @param index The attachment index
   * @return The metadata format as submitted with the request
   */
  public String getNewCsFileMetadataFormat(int index)
  {
    return this._csMetadataFormat.get(index);
  }

  /**
   * Get the {@link File} object of the file attached specified by the attachment index.
   * <p>
   * This should only be called with non-null values if the attachment type specified by {@link #getAttachmentType(int)}
   * was {@link AttachmentType#NEW_LOCAL}.
   * 
   * @param index The attachment index.
   * @return The file object which was submitted through a {@code type="file"} <form:input> element.
   * @see MultipartRequest#getFileFromParameterName(String)
   */
  public File getNewLocalFile(int index)
    {
      return _newLocalFiles.get(index);
    }

  /**
   * Get the name of the file that was on the users system specified by the attachment index.
   * 
   * @param index The attachment index
   * @return The name of the file to use for the newly uploaded file.
   */
  public String getNewLocalFileName(int index)
    {
      return _newLocalFileNames.get(index);
    }

  /**
   * Retrieves the linkTitle of the selected file attachment
   * @param index The attachment index
   * @return The title of selected file link
   */
  public String getLinkTitle(int index)
  {
    return _linkTitles.get(index);
  }
  
  /**
   * Get any "special" action for the attached file specified by {@code index}.
   * 
   * @param index The attachment index.
   */
  public SpecialAction getSpecialAction(int index)
  {
    return _specialActions.get(index);
  }
  
  public EmbedOptions getEmbedOptions(int index)
  {
    return _embedOptions.get(index);
  }

  /**
   * Get the id external string of the attachment specified by {@code attachmentIndex}.
   */
  public String getAttachmentIdExternalString(int attachmentIndex)
  {
    return _attachmentIdStrings.get(attachmentIndex);
  }

  /**
   * Tells whether or not the particular attachment was noted for removal by the user.
   * 
   * @param attachmentIndex The index of the attachment
   * @return True if the attachment was asked for removal.
   */
  public boolean isAttachmentMarkedForRemoval(int attachmentIndex)
    {
      // Existing attachments always have an entry. New attachments and out-of-range indexes have
      // none and report false.
      Boolean result = _attachmentRemoveMap.get(attachmentIndex);
      if (result == null)
        {
          result = false;
        }
      return result;
    }

  /**  
   * Get the destination folder for where files should be uploaded.
   * 
   * @return The destination of the content system files.
   */
  public String getTargetFolder()
    {
      return _targetFolder;
    }

  /**
   * Tells whether or not this request object contains any local files which have been attached or are new.
   * 
   * @return True if this instance of the {@link FilePickerRequestHelper} has at least one attachment
   * of type {@link AttachmentType#NEW_LOCAL} or {@link AttachmentType#ATTACHED_LOCAL}. Return false
   * otherwise.
   */
  public boolean hasLocalFileAttachments()
    {
      // False when no attachments were submitted.
      for (AttachmentType type : _attachmentTypes.values())
        {
          if (type == AttachmentType.NEW_LOCAL || type == AttachmentType.ATTACHED_LOCAL)
            {
              return true;
            }
        }
      return false;
    }

  /**
   * Enum wrapper to represent the different attachment types.
   * <p>
   * This is what's actually posted through the request parameter.
   */
  public enum AttachmentType
  {
    /** Local file attached */
    ATTACHED_LOCAL("AL"),
    /** Content system file (in course files) attached */
    ATTACHED_CONTENT_SYSTEM("AC"),
    /** Local file being attached (from a multipart request) */
    NEW_LOCAL("L"),
    /** Content system file being attached (in course files) */
    NEW_CONTENT_SYSTEM("C");

    /** Used to verify values as they are parsed via {@link #fromString(String)} */
    private static Map<String, AttachmentType> _mapping;

    /**
     * Enum constants are constructed before this static block runs, so values() is complete when
     * the lookup map is filled.
     */
    static
      {
        _mapping = new HashMap<String, AttachmentType>();
        for (AttachmentType at : AttachmentType.values())
          {
            _mapping.put(at._type, at);
          }
      }

    /** The type for this attachment */
    private final String _type;

    private AttachmentType(String type)
      {
        this._type = type;
      }

    /**
     * Get the internal {@link AttachmentType} representation from a given string
     * 
     * @param type The "string" value
     * @return The internal representation.
     * @throws IllegalArgumentException Thrown when the type is not a valid {@link AttachmentType} string
     */
    public static AttachmentType fromString(String type)
      {
        // A null code is rejected as well, since no constant maps from null.
        AttachmentType result = _mapping.get(type);
        if (result == null)
          {
            throw new IllegalArgumentException("Invalid attachment type");
          }
        return result;
      }
  }
  
  /**
   * The value of a file action.
   */
  public enum SpecialAction
  {
    /**
     * The action used to notate that a link to the resource should be generated.
     */
    LINK("filePicker.specialAction.link"),
    
    /**
     * The action used to notate that an embedded video resource should be generated.
     */
    EMBED("filePicker.specialAction.embed"),
    
    /**
     * The action used to notate that a package should be generated.
     */
    PACKAGE("filePicker.specialAction.package"),
    ;

    /** The key to use for resolving the display label */
    private final String _key;

    private SpecialAction(String key)
      {
        _key = key;
      }

    /**
     * Get the human readable {@link String} for this specific {@link SpecialAction}.
     */
    public String getMessage()
      {
        // Resolves the key from the "ng_tags" bundle on each call.
        return BundleUtil.getMessage("ng_tags", _key);
      }
    
    /**
     * Get the action name.
     */
    public String getName()
      {
        return this.name();      
      }
  }
  /**
   * The value of a file permission option.
   */
  public enum CsPermissionOption
  {
    /**
     * The action used to give permissions to only the current file.
     */
    OnlyCurrentFile("O"),
    
    /**
     * The action used to give permissions to all the file within a folder.
     */
    AllFilesInFolder("A"),
    
    /**
     * The action used to give permissions to a selected set of files and folders
     */
    SelectedFilesFolders("S"),
    ;

    /** The key posted in the request for this option */
    private final String _key;

    private CsPermissionOption(String key)
      {
        _key = key;
      }

    /**
     * Get the key posted in the request for this {@link CsPermissionOption}.
     */
    public String getKey()
      {
        return _key;
      }
    
    /**
     * Get the option represented by this enum.
     */
    public String getName()
      {
        return this.name();      
      }
    
    /**
     * Returns null for a null or unknown key, and processPermissions then registers nothing.
     */
    public static CsPermissionOption fromKey(String key) {
        for (CsPermissionOption option : CsPermissionOption.values()) {
            if (option.getKey().equals(key)) {
                return option;
            }
        }
        return null;
    }
  }
  
  /**
   * Performs necessary steps to grant Read permissions for the specified Course Files that are
   * associated (embedded or attached) to the provided parentId Content. 
   * 
   * @param baseName  Base name of the attachments
   * @param request HttpServletRequest
   * @param parentId The id of the Content that is associated with the selected Course Files attached to the Content
   * @param courseId The id of the Course the selected Course Files are located in
   */
  public static void grantAccess(String baseName, HttpServletRequest request, final Id parentId, final Id courseId)
  {
    // Nothing is granted unless "_vtbePermFiles" is non-empty. The loop runs once per
    // "_csPermissionOptionsIndex" value, but it reads "_parentFile", "_csPermissions" and
    // "_permittedFiles" by position i, not by the values posted in that list.
    if(StringUtil.notEmpty(request.getParameter(baseName + "_vtbePermFiles"))) 
    {
      String[] courseFilesPermissionOptionsIndexes = request.getParameterValues(baseName + "_csPermissionOptionsIndex");
      
      if (courseFilesPermissionOptionsIndexes == null) {
        return;
      }
      
      for (int i = 0; i < courseFilesPermissionOptionsIndexes.length; i++) {
        String bridelinId = request.getParameter(baseName + "_parentFile" + i);
        String permOption = request.getParameter(baseName + "_csPermissions" + i);
        String permittedFiles = request.getParameter(baseName + "_permittedFiles" + i);
        processPermissions(permOption, bridelinId, permittedFiles, parentId, courseId);
      }
    }
  }
  
  /**
   * Processes the provided data and registers Resource Link(s) to specified
   * CSFiles to give Read permissions for the specified files. This is done the
   * BridelinId file URL, the parent ID, and selected permission option.
   * 
   * @param csPermissionsOptionsKey key value for which CsPermissionOption to select
   * @param bridelinIdUrl url to a CS File
   * @param permittedFiles Paths to other files and folders that will be granted permissions to along with the one specified with bridelinIdUrl
   * @param parentId Id of the parent this content is attached
   * @param courseId Id of the Course this content is located in
   */
  private static void processPermissions(final String csPermissionsOptionsKey, final String bridelinIdUrl, final String permittedFiles, final Id parentId, final Id courseId)
  {
    // Make sure we have everything we need
    if (parentId == null || StringUtil.isEmpty(csPermissionsOptionsKey) || StringUtil.isEmpty(bridelinIdUrl))
    {
      // A missing parent, option or file path leaves nothing to link. This includes attachments
      // that have no content system path.
      return;
    }

    try
    {
      // Only AllFilesInFolder and SelectedFilesFolders register links. OnlyCurrentFile and unknown
      // keys fall through both branches and register nothing.
      CsPermissionOption option = CsPermissionOption.fromKey(csPermissionsOptionsKey);
      // Give permissions to all files in current folder
      if (option == CsPermissionOption.AllFilesInFolder)
      {
        // Skipped when the document cannot be found or has no parent path.
        String parentPath = getParentFolderPath(bridelinIdUrl);
        if (StringUtil.notEmpty(parentPath))
        {
          ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().registerResourceLink(courseId, parentId, parentPath);
        }
      }
      //Only Give permissions to specific files
      else if (option == CsPermissionOption.SelectedFilesFolders && permittedFiles != null)
      {
        // Paths are separated by colons, so "/a/x.pdf:/a/y.pdf" registers two links. A trailing
        // colon adds no entry, because split drops trailing empty strings.
        String[] selectedFiles = permittedFiles.split(":");
        for (int i = 0; i < selectedFiles.length; i++) {
          ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().registerResourceLink(courseId, parentId, selectedFiles[i]);
        }
      }
    }
    catch (Exception e)
     {
      LogServiceFactory.getInstance().log("Failed to grant Read permissions for the specified Course Files associated to embedded/attached files.", LogService.Verbosity.ERROR);
      // Any failure, including one from getParentFolderPath, is logged and rethrown unchecked.
      // Links registered earlier in the loop are not undone here.
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Helper method to get the fullpath of the parent folder the specified Bridelin Id points to.
   * 
   * @param bridelinIdUrl Bridelin Id of the file whose parent path we're looking to get
   */
  private static String getParentFolderPath(String bridelinIdUrl) 
  {
    String parentPath = null;
    
    DocumentManagerEx docManager = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    // Null when the document is not found, and the caller then registers nothing.
    Resource currentResource = docManager.getDocument(bridelinIdUrl);
    if (currentResource != null) {
      parentPath = currentResource.getParentPath();
    }
    return parentPath;
  }
}
