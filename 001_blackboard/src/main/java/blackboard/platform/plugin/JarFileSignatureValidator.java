package blackboard.platform.plugin;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.util.IOUtil;
import blackboard.util.zip.ZipUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * This class verifies a jar file.
 *
 */
public class JarFileSignatureValidator {

  /**
   * Shared singleton: the trusted certificates it loads are kept for every later caller.
   */
  public static IFactory<JarFileSignatureValidator> Factory = SingletonFactory.getFactory(JarFileSignatureValidator.class);
  
  /**
   * Verify the cert in the JAR file is signed by a known CA in the certificates directory.
   * An exception is thrown if no valid signature exists.
   * @param f A JAR file to be verified.
   * @throws IOException
   * @throws CertificateException
   */
  public void verifySingleJarFile(File f, File certDirectory) throws IOException, CertificateException
  {
      // The trusted set is loaded only once. After the first load, the certDirectory passed in on
      // later calls is not read again.
      if(null == _trustedCaCerts) {
          setTrustedCaCerts(certDirectory);
      }
      verifySingleJarFile(f);
  }
    
  public void verifySingleJarFile(File f) throws IOException, CertificateException
  {
      JarFile jf = null;
      try { 
          jf = new JarFile(f); 
          verifySingleJarFile(jf);
      }
      finally { ZipUtil.Default.silentClose(jf); }
  }

  private List<X509Certificate> _trustedCaCerts;
  
  private void setTrustedCaCerts(File certDirectory) throws CertificateException, IOException {
      if(null == _trustedCaCerts) {
        // Capacity 1 is only an initial size; addAll grows the list as needed.
        _trustedCaCerts = new ArrayList<X509Certificate>(1);
      }
      _trustedCaCerts.addAll(loadCertificates(certDirectory));
  }
  
  /**
   * This method is only invoked internal to this class, other code must call verifySingleJarFile(File)
   * @param jf
   * @throws IOException
   * @throws SecurityException
   */
  private void verifySingleJarFile(JarFile jf) throws IOException, CertificateException
  {
      
      // With no directory given earlier, certificates come from config/internal/certs under the
      // Blackboard directory.
      if(null == _trustedCaCerts) {
          // load all certs in BLACKBOARD_HOME/config/internal/certs
          ConfigurationService configService = ConfigurationServiceFactory.getInstance();
          File bbDir = configService.getBlackboardDir();
          File certDirectory = new File(bbDir, "config/internal/certs");
          setTrustedCaCerts(certDirectory);
      }
      
      // A jar without a manifest is rejected outright as unsigned.
      if (null == jf.getManifest()) {
        throw new SecurityException(jf.getName() + " is not signed!");
      }
      
      // make sure manifest hasn't been tampered with
      // a common attack is to just modify this signature and not the class files.
      byte[] buffer = new byte[8192];
      List<JarEntry> entries = new ArrayList<JarEntry>();
      Enumeration<JarEntry> entryEnum = jf.entries();
      // Each entry must be read to the end: JarFile checks digests while reading, and an entry's
      // certificates are available only after its stream is fully consumed. That is why
      // certificates are collected in a second loop.
      while (entryEnum.hasMoreElements()) {
          JarEntry je = entryEnum.nextElement();
          entries.add(je);
          InputStream is = jf.getInputStream(je);
          while( -1 != is.read(buffer, 0, buffer.length) ) {
              // we just read. this will throw a security exception
              // if signature/digest check fails
          }
          is.close();
      }
      ZipUtil.Default.silentClose(jf);
      
      // Check to see if all the plugin's entries are signed by the same signer cert used to sign the webapp
      for (JarEntry entry : entries) {
          // Directories are skipped. Unsigned entries are allowed only when they sit directly in
          // the "META-INF/" directory.
          if (entry.isDirectory()) continue;
          
          // Every file must be signed except files directly in META-INF.
          Certificate[] certs = entry.getCertificates();
          if (null == certs || 0 == certs.length)
          {
              if(entry.getName().startsWith("META-INF/") && entry.getName().indexOf('/', 9) < 0)
                  continue;
              else {
                  String msg = "%s has unsigned class files (%s)";
                  throw new SecurityException(String.format(msg, jf.getName(), entry.getName()));
              }
          }
          
          boolean trusted = false;
          // One trusted signer is enough. A signer's chain is walked up from its own certificate
          // only while each certificate was signed by the next one.
          for (CodeSigner signer : entry.getCodeSigners()) {
              List<? extends Certificate> chain = signer.getSignerCertPath().getCertificates();
              for (int i = 0; i < chain.size() && !trusted; i++) {
                  X509Certificate x509Cert = (X509Certificate) chain.get(i);
                  if (i > 0) {
                      try {
                          chain.get(i - 1).verify(x509Cert.getPublicKey());
                      }
                      catch (Exception e) {
                          break;
                      }
                  }
                  trusted = isTrusted(x509Cert, _trustedCaCerts);
              }
              if (trusted) break;
          }
          
          if (!trusted) {
              String msg = "%s is not signed by a trusted signer!"; 
              throw new SecurityException(String.format(msg, jf.getName()));
          }
      }
      
  }

  /**
   * Is the certificate in the CA pool (white-list) or has it been signed by a
   * certificate in that pool.
   * 
   * @param cert
   * @param trustedCaCerts
   * @return true or false depending on whether or not the certificate is white-listed
   * OR has been signed by a trusted CA.
   */
  private boolean isTrusted(X509Certificate cert, List<X509Certificate> trustedCaCerts) {
      // first pass - is it white-listed?
      for (X509Certificate trustedCaCert : trustedCaCerts) {
          // First pass: an exact match with a whitelisted certificate, where the subject DN is
          // compared first and then the whole certificate.
          if (cert.getSubjectDN().equals(trustedCaCert.getSubjectDN())) {
              // does character by character check in cases there are two certs with same subject DN
              // - This is an almost-can't-happen scenario. The certs both match and signed the same
              //   way, but there are two of them in the cert store.
              if (cert.equals(trustedCaCert)) {
                  return true;
              }
          }
      }      
      
      // second pass - has a white-listed certificate signed it?
      for (X509Certificate trustedCaCert : trustedCaCerts) {
          // see if it is direct signed
          if (cert.getIssuerDN().equals(trustedCaCert.getSubjectDN())) {
              try {
                  // throws SignatureException if not signed by caCert
                  cert.verify(trustedCaCert.getPublicKey());
                  return true;
              }
              catch (Exception e) {}
          }
          // it is not direct signed; either it is untrusted or signed by some intermediary.
          // TODO: walk the chain. 
      }
      return false;
  }
  
  private List<X509Certificate> loadCertificates(File rootDirectory) throws IOException, CertificateException {
      List<X509Certificate> certs = new ArrayList<X509Certificate>();
      // The search goes into subdirectories recursively. If the path is not a readable directory,
      // listFiles returns null and the result is an empty list.
      File[] files = rootDirectory.listFiles(new CertificateFileFilter());
      if (files != null) {
          for (File file : files) {
              if (file.isDirectory()) {
                  certs.addAll(loadCertificates(file));    
              } else {
                  certs.add(loadCertificate(file));
              }
          }
      }
          
      return certs;
  }
  
  private X509Certificate loadCertificate(File certFile) throws IOException, CertificateException {
      X509Certificate cert;
      InputStream inStream = null;
      try {
          inStream = new FileInputStream(certFile);
          CertificateFactory cf = CertificateFactory.getInstance("X.509");
          // One unparsable .cer file throws and stops the loading of all the others.
          cert = (X509Certificate) cf.generateCertificate(inStream);
      }
      finally {
          IOUtil.silentClose(inStream);
      }
      
      return cert;
  }

  /**
   * Filter for finding *.cer files
   *
   */
  private class CertificateFileFilter implements FileFilter {
      /**
       * Accepts directories, and files with a *.cer extension.
       */
      public boolean accept(File pathname) {
          // Only names ending exactly in ".cer" are accepted, so the match is case-sensitive.
          return pathname.isDirectory() || (pathname.isFile() && pathname.getName().endsWith(".cer"));
      }
  }

}
