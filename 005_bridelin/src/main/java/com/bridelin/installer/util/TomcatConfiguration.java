/*
 * Drives a console menu that edits a bundled Tomcat server's settings, writing each answer
 * straight onto the BundledServer passed to the constructor. askQuestions loops over printMenu and
 * one question per choice until the user exits, the input is empty or the reader closes. It then
 * insists on a non-blank admin password and on an OS/JVM architecture setting that matches the
 * running system. The architecture is stored as a flag file in the server's bin folder. Choosing
 * one deletes the old flag and service files, copies the x86- or x64-prefixed service files over
 * the plain names, and then creates the new flag.
 */
package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.engine.TomcatInfoImpl;
import com.bridelin.storageServer.api.installer.BundledServer;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Encapsulates logic for dealing with configuration of a bundled Tomcat server
 * from the console installer.
 */
public class TomcatConfiguration
{

  static {
    // Runs once when the class is loaded and registers this class's identifier string with
    // ClassVersionCache.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/TomcatConfiguration.java#51 $");
  }


  // Flags that indicate whether or not the user has chosen to discard their changes made to the properties of server
  private boolean m_discardChanges;

  // Server whose configuration is being edited
  private BundledServer m_server;

  // Menu items
  private static final int INVALID                    = 0;
  private static final int JAVA_HOME                  = 1;
  private static final int ADMIN_USER                 = 2;
  private static final int ADMIN_REALM                = 3;
  private static final int ADMIN_PASS                 = 4;
  private static final int LISTEN_PORT                = 5;
  private static final int SHUTDOWN_PORT              = 6;
  private static final int ENABLE_REMOTEADMIN         = 7;
  private static final int VM_MAX_HEAPSIZE            = 8;
  private static final int VM_BIT_ARCHITECTURE        = 9;
  private static final int EXIT_DISCARD               = 10;
  /**
   * Menu numbers double as switch cases, and askQuestions accepts only values above INVALID up to
   * EXIT_SAVE, so EXIT_SAVE must stay the highest number if items are added.
   */
  private static final int EXIT_SAVE                  = 11;

  /**
   * Eight spaces; printMenu uses the first six for the title, four for item captions and all eight
   * for current values.
   */
  private static final String IND = "        ";

  // Prefix names for files which are needed to run Tomcat as a service.
  private static final String X86_PREFIX = "x86";
  /**
   * Prepended to TOMCAT6EXE or TCNATIVE1DLL to name the source copy in the bin folder, e.g.
   * "x64tomcat6.exe", and followed by ".flag" to name the flag file, e.g. "x64.flag".
   */
  private static final String X64_PREFIX = "x64";

  // Extension of the flag file marking the chosen OS and JVM architecture.
  private static final String FLAG_FILE_EXTENSION = "flag";

  // Name of files which are used to run Tomcat as a service.
  private static final String TOMCAT6EXE = "tomcat6.exe";
  private static final String TCNATIVE1DLL = "tcnative-1.dll";

  /**
   * Answers are applied to this object as soon as each question is answered, so choosing to
   * discard only changes the return value of askQuestions; values already set remain on the
   * object.
   */
  public TomcatConfiguration(BundledServer p_server)
  {
    m_server = p_server;
  }

  /**
   * Displays a menu and prompts the user about various items to configure
   * their Tomcat server
   *
   * @return true if configuration was successful, false if the user chose to
   *         discard the changes
   */
  public boolean askQuestions(SafeBufferedReader p_reader)
    throws IOException, BridelinException
  {
    // Repeat the menu selection until the user is finished (by choosing
    // to exit or specifying empty input)
    int l_choice;
    Question l_question;
    // Each pass prints the menu with the current values re-read from the server, so an edit made
    // in one pass shows in the next.
    do
    {
      // Display the menu
      printMenu();

      // Validate user's entry - an empty entry means exit without saving
      String l_num = InstallerUtil.trimString(p_reader.readLine());
      // Null from the reader or blank input is treated as the discard choice, which matches the
      // "[10]" default shown by printMenu.
      if(l_num == null || l_num.length() == 0)
      {
        l_choice = EXIT_DISCARD;
      }
      else
      {
        try
        {
          l_choice = Integer.parseInt(l_num);
        }
        catch(NumberFormatException l_nfe)
        {
          // Non-numeric input prints an error and loops again; numbers out of range fall through
          // the range check silently and also loop.
          l_choice = INVALID;
          InstallerUtil.println("INVALID_CHOICE");
        }
      }

      // If choice is valid, ask chosen question
      if(l_choice > INVALID && l_choice <= EXIT_SAVE)
      {
        // The choice is logged before acting; false is passed for the second argument, while
        // password answers are collected by Question with setIsPassword.
        InstallerUtil.logResponse(Integer.toString(l_choice), false);
        switch(l_choice)
        {
          case JAVA_HOME:
            l_question = new Question("ENTER_PATH_TO_JDK");
            l_question.setDefault(getJDKHome());
            m_server.getJDKHome().setValue(l_question.ask());
            break;
          // Changing the username re-sets the whole credential triple with the current realm, so a
          // new password is always asked for here.
          case ADMIN_USER:
            l_question = new Question("ENTER_USERNAME_ADMIN_TOOL");
            l_question.setDefault(getAdminUsername());
            String l_username = l_question.ask();
            l_question = new Question("ENTER_PASSWORD_ADMIN_TOOL");
            l_question.setIsPassword(true);
            String l_password = l_question.ask();
            String l_adminRealm = getAdminRealm();
            m_server.setAdminCredentialsTextPassword(l_adminRealm, l_username, l_password);
            break;
          // Same pattern as the username case, but keeps the current username and replaces the
          // realm.
          case ADMIN_REALM:
            l_question = new Question("TC_ENTER_REALM_ADMIN_TOOL");
            l_question.setDefault(getAdminRealm());
            l_adminRealm = l_question.ask();
            l_question = new Question("ENTER_PASSWORD_ADMIN_TOOL");
            l_question.setIsPassword(true);
            l_password = l_question.ask();
            l_username = getAdminUsername();
            m_server.setAdminCredentialsTextPassword(l_adminRealm, l_username, l_password);
            break;
          case ADMIN_PASS:
            l_question = new Question("ENTER_PASSWORD_ADMIN_TOOL");
            l_question.setIsPassword(true);
            m_server.setAdminCredentialsTextPassword(getAdminRealm(), getAdminUsername(), l_question.ask());
            break;
          case LISTEN_PORT:
            int l_currentPort = getHTTPPort();
            l_question = new Question("TC_ENTER_HTTP_PORT");
            l_question.setDefault("" + l_currentPort);
            // askInt is given a message key for invalid input; the port is only written when it
            // differs from the current value, e.g. accepting the default 8080 leaves the server
            // untouched.
            int l_newPort = l_question.askInt("JDBC_PORT_NOT_VALID");
            if(l_newPort != l_currentPort)
              m_server.getHTTPPort().setValue(l_newPort);
            break;
          case SHUTDOWN_PORT:
            // Only TomcatInfoImpl exposes a shutdown port, so for other server types this choice
            // behaves like an invalid entry.
            if(! (m_server instanceof TomcatInfoImpl))
            {
              InstallerUtil.println("INVALID_CHOICE");
            }
            else
            {
              int l_iCurShutdownPort = getShutdownPort();
              l_question = new Question("TC_ENTER_HTTP_PORT");
              l_question.setDefault("" + l_iCurShutdownPort);
              int l_iNewShutdownPort = l_question.askInt("JDBC_PORT_NOT_VALID");
              if(l_iNewShutdownPort != l_iCurShutdownPort)
                ((TomcatInfoImpl)m_server).getShutdownPort().setValue(l_iNewShutdownPort);
            }
            break;
          case ENABLE_REMOTEADMIN:
            // Flips the stored boolean; a missing value reads as false, so the first toggle sets
            // it to true.
            m_server.getAutoReloadOfChanges().setValue(!isRemoteAdminEnabled());
            break;
          case VM_MAX_HEAPSIZE:
            l_question = new Question("TC_ENTER_VM_MAX_HEAPSIZE");
            l_question.setDefault(getMaxHeapSize());
            String l_response = l_question.ask();
            // "0" stores the marker TC_DEFAULT instead of a number; any other input is parsed and
            // re-formatted, so "0512" is stored as "512", and non-numeric input leaves the value
            // unchanged after an error.
            if(l_response.equals("0"))
            {
              m_server.getMaximumJavaHeapSize().setValue("TC_DEFAULT");
            }
            else
            {
              try
              {
                // Just want to validate it is a number
                m_server.getMaximumJavaHeapSize().setValue(Integer.toString(Integer.parseInt(l_response)));
              }
              catch(NumberFormatException l_nfe)
              {
                InstallerUtil.println("TC_SIZE_NOT_VALID",l_response);
              }
            }
            break;
          case VM_BIT_ARCHITECTURE:
            // Only offered on Windows, matching printMenu, which shows this row only on Windows.
            if (isWindows())
            {
              doPrintOsAndJvmArchitectureMenuItem();
            }
            break;
          case EXIT_DISCARD:
            // Only this case sets the flag; choosing EXIT_SAVE, or the reader closing, leaves it
            // false, so the checks below run in those cases.
            m_discardChanges = true;
            break;
          default:
            break;
        }
      }
    }
    while(l_choice != EXIT_DISCARD && l_choice != EXIT_SAVE && ! p_reader.isClosed());

    // Only check the password if user has chosen to save and not discard changes.
    l_question = new Question("ENTER_PASSWORD_ADMIN_TOOL");
    l_question.setIsPassword(true);
    // Repeats until a non-blank password is entered, keeping the current realm and username.
    while(m_server. isAdminPasswordBlank() && ! m_discardChanges)
    {
      InstallerUtil.println("TC_ADMIN_PASSWORD_BLANK");
      m_server.setAdminCredentialsTextPassword(getAdminRealm(),getAdminUsername(),l_question.ask());
    }

    // Repeat the prompt if the user saves changes but the OS and JVM
    // architecture settings do not match the running system.
    while(! this.isTomcatAsServiceSettingsOK() && ! m_discardChanges)
    {
      InstallerUtil.println("XM_OS_AND_JVM_SETTINGS_NOT_CORRECT");
      doPrintOsAndJvmArchitectureMenuItem();
    }
    // A false result tells the caller the user chose to discard; files changed by the architecture
    // choice stay changed either way.
    if(m_discardChanges)
    {
      return false;
    }
    return true;
  }

  /**
   * Private methods to retrieve values from the server object that may contain
   * null data.
   *
   */

  private String getJDKHome()
  {
    // A missing JDK home reads as an empty string, so the menu shows "[]" and the question has an
    // empty default.
    try
    {
      return m_server.getJDKHome().getValue();
    }
    catch(NoValueException l_nve)
    {
      return "";
    }
  }

  /**
   * Any BridelinException is swallowed and an empty username returned, so callers that re-set
   * credentials still get a non-null value.
   */
  private String getAdminUsername()
  {
    try
    {
      return m_server.getAdminUsername();
    }
    catch(BridelinException l_nve)
    {
      CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",l_nve);
      return "";
    }
  }

  private String getAdminRealm()
  {
    try
    {
      return m_server.getAdminRealm();
    }
    catch(BridelinException l_nve)
    {
      CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",l_nve);
      return "";
    }
  }

  private boolean isRemoteAdminEnabled()
  {
    try
    {
      return m_server.getAutoReloadOfChanges().getValue();
    }
    catch(NoValueException l_nve)
    {
      return false;
    }
  }

  /**
   * Falls back to 8080 when the port cannot be read; printMenu shows TC_DISABLED only when the
   * value is -1.
   */
  private int getHTTPPort()
  {
    try
    {
      return m_server.getHTTPPort().getValue();
    }
    catch(BridelinException l_nve)
    {
      CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",l_nve);
      return 8080;
    }
  }

  /**
   * Returns the shutdown port of a Tomcat server, -1 if the server is not
   * Tomcat, or 8005 if the value cannot be read.
   */
  private int getShutdownPort()
  {
    // The -1 result for non-Tomcat servers makes printMenu show TC_DISABLED for the shutdown port
    // row.
    if(! (m_server instanceof TomcatInfoImpl))
    {
      return -1;
    }

    try
    {
      return ((TomcatInfoImpl)m_server).getShutdownPort().getValue();
    }
    catch(BridelinException l_nve)
    {
      CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",l_nve);
      return 8005;

    }
  }

  private String getMaxHeapSize()
  {
    try
    {
      return m_server.getMaximumJavaHeapSize().getValue();
    }
    catch(BridelinException l_nve)
    {
      CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",l_nve);
      return "";
    }
  }

  /**
   * The three captions are passed in enum declaration order, so option n maps to
   * OsAndJvmArchitecture.values()[n - 1]; e.g. entering 3 selects WINDOWS_WITH_64BIT_JVM.
   */
  private void doPrintOsAndJvmArchitectureMenuItem()
          throws IOException
  {
    Question l_question = new Question("XM_TC_ENTER_VM_BIT_ARCHITECTURE",new String[]{
            OsAndJvmArchitecture.NON_WINDOWS_OS.toString(),
            OsAndJvmArchitecture.WINDOWS_WITH_32BIT_JVM.toString(),
            OsAndJvmArchitecture.WINDOWS_WITH_64BIT_JVM.toString()});
    l_question.setDefault(getOsAndJvmArchitecture().toString());
    int l_optionNumber = l_question.askInt("XM_TC_VM_ARCHITECTURE_NOT_VALID");
    // Re-asks until the number lies between 1 and the number of enum constants, so the index below
    // cannot go out of bounds.
    while (l_optionNumber <= 0 || l_optionNumber > OsAndJvmArchitecture.values().length)
    {
      InstallerUtil.println("XM_TC_VM_ARCHITECTURE_NOT_VALID", String.valueOf(l_optionNumber));
      l_optionNumber = l_question.askInt("XM_TC_VM_ARCHITECTURE_NOT_VALID");
    }
    // Applied immediately: flag and service files in the bin folder are rewritten before the menu
    // returns.
    OsAndJvmArchitecture l_chosenOption = OsAndJvmArchitecture.values()[l_optionNumber - 1];
    setOsAndJvmArchitecture(l_chosenOption);
  }


  private boolean isTomcatAsServiceSettingsOK()
  {
    OsAndJvmArchitecture l_currentOsAndJvmArchitecture = this.getOsAndJvmArchitecture();
    // True when a Windows option is stored on a Windows host, or NON_WINDOWS_OS is stored on a
    // non-Windows host; e.g. a Windows host with no flag file reads as NON_WINDOWS_OS and fails
    // the check, forcing a choice in askQuestions.
    return (OsAndJvmArchitecture.WINDOWS_WITH_32BIT_JVM == l_currentOsAndJvmArchitecture ||
            OsAndJvmArchitecture.WINDOWS_WITH_64BIT_JVM == l_currentOsAndJvmArchitecture)
            && this.isWindows() ||
            (OsAndJvmArchitecture.NON_WINDOWS_OS == l_currentOsAndJvmArchitecture
                    && !isWindows());
  }


  /**
   * Derives the setting from the bin folder's contents rather than from the server object; with no
   * bin folder or no flag file the result is NON_WINDOWS_OS.
   */
  private OsAndJvmArchitecture getOsAndJvmArchitecture()
  {
    File l_serverBin = this.getServerBinFolder();
    if (l_serverBin != null)
    {
      File[] l_flagFiles = l_serverBin.listFiles(new FlagFileFilter());
      if (l_flagFiles.length == 0)
      {
        return OsAndJvmArchitecture.NON_WINDOWS_OS;
      }
      else
      {
        // Expecting only one file flag
        File l_flagFile = l_flagFiles[0];
        // Only the first listed flag file is examined; setOsAndJvmArchitecture deletes all flags
        // before creating one, so normally at most one exists.
        if (l_flagFile != null && OsAndJvmArchitecture.WINDOWS_WITH_32BIT_JVM.getFlagFileName().equals(l_flagFile.getName()))
        {
          return OsAndJvmArchitecture.WINDOWS_WITH_32BIT_JVM;
        }
        else if (l_flagFile != null && OsAndJvmArchitecture.WINDOWS_WITH_64BIT_JVM.getFlagFileName().equals(l_flagFile.getName()))
        {
          return OsAndJvmArchitecture.WINDOWS_WITH_64BIT_JVM;
        }
        else
        {
          return OsAndJvmArchitecture.NON_WINDOWS_OS;
        }
      }
    }
    else
    {
      return OsAndJvmArchitecture.NON_WINDOWS_OS;
    }
  }


  /**
   * Removes existing flags and service files first, so choosing NON_WINDOWS_OS leaves neither; a
   * Windows choice then copies both prefixed files and only afterwards creates the flag.
   */
  private void setOsAndJvmArchitecture(OsAndJvmArchitecture p_architecture)
    throws IOException
  {
    // Delete all flag files (if any) from the server bin directory
    File l_serverBin = this.getServerBinFolder();
    if (l_serverBin != null)
    {
      // The flags are removed before the new one is created so that createNewFile below does not
      // find an old file of the same name.
      File[] l_flagFiles = l_serverBin.listFiles(new FlagFileFilter());
      for (File l_flagFile : l_flagFiles)
      {
        l_flagFile.delete();
      }
      // If file exists, delete file
      this.doDeleteFilesNeededToRunTomcatAsService();
      // If a Windows architecture was chosen
      if (
              (p_architecture.equals(OsAndJvmArchitecture.WINDOWS_WITH_32BIT_JVM) ||
                      p_architecture.equals(OsAndJvmArchitecture.WINDOWS_WITH_64BIT_JVM)
              )
                      &&
                      doCopyFile(p_architecture, TOMCAT6EXE) && doCopyFile(p_architecture, TCNATIVE1DLL)
              )
      {
        // Create a flag file in the server bin directory
        File l_flagFile = new File(this.getServerBinFolder(), p_architecture.getFlagFileName());
        // Reached only when both copies succeeded; the && short-circuits, so if the exe copy fails
        // the dll is not copied, no flag is written and the setting reads back as NON_WINDOWS_OS.
        if (!l_flagFile.createNewFile())
        {
          // Cannot create flag file, so remove the copied service files again.
          this.doDeleteFilesNeededToRunTomcatAsService();
          String l_errorMessage = InstallerUtil.getTranslatedString("XM_TC_CANNOT_CHANGE_TOMCAT_SERVICE_ENVIRONMENT", p_architecture.toString());
          InstallerUtil.println(l_errorMessage);
          InstallerUtil.logln(l_errorMessage);
        }
      }
    }
  }


  /**
   * Re-evaluated on every call from the server home and the Tomcat base directory; null means the
   * folder is absent or not a directory, and every caller then skips its file work.
   */
  private File getServerBinFolder()
  {
    File l_serverHome = new File(m_server.getBridelinHome(), InstallerUtil.getTomcatBaseDir());
    File l_serverBin = new File(l_serverHome, "bin");
    if (l_serverBin.exists() && l_serverBin.isDirectory())
    {
      return l_serverBin;
    }
    return null;
  }

  /**
   * Case-insensitive substring test on the os.name system property; a missing property counts as
   * non-Windows.
   */
  private boolean isWindows()
  {
    return System.getProperty("os.name", "").toUpperCase().indexOf("WINDOWS") > -1;
  }


  /**
   * Returns true only when the prefixed source existed, was copied over the plain name and the
   * destination then exists; every failure prints and logs a translated message and returns false,
   * while copy I/O errors propagate as IOException.
   */
  private boolean doCopyFile(OsAndJvmArchitecture p_architecture, String p_fileName)
    throws IOException
  {
    // E.g. WINDOWS_WITH_32BIT_JVM and TCNATIVE1DLL give the source name "x86tcnative-1.dll",
    // copied onto "tcnative-1.dll".
    String l_sourceFileName = p_architecture.getPrefix() + p_fileName;
    File l_serverBin = this.getServerBinFolder();
    File l_sourceFile = null;
    File l_destinationFile = null;
    if (l_serverBin != null)
    {
      l_sourceFile = new File(l_serverBin, l_sourceFileName);
      l_destinationFile = new File(l_serverBin, p_fileName);
    }

    if (l_sourceFile == null)
    {
      String l_errorMessage =  InstallerUtil.getTranslatedString("XM_TC_MISSING_FILE", l_sourceFileName);
      InstallerUtil.println(l_errorMessage);
      InstallerUtil.logln(l_errorMessage);
    }
    else
    {
      // Copy the architecture specific file within the server bin directory
      if (!l_sourceFile.exists())
      {
        String l_errorMessage = InstallerUtil.getTranslatedString("XM_TC_MISSING_FILE", l_sourceFile.getAbsolutePath());
        InstallerUtil.println(l_errorMessage);
        InstallerUtil.logln(l_errorMessage);
      }
      else
      {
        if (l_destinationFile != null)
        {
          FileUtils.copyFile(l_sourceFile, l_destinationFile);
          return l_destinationFile.exists();
        }
        else
        {
          String l_errorMessage = InstallerUtil.getTranslatedString("XM_TC_CANNOT_CREATE_FILE", p_fileName);
          InstallerUtil.println(l_errorMessage);
          InstallerUtil.logln(l_errorMessage);
        }
      }
    }
    return false;
  }

  /**
   * Removes the plain-named copies only; the prefixed originals stay in the bin folder so a later
   * architecture choice can copy them again.
   */
  private void doDeleteFilesNeededToRunTomcatAsService()
  {
    File l_serverBin = this.getServerBinFolder();
    if (l_serverBin != null)
    {
      File l_tomcat6Exe = new File(l_serverBin, TOMCAT6EXE);
      if (l_tomcat6Exe != null && l_tomcat6Exe.exists())
      {
        l_tomcat6Exe.delete();
      }
      File l_tcnative1Dll = new File(l_serverBin, TCNATIVE1DLL);
      if (l_tcnative1Dll != null && l_tcnative1Dll.exists())
      {
        l_tcnative1Dll.delete();
      }
    }
  }


  /**
   * Prints the menu for this Tomcat server
   *
   */
  private void printMenu() throws IOException
  {
    // Captions are message keys that InstallerUtil prints; the item numbers the user types are not
    // printed here.
    InstallerUtil.println();
    InstallerUtil.print(IND.substring(0,6));
    InstallerUtil.println("TC_CONFIGURE");
    InstallerUtil.println();

    InstallerUtil.print(IND.substring(0,4));
    InstallerUtil.println("TC_JAVA_HOME");
    InstallerUtil.println(IND + "[" + getJDKHome() + "]");

    InstallerUtil.print(IND.substring(0,4));
    InstallerUtil.println("TC_ADMIN_USER");
    InstallerUtil.println(IND + "[" + getAdminUsername() + "]");

    InstallerUtil.print(IND.substring(0,4));
    InstallerUtil.println("TC_ADMIN_REALM");
    InstallerUtil.println(IND + "[" + getAdminRealm() + "]");

    InstallerUtil.print(IND.substring(0,4));
    InstallerUtil.println("TC_ADMIN_PASS");

    InstallerUtil.print(IND.substring(0,4));
    InstallerUtil.println("TC_LISTEN_PORT");
    InstallerUtil.print(IND + "[");
    // A fallback port of 8080 is shown as a number; only -1 shows as disabled.
    InstallerUtil.print( getHTTPPort() == -1 ? "TC_DISABLED" : "" + getHTTPPort());
    InstallerUtil.println("]");

    InstallerUtil.print(IND.substring(0,4));
    InstallerUtil.println("TC_SHUTDOWN_PORT");
    InstallerUtil.print(IND + "[");
    InstallerUtil.print( getShutdownPort() == -1 ? "TC_DISABLED" : "" + getShutdownPort());
    InstallerUtil.println("]");

    InstallerUtil.print(IND.substring(0,4));
    InstallerUtil.println("TC_ENABLE_REMOTEADMIN");
    InstallerUtil.print(IND + "[");
    InstallerUtil.print(isRemoteAdminEnabled() ? "TC_ENABLED" : "TC_DISABLED");
    InstallerUtil.println("]");

    InstallerUtil.print(IND.substring(0, 4));
    InstallerUtil.println("TC_VM_MAX_HEAPSIZE");
    InstallerUtil.print(IND + "[");
    InstallerUtil.print(getMaxHeapSize());
    InstallerUtil.println("]");

    // Shown only on Windows, and read from the flag files each time the menu is printed.
    if (isWindows())
    {
      InstallerUtil.print(IND.substring(0, 4));
      InstallerUtil.println("XM_TC_VM_BIT_ARCHITECTURE");
      InstallerUtil.print(IND + "[");
      InstallerUtil.print(getOsAndJvmArchitecture().toString());
      InstallerUtil.println("]");
    }

    InstallerUtil.print(IND.substring(0,4));
    InstallerUtil.println("TC_RETURN");

    InstallerUtil.print(IND.substring(0,4));
    InstallerUtil.println("TC_RETURNSAVE");

    // The bracketed default matches askQuestions, where empty input means EXIT_DISCARD.
    InstallerUtil.print("  [" + EXIT_DISCARD + "]: ");
  }

  /**
   * Inner class describing an OS and JVM architecture choice for running
   * Tomcat as a service
   */
  private enum  OsAndJvmArchitecture
  {
    /**
     * Captions are translated once, when the enum is first used; declaration order defines the
     * numbering of the architecture question.
     */
    NON_WINDOWS_OS(InstallerUtil.getTranslatedString("XM_TC_NON_WINDOWS"), ""),
    WINDOWS_WITH_32BIT_JVM(InstallerUtil.getTranslatedString("XM_TC_WINDOWS_AND_32BIT_JVM"), X86_PREFIX),
    WINDOWS_WITH_64BIT_JVM(InstallerUtil.getTranslatedString("XM_TC_WINDOWS_AND_64BIT_JVM"), X64_PREFIX);

    // Caption that will be shown to user
    private final String m_name;

    // Prefix of the architecture specific file names
    private final String m_prefix;

    private OsAndJvmArchitecture(String p_name, String p_prefix)
    {
      m_name = p_name;
      m_prefix = p_prefix;
    }

    public String toString()
    {
      return m_name;
    }

    /**
     * NON_WINDOWS_OS has no prefix, so it yields no real file name, and FlagFileFilter matches
     * only the two Windows flag names.
     */
    public String getFlagFileName()
    {
      if (!"".equals(m_prefix))
      {
        return m_prefix + "." + FLAG_FILE_EXTENSION;
      }
      return "";
    }

    public String getPrefix()
    {
      return m_prefix;
    }
  }

  /**
   * Inner class to filter out flag files
   */
  private static class FlagFileFilter
          implements FileFilter
  {
    /**
     * Accepts a file by exact name match on "x86.flag" or "x64.flag", regardless of whether it is
     * a directory.
     */
    public boolean accept(File p_file)
    {
      if (OsAndJvmArchitecture.WINDOWS_WITH_32BIT_JVM.getFlagFileName().equals(p_file.getName()) ||
              OsAndJvmArchitecture.WINDOWS_WITH_64BIT_JVM.getFlagFileName().equals(p_file.getName()))
      {
        return true;
      }
      return false;
    }
  }
}
