/*
 * Names a picker's file-path form element by appending "_CSFile" to the picker name, and maps such
 * element names back to the picker name.
 */
package blackboard.servlet.util;

public class FormFileInputUtil {
  private static final String CS_FILE_NAME = "CSFile";

  public static String getFilePathParameterName(String pickerName) {
    return pickerName + "_" + CS_FILE_NAME;
  }

  public static String getCSFileMonicker() {
    return CS_FILE_NAME;
  }

  public static boolean isElementCSFile(String name) {
    return null == name ? false : name.contains("_" + CS_FILE_NAME);
  }

  public static String getElementFromCSFile(String name) {
    if (!isElementCSFile(name)) {
      return name;
    }

    // Cuts at the first "_CSFile" found, so "upload_CSFile" yields "upload".
    return name.substring(0, name.indexOf("_" + CS_FILE_NAME));
  }
}
