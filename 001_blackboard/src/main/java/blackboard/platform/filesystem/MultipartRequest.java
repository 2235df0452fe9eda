package blackboard.platform.filesystem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * A request of multipart content This request provides access to parts of the request which include
 * parameter and/or file data.
 */
public class MultipartRequest
{
  /**
   * Request attribute key under which setRequestInstance stores the parsed request.
   */
  private static final String MULTIPART_TKN = "bb.ciee.multipart.request";

  /**
   * Holds form field values in arrival order. For file fields it holds the submitted file name,
   * which addFile uses to link a field to its file.
   */
  private final Map<String, List<String>> _hashParams;
  /** maps unique file name to File. */
  private final Map<String, List<File>> _hashFiles;
  /** maps parameter to File. */
  private final Map<String, List<File>> _paramToFiles;
  private final HttpServletRequest _request;

  /**
   * Constructs a multipart request.
   * 
   * @param request
   *          request
   */
  public MultipartRequest(HttpServletRequest request)
  {
    _request = request;
    _hashParams = new HashMap<String, List<String>>();
    _hashFiles = new HashMap<String, List<File>>();
    _paramToFiles = new HashMap<String, List<File>>();
  }

  /**
   * Gets the HTTP servlet request, in case the client needs to query ancilliary information.
   * 
   * @return HTTP request
   */
  public HttpServletRequest getHttpRequest()
  {
    return _request;
  }

  public Map<String, List<String>> getParameterMap()
  {
    // Returns the live map, so changes made by callers affect this request.
    return _hashParams;
  }

  /**
   * Gets a list of parameter names.
   * 
   * @return names
   */
  public List<String> getParameters()
  {
    return new ArrayList<String>(getParameterMap().keySet());
  }

  /**
   * Gets an array of file parameter names.
   * 
   * @return names
   */
  public String[] getFileParameters()
  {
    // Despite the method name, the keys are submitted file names, not form field names.
    Set<String> keys = _hashFiles.keySet();
    return keys.toArray(new String[keys.size()]);
  }

  /**
   * Gets a parameter value. If there are multiple values, then the first is returned. If there are
   * no values then the empty string is returned.
   * 
   * @param name
   *          parameter name
   * @return trimmed value of the first parameter, null if that value is null, or the empty string
   */
  public String getParameter(String name)
  {
    // An absent field returns "" but an explicit null value returns null, so callers must handle
    // both.
    List<String> params = getParameterMap().get(name);
    if (params == null || params.isEmpty()) {
      return "";
    }
    String val = params.get(0);
    if(val == null)
    {
      return null;
    }
    
    return val.trim();
  }
  
  //Unfortunately, at the time the file is created the relationship between the 
  //form field and the file name is gone.  There is no way to associate at the time 
  //As such, the file name is passed to the parameter list and returned when the file is requested..
  /**
   * Gets the first file at a file key.
   * 
   * @param name
   *          parameter name
   * @return file, or null
   */
  public File getFile(String name)
  {
    List<File> files = _hashFiles.get(name);
    if (files == null || files.isEmpty()) {
      return null;
    }
    return files.get(0);
  }

  /**
   * Resolves the field to the submitted file name, then looks that name up. Two fields uploading
   * files with the same name share one list, and both get its first entry.
   */
  public File getFileFromParameterName(String name)
  {
    String fileName = getParameter(name);
    List<File> files = _hashFiles.get(fileName);
    if (files == null || files.isEmpty()) {
      return null;
    }
    return files.get(0);
  }

  /**
   * Gets the value of requested parameter.
   * 
   * @param name
   *          parameter name
   * @return array of zero or more items, or null if the parameter is absent
   */
  public String[] getParameterValues(String name)
  {
    List<String> params = getParameterMap().get(name);
    if (params == null) {
      return null;
    }
    return params.toArray(new String[params.size()]);
  }

  /**
   * Determins whether a parameter was present in the request.
   * 
   * @param name
   *          parameter name
   * @return true or false
   */
  public boolean hasParameter(String name)
  {
    return getParameterMap().containsKey(name);
  }

  /**
   * Gets a list of files with the given name.
   * 
   * @param name
   *          parameter name
   * @return file, or null
   */
  public File[] getFiles(String name)
  {
    List<File> files = _hashFiles.get(name);
    if (files == null || files.isEmpty()) {
      return null;
    }
    return files.toArray(new File[files.size()]);
  }

  /**
   * Adds a file.
   * 
   * @param name
   *          parameter name
   * @param file
   *          file data
   */
  private void addFile(String name, File file)
  {
    List<File> files = _hashFiles.get(name);
    if (files == null) {
      files = new ArrayList<File>();
      _hashFiles.put(name, files);
    }
    files.add(file);
  }

  /**
   * Adds a file with the parameter name
   * 
   * @param name
   *          the parameter name
   * @param file
   *          file data
   */
  private void addFileParameter(String name, File file)
  {
    List<File> files = _paramToFiles.get(name);
    if (files == null) {
      files = new ArrayList<File>();
      _paramToFiles.put(name, files);
    }
    files.add(file);
  }

  /**
   * Returns all files_Parameter names, File objects pairs.
   * 
   * This is meant to be like getParameterValues(). However, for backwards compatibility, it returns
   * null if there are no files with the given name.
   * 
   * @param name
   *          the name of the parameters portion for the files attributes.
   * 
   * @return the files added under the parameter name, or null if there are none
   */
  public File[] getAllFileParameters(String name)
  {
    List<File> files = _paramToFiles.get(name);
    if (files == null || files.isEmpty()) {
      return null;
    }
    return files.toArray(new File[files.size()]);
  }

  /**
   * Adds a parameter call from an HTTP request.
   * 
   * @param name
   *          parameter name
   * @param value
   *          parameter value
   */
  public void addParameter(String name, String value)
  {
    List<String> params = getParameterMap().get(name);
    if (params == null) {
      params = new ArrayList<String>();
      getParameterMap().put(name, params);
    }
    params.add(value);
  }

  /**
   * Adds a file from an HTTP request.
   * 
   * 
   * @param fieldName
   *          form field name
   * @param fileName
   *          file name
   * @param file
   *          file
   */
  public void addFile(String fieldName, String fileName, File file)
  {
    // All three maps are updated together: the field records the file name, the file name maps to
    // the file, and the field maps to the file. The getters rely on this.
    addParameter(fieldName, fileName);
    addFile(fileName, file);
    addFileParameter(fieldName, file);
  }

  public static void setRequestInstance(HttpServletRequest req, MultipartRequest mr)
  {
    // Null is rejected, because getRequestInstance uses null to mean the request is not stored.
    if (mr == null) throw new IllegalArgumentException();
    req.setAttribute(MULTIPART_TKN, mr);
  }

  /**
   * Gets the MultipartRequest stored with setRequestInstance().
   * 
   * @param req
   *          the request
   * @return the multipart request, or <b>null</b> if not found
   */
  public static MultipartRequest getRequestInstance(HttpServletRequest req)
  {
    if(null == req)
    {
      return null;
    }
    
    return (MultipartRequest) req.getAttribute(MULTIPART_TKN);
  }
}
