package blackboard.admin.integration.extension.vista;

import blackboard.admin.integration.SourcedId;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.PackageCryptor;
import blackboard.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Singleton class used by its PackageDetector implementation to cache the mapping<br>
 * of SourcedIds to the encrypted archive packages.
 *
 */
public final class VistaPackageCache
{        
  /**
   * Built eagerly, so every detector shares one cache for the life of the class loader.
   */
  private static final VistaPackageCache INSTANCE = new VistaPackageCache();

  private static final String SOURCEDID_CONTAINER = "learning_context.xml";
  /**
   * The lazy match stops at the first source_name after a Section type_code; the attributes must
   * be in that order on the element.
   */
  private static final String PATTERN_SOURCE_NAME = "\\s+type_code=\"Section\".*?source_name=\"([^\"]*)\"";
  private static final String PATTERN_SOURCE_ID = "\\s+type_code=\"Section\".*?source_id=\"([^\"]*)\"";
  
  // version 3 package
  private static final String V3_SOURCEDID_CONTAINER = "manifest/manifest.xml";
  /**
   * Version 3 manifests have no Section type marker, so the first lc_source attribute anywhere is
   * taken.
   */
  private static final String V3_PATTERN_SOURCE_NAME = "\\s+lc_source=\"([^\"]*)\"";
  private static final String V3_PATTERN_SOURCE_ID = "\\s+lc_source_id=\"([^\"]*)\"";
  
  // The hash map to hold the destination directory to source-id-package mapping
  private Map<String, Map<SourcedId, File>> _packageSourcedIdMap = null;
  
  /**
   * Default private constructor
   */
  private VistaPackageCache()
  {
    
  }
  
  /**
   * Returns singleton instance of VistaPackageCache
   * 
   * @return VistaPackageCache
   */
  public static VistaPackageCache getInstance()
  {
    return INSTANCE;
  }
  
  /**
   * Retrieves the package file for a particular destination directory and particular SourcedId
   * 
   * @param packagePath the directory to look for the package
   * @param sourcedId the sourecdId
   * @return File 
   */
  public File getPackageFile(String packagePath, SourcedId sourcedId)
  {
    // Null until initializeMapping has run, so lookups before that find nothing instead of
    // failing.
    if (null == _packageSourcedIdMap) {
      return null;
    }
    Map<SourcedId, File> packageDirFiles = _packageSourcedIdMap.get(packagePath);
    if (null == packageDirFiles) {
      return null;
    }
    return packageDirFiles.get(sourcedId);
  }
 
  /**
   * Sets up the mapping for a specific destination directory
   * 
   * @param packagePath destination directory that has all the course packages to be restored
   */
  public void initializeMapping(String packagePath)
  {
      // A new map replaces the old one, so only the most recently initialized directory is cached;
      // earlier directories then return null.
      _packageSourcedIdMap = new HashMap<String, Map<SourcedId,File>>();
      // setup the sourcedId mapping
      setupSourcedIdMapping(packagePath);
  }
  
  /**
   * Setting up a mapping for a set of course packages and importantly sourcedIds
   * within it in a cache, so that there is a faster access later on.
   * 
   * SourcedIds of the packages contained within this destination directory is used as a
   * mapping nature for getting particular packages which match those SourcedIds.
   * 
   * @param packagePath destination directory containing the course packages
   */
  private void setupSourcedIdMapping(String packagePath)
  {
    // retrieve the archived files in this destination directory
    List<File> vistaArchivedFiles = retrieveVistaArchivedFiles(packagePath);
    // extract the sourcedId from the package and put this information in the mapping
    Map<SourcedId, File> sourcedIdPackageMap = extractSourcedIdFromPackages(vistaArchivedFiles);
    // put the packageSourcedId Map into the map
    _packageSourcedIdMap.put(packagePath, sourcedIdPackageMap);
  }
  
  /**
   * Retrieves and filters only the *.bak files from the destination directory
   * 
   * @param packagePath destination directory
   * @return List<File> a list of files having a suffix .bak
   */
  private List<File> retrieveVistaArchivedFiles(String packagePath)
  {
    File packageDir = new File(packagePath);
    // A missing path or a plain file yields null, which extractSourcedIdFromPackages turns into an
    // empty mapping.
    if (!packageDir.isDirectory()) {
      LogServiceFactory.getInstance().logDebug("Provided path isn't a valid directory: " +
          packageDir.getName());
      return null;
    }
    // listFiles can still return null on an I/O error even after the isDirectory check.
    File[] files = packageDir.listFiles();
    List<File> matchedFiles = new ArrayList<File>();
    for (File thisFile : files) {
      // The suffix check is case-sensitive, so ".BAK" files are skipped.
      if (thisFile.getName().endsWith(".bak")) {
        matchedFiles.add(thisFile);
      }
    }
    return matchedFiles;
  }
  
  /**
   * Returns a ZipInputStream of the supplied vista archive file object
   * 
   * @param fileToDecrypt a vista archive file
   * @return ZipInputStream
   * @throws Exception when I/O error occurs
   */
  private ZipInputStream decryptArchiveFile(File fileToDecrypt) throws Exception
  {
    InputStream fileStream = new FileInputStream(fileToDecrypt);
    // The Vista archive must be decrypted before it can be read as a zip.
    InputStream decryptedStream = PackageCryptor.getInstance(PackageCryptor.Type.VISTA_ARCHIVE).getDecryptedInputStream(fileStream);
    return new ZipInputStream(decryptedStream);
  }
  
  /**
   * Retrieves the SourcedIds of a set of content packages<br>
   * along with the File objects for these content package.
   * 
   * @param vistaArchivedFiles a list of *.bak file objects
   * @return Map<SourcedId, File>
   */
  private Map<SourcedId, File> extractSourcedIdFromPackages(List<File> vistaArchivedFiles)
  {
    Map<SourcedId, File> sourcedIdPackageMap = new HashMap<SourcedId, File>();
    if (null == vistaArchivedFiles) {
      return sourcedIdPackageMap;
    }
    List<SourcedId> duplicatedEntries = new ArrayList<SourcedId>();
    for (File archiveFile : vistaArchivedFiles) {
      SourcedId sourcedId = extractSourcedIdFromPackage(archiveFile);
      if (null == sourcedId) {
        // there is something wrong with this file, it is skipped
        LogServiceFactory.getInstance().logError("The backup file: \"" +
            archiveFile.getAbsolutePath() + "\" " +
                "does not contain valid content packages, the file will be ignored.");
        continue;
      }
      // A null check on get stands in for containsKey, which is equivalent here because null files
      // are never stored.
      if (sourcedIdPackageMap.get(sourcedId) == null) {
        sourcedIdPackageMap.put(sourcedId, archiveFile);
      } else {
        // Only the second and later copies are recorded; the removal loop below then drops the
        // first one too.
        duplicatedEntries.add(sourcedId);
      }
    }
    // remove all duplicated package
    for (SourcedId thisSourcedId : duplicatedEntries) {
      // A sourcedId found in more than one backup maps to no file, so the detector returns null
      // rather than choosing one.
      sourcedIdPackageMap.remove(thisSourcedId);
    }
    return sourcedIdPackageMap;
  }
  
  /**
   * Extracts the SourcedId from the content packages that matches the supplied
   * pattern
   * 
   * @param archiveFile the file object that represents the archive file
   * @return SourcedId instance with content packageId and sourceId
   */
  SourcedId extractSourcedIdFromPackage(File archiveFile)
  {
    ZipInputStream zipStream = null;
    try {
      zipStream = decryptArchiveFile(archiveFile);
      ZipEntry entry;
      String packageRoot = null;
      while ( (entry = zipStream.getNextEntry()) != null) {
        // skip the directory
        if (entry.isDirectory()) {
          continue;
        }
        // Backslashes are normalized so archives written with Windows separators still match the
        // container paths.
        String entryName = entry.getName().replace('\\', '/');
        // The root-level learning_context.xml is tried as it is met; whichever container appears
        // first in the zip wins.
        if (SOURCEDID_CONTAINER.equals(entryName)) {
          String xmlContent = readInputStream(zipStream);
          return getSourcedIdFromXMLContent(xmlContent, false);
        }
        
        // look for the package root
        if (null == packageRoot) {
          // Starting at index 1 lets a leading slash belong to the root name, so "/pkg/a" gives
          // root "/pkg".
          int slashIndex = entryName.indexOf('/', 1);
          if (-1 != slashIndex) {
            // The root is fixed from the first file entry with a slash and never changes
            // afterwards.
            packageRoot = entryName.substring(0, slashIndex);
          }
        }
        // look for V3_SOURCEDID_CONTAINER
        if (null != packageRoot && entryName.equals(packageRoot + "/" + V3_SOURCEDID_CONTAINER)) {
          String xmlContent = readInputStream(zipStream);
          return getSourcedIdFromXMLContent(xmlContent, true);
        }
      }
      // The zip held neither container, so the archive counts as invalid.
      return null;
    } catch (Exception e) {
      LogServiceFactory.getInstance().logError("Cannot extract sourcedid from the package", e);
      return null;
    }
    finally {
      // zipStream is null only if decryption failed; closing it also closes the file and decrypted
      // streams beneath it.
      if (null != zipStream) {
        try {
          zipStream.close();
        } catch (Exception e) {
          LogServiceFactory.getInstance().logError("Unexpected exception", e);
        }
      }
    }
  }
  
  /**
   * Retrieve the sourcedId information from the xml document
   * 
   * @param xmlContent string of xml content. (most likely be learning_context.xml)
   * @param is30x whether the content is a version 3 manifest
   * @return SourcedId instance containing the content package id and source id
   */
  protected SourcedId getSourcedIdFromXMLContent(String xmlContent, boolean is30x)
  {
    // Also covers a failed read, since readInputStream returns null on error.
    if (StringUtil.isEmpty(xmlContent)) {
      return null;
    }
    String patternForId = PATTERN_SOURCE_ID;
    String patternForName = PATTERN_SOURCE_NAME;
    if (is30x) {
      // switch to new pattern
      patternForId = V3_PATTERN_SOURCE_ID;
      patternForName = V3_PATTERN_SOURCE_NAME;
    }
    // Both the id and the name must be present; a missing or empty one rejects the whole package.
    String imsId = getValue(Pattern.compile(patternForId), xmlContent);
    if (StringUtil.isEmpty(imsId)) {
      return null;
    }
    String imsSource = getValue(Pattern.compile(patternForName), xmlContent);
    if (StringUtil.isEmpty(imsSource)) {
      return null;
    }
    return new SourcedId(imsId, imsSource);
  }
  
  private String getValue(Pattern matchedPattern, String lcXML)
  {
    Matcher matcher = null;

    String value = null;
    try
    {
      matcher = matchedPattern.matcher(lcXML);
      // Only the first match is used; later matches in the document are ignored.
      if (matcher != null && matcher.find())
      {
        value = matcher.group(1);
      }
    }
    catch(PatternSyntaxException pse)
    {
      LogServiceFactory.getInstance().logError("Cannot perform regex matching", pse);
    }

    return value;
  }
  
  /**
   * Read the contents of the inputstream and returns it in a string
   * 
   * @param inputStream InputStream to be read
   * @return String content from the reader
   */
  private String readInputStream(InputStream inputStream)
  {
    try {
      // The entry is read as UTF-8 whatever encoding the XML declares.
      InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
      BufferedReader buffReader = new BufferedReader(isr);
      StringBuilder sb = new StringBuilder();
      String line;
      do {
        line = buffReader.readLine();
        if (null != line) {
          // Line breaks are normalized to "\n"; the patterns do not depend on them since they are
          // matched with find.
          sb.append(line);
          sb.append("\n");
        }
      }
      while (null != line);
      
      // Closing the reader closes the zip stream, so the caller's loop cannot read further
      // entries; both callers return right after.
      buffReader.close();
      isr.close();
      return sb.toString();
    } catch (Exception e) {
      LogServiceFactory.getInstance().logError("Cannot read from the input stream", e);
      return null;
    }
  }
}
