/*
 * Ant task that fails the build unless a jar is signed by a certificate trusted from a given
 * certificate directory. Both paths are checked for existence first. Verification goes to the
 * shared validator singleton; certificate and security failures become a BuildException that tells
 * the user how to sign the jar, while I/O failures keep their cause.
 */
package blackboard.platform.plugin;

import blackboard.util.PlatformUtil;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * This checks a jar file for a valid signature.
 *
 */
public class JarFileSignatureCheckTask extends Task {

  private File _certDirectory = null;
  private File _jarFile = null;
  /**
   * Defaults to true, so a successful check logs nothing unless quiet is set to false.
   */
  private boolean _quiet = true;

  public void setJarFile(String jarFile) { _jarFile = new File(jarFile); }

  public void setQuiet(Boolean quiet) { _quiet=quiet; }

  public void setCertDirectory(String certDirectory) { _certDirectory = new File(certDirectory); }
  
  public void execute() throws BuildException {
    checkConfiguration();
    // Built before verification so both signature-failure branches share one message listing the
    // jar path.
    String unsignedMsg = "File is not signed; please use \"build sign-library\", \"build sign-applet\", or \"build sign-b2\" to sign it:"+PlatformUtil.EOL() + "- " + _jarFile;
    try {
        // The shared validator keeps the certificates from the first directory it loads, so a
        // different directory given on a later call in the same JVM does not reload them.
        JarFileSignatureValidator.Factory.getInstance().verifySingleJarFile(_jarFile, _certDirectory);
        if(!_quiet) {
            log("Validly signed jar: " + _jarFile);
          }
    } catch (CertificateException ce) {
        log(ce, Project.MSG_ERR);
        // Only the logged exception carries the underlying detail; the BuildException holds just
        // the signing advice.
        throw new BuildException(unsignedMsg);
    }
    catch(SecurityException e) {
        log(e, Project.MSG_ERR);
        throw new BuildException(unsignedMsg);
    }
    catch (IOException e) {
      log(e, Project.MSG_ERR);
      // An I/O failure is not treated as unsigned; it is wrapped with its cause instead.
      throw new BuildException("Error checking certificate for " + _jarFile, e);
    }
  }
  
  protected void checkConfiguration() throws BuildException
  {
    // A null or nonexistent path fails, so an unset attribute stops the task before any
    // verification.
    if (null == _jarFile || !_jarFile.exists()) {
      throw new BuildException("No valid jar file specified (" + _jarFile + ")");
    }
    
    if (null == _certDirectory || !_certDirectory.exists()) {
        throw new BuildException("No valid certificate specified (" + _certDirectory + ")");
    }
  }
}
