/*
 * Applies a WebDAV ACL request body to the access control entries of one DirectoryEntry, reading
 * it with SAX. parse() first records each existing principal ACE that WebdavUtil.filterPrincipal
 * does not flag, then streams the document through startElement, characters and endElement, which
 * walk a state machine from <acl> through <ace>, <principal> and <grant>/<privilege>. Each <ace>
 * gathers a principal and eight grant flags, which endElement writes to that principal's ACE when
 * </ace> closes, dropping the principal from the removal list. When </acl> closes, every principal
 * still listed has its ACE deleted. Unexpected elements are skipped by counting nested same-name
 * tags, and rule violations travel as AclException wrapped in SAXException, which parse() unwraps.
 */
package com.bridelin.webdav.xml;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.fileSystem.AclException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XmlParserFactory;
import com.bridelin.webdav.properties.SupportedPrivilegeSetProperty;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AclDocHandler extends DefaultHandler
  {

    /**
     * Current state, one of the S_ constants; startElement moves it deeper and endElement moves it
     * back out.
     */
    private int m_parseLocation;
    private int m_oldParseLocation; //location to return to once a skipped element is closed

    /**
     * Parse states, in the nesting order of the ACL document.
     */
    private static final int S_BEGIN       = 1;
    private static final int S_ACL         = 2;
    private static final int S_ACE         = 3;
    private static final int S_PRINCIPAL   = 4;
    private static final int S_PROPERTY    = 5;
    private static final int S_HREF        = 6;
    private static final int S_GRANT       = 7;
    private static final int S_PRIVILEGE   = 8;
    private static final int S_DONE        = 9;


    /**
     * Kinds of principal an <ace> can name; the one chosen picks which ACE is written when </ace>
     * closes.
     */
    private static final int PRINCIPAL_ALL             = 1;
    private static final int PRINCIPAL_AUTHENTICATED   = 2;
    private static final int PRINCIPAL_UNAUTHENTICATED = 3;
    private static final int PRINCIPAL_SELF            = 4;
    private static final int PRINCIPAL_OWNER           = 5;
    private static final int PRINCIPAL_HREF            = 6;


    /**
     * Passed to every exception built here and to the principal lookup by URL.
     */
    private Context m_context;

    /**
     * Only stores its arguments and sets the begin state; no parsing or storage access happens
     * until parse() is called.
     */
    public AclDocHandler(InputStream p_in, DirectoryEntry p_dirEnt, Context p_context)
      {
        m_in = p_in;
        m_context = p_context;
        m_dirEnt = p_dirEnt;

        m_parseLocation    = S_BEGIN;
        m_oldParseLocation = S_BEGIN;

        m_iSkipCount       = 0; //not skipping anything

      }

    /**
     * Must be called once per handler: it creates the removal list that endElement edits, so the
     * SAX callbacks depend on it having run first.
     */
    public void parse() throws AclException, EntryPermissionDeniedException, StorageServerException, SAXException
      {
        XMLReader l_parser = XmlParserFactory.getSAXParser();
        // The handler is also the error handler, so SAX's DefaultHandler defaults apply: fatal
        // errors are rethrown while recoverable errors and warnings are ignored.
        l_parser.setContentHandler(this);
        l_parser.setErrorHandler(this);

        m_principalsToRemove = new Vector<String>();

        //first pass: collect the existing ACEs.  Every one of them that the document
        //doesn't mention is deleted when </acl> is closed.

        try
          {
            // Snapshot of the entry's ACEs before any change; each principal not named by an <ace>
            // in the document is deleted during the final sweep.
            AccessControlEntry[] l_aces = m_dirEnt.findAllPrincipalAccessControlEntry();
            for (int i=0; i<l_aces.length; i++)
              {
                String l_principalID = l_aces[i].getPrincipalID();
                // Principals that filterPrincipal flags never enter the list, so the sweep leaves
                // their ACEs alone.
                if (! WebdavUtil.filterPrincipal(l_principalID) )
                  m_principalsToRemove.add(l_principalID);
              }
          }
        catch (BridelinException l_xe)
          {
            // A failure here ends parse() before any ACE has been changed.
            throw new StorageServerException("AclDocHandler:102", l_xe, m_context);
          }

        try
          {
            // All ACE updates and deletions happen inside this call, one <ace> at a time, so an
            // error in a later <ace> leaves the earlier ones already written and the deletion
            // sweep not run.
            l_parser.parse(new InputSource(m_in));
          }
        catch (IOException l_ioe)
          {
            // Read errors from the request stream surface as StorageServerIOException.
            throw new StorageServerIOException("AclDocHandler:82", l_ioe, m_context);
          }
        catch (SAXException l_se)
          {
            // AclException and EntryPermissionDeniedException are unwrapped from the SAXException
            // that carried them out of the callbacks; any other cause, including
            // StorageServerException, reaches the caller still wrapped.
            if (l_se.getException() instanceof AclException)
              throw (AclException)l_se.getException();
            else if (l_se.getException() instanceof EntryPermissionDeniedException)
              throw (EntryPermissionDeniedException)l_se.getException();
            else
              throw l_se;
          }
      }

    /**
     * Starts skipping an element and everything inside it: the count of 1 stands for the element
     * just opened, and the name and namespace let nested elements of the same name be counted so
     * the right closing tag ends the skip.
     */
    private void setSkip(int p_Loc, String p_Local, String p_NS)
      {
        m_iSkipCount = 1;
        m_oldParseLocation = p_Loc;
        m_ignoreName = p_Local;
        m_ignoreNamespace = p_NS;
      }

    /**
     * Drives the state transitions. Only DAV: elements, plus Bridelin acl privileges inside
     * <privilege>, are recognized. Anything else in an expected position is skipped along with
     * everything inside it.
     */
    public void startElement(String p_namespaceName, String p_localName, String raw, Attributes p_atts) throws SAXException
      {
        if (m_parseLocation == S_DONE) //we've gotton through what we wanted, let's just skip all the rest
          return;

        //check for namespaces
        boolean l_bNSDav = false;
        // A missing or empty namespace counts as DAV:, so a document without namespace
        // declarations is read as DAV. The name is rewritten so the skip bookkeeping compares
        // normalized values.
        if (p_namespaceName == null || p_namespaceName.equals("") || p_namespaceName.equals("DAV:"))
          {
            l_bNSDav = true;
            p_namespaceName = "DAV:";
          }

        //ensure that we're not skipping the current block before we do anything
        if (m_iSkipCount > 0)
          {
             // Only a nested element with the same name and namespace raises the count. For
             // <x><x/></x> the count goes 1, 2, back to 1, then 0 on the outer </x>.
             if (p_localName.equals(m_ignoreName) && p_namespaceName.equals(m_ignoreNamespace))
               m_iSkipCount++;
             return;
          }



        switch(m_parseLocation)
          {

            case S_BEGIN: //expecting <acl>
              // Anything before <acl>, the root included if it is not DAV:acl, is skipped.
              if (l_bNSDav && p_localName.equals("acl"))
                m_parseLocation = S_ACL;
              else
                setSkip(m_parseLocation, p_localName, p_namespaceName);
              break;


            case S_ACL: //expecting <ace>
              // The flags are reset at each <ace>, so grants from the previous ACE never carry
              // over into this one.
              if (l_bNSDav && p_localName.equals("ace"))
                {
                  m_parseLocation = S_ACE;
                  m_principalID = null;
                  m_readable = Boolean.FALSE;
                  m_writeable = Boolean.FALSE;
                  m_deleteable = Boolean.FALSE;
                  m_permissionable = Boolean.FALSE;
                  m_inheritReadable = Boolean.FALSE;
                  m_inheritWriteable = Boolean.FALSE;
                  m_inheritDeleteable = Boolean.FALSE;
                  m_inheritPermissionable = Boolean.FALSE;
                }
              else
                setSkip(m_parseLocation, p_localName, p_namespaceName);
              break;


            case S_ACE:   //expecting <principal>, <grant>, <deny>, <invert>
              // Only grant-style ACEs are supported: <deny> fails with grant-only and <invert>
              // with no-invert.
              if (l_bNSDav && p_localName.equals("principal"))
                m_parseLocation = S_PRINCIPAL;
              else if (l_bNSDav && p_localName.equals("grant"))
                m_parseLocation = S_GRANT;
              else if (l_bNSDav && p_localName.equals("deny"))
                throw new SAXException(new AclException(Xml.DavElement(GRANT_ONLY), m_context));
              else if (l_bNSDav && p_localName.equals("invert"))
                throw new SAXException(new AclException(Xml.DavElement(NO_INVERT), m_context));
              else
                setSkip(m_parseLocation, p_localName, p_namespaceName);
              break;

            case S_PRINCIPAL: //expecting <property>, <href>, <all>, <authenticated>, <unauthenticated>, or <self>
              // Cleared for each principal child, so a value resolved from an earlier <href> is
              // not reused.
              m_principalID = null; //just in case...
              if (l_bNSDav)
                {
                  // m_sysPrincMode decides which system principals may be named: 3 allows both
                  // <all> and <authenticated>, 1 only <all>, 2 only <authenticated>, and any other
                  // value rejects both with a recognized-principal error.
                  if (p_localName.equals("all"))
                    if(m_sysPrincMode==3 || m_sysPrincMode==1)
                    {
                        m_principalType = PRINCIPAL_ALL;                        
                    }
                    else
                   {
                        throw new SAXException(new AclException(Xml.DavElement(RECOGNIZED_PRINCIPAL, Xml.Element(WebdavUtil.getNamespacePrefix(m_aclNS),"error", WebdavUtil.getNamespaceDeclaration(m_aclNS), p_localName)), m_context));    
                    }                      
                    else if (p_localName.equals("authenticated"))
                    if(m_sysPrincMode==3 || m_sysPrincMode==2)
                    {
                        m_principalType = PRINCIPAL_AUTHENTICATED;                      
                    }
                      else
                    {
                          throw new SAXException(new AclException(Xml.DavElement(RECOGNIZED_PRINCIPAL, Xml.Element(WebdavUtil.getNamespacePrefix(m_aclNS),"error", WebdavUtil.getNamespaceDeclaration(m_aclNS), p_localName)), m_context));    
                    }                      
                    else if (p_localName.equals("unauthenticated"))
                    m_principalType = PRINCIPAL_UNAUTHENTICATED;
                  else if (p_localName.equals("property"))
                    m_parseLocation = S_PROPERTY;
                  else if (p_localName.equals("self"))
                    m_principalType = PRINCIPAL_SELF;
                  else if (p_localName.equals("href"))
                    {
                      // The URL text arrives through characters(), which appends only while the
                      // state is S_HREF.
                      m_principalType = PRINCIPAL_HREF;
                      m_parseLocation = S_HREF;
                      m_principalBuffer = new StringBuffer();
                    }
                  else
                    setSkip(m_parseLocation, p_localName, p_namespaceName);
                }
              else
                setSkip(m_parseLocation, p_localName, p_namespaceName);

              break;

            case S_PROPERTY:
              // <owner> is the only property accepted as a principal; any other child of
              // <property>, in any namespace, fails with allowed-principal. Returning to
              // S_PRINCIPAL lets </owner> and </property> close without leaving <principal>.
              if (l_bNSDav && p_localName.equals("owner"))
                {
                  m_principalType = PRINCIPAL_OWNER;
                  m_parseLocation = S_PRINCIPAL;
                }
              else
                {
                  throw new SAXException(new AclException(Xml.DavElement(ALLOWED_PRINCIPAL, Xml.Element(WebdavUtil.getNamespacePrefix(m_aclNS),"error", WebdavUtil.getNamespaceDeclaration(m_aclNS), "<D:" + p_localName + "/>")), m_context));
                }
              break;


            case S_GRANT:  //expecting <privilege>
              // Elements other than DAV:privilege inside <grant> are skipped.
              if (l_bNSDav && p_localName.equals("privilege"))
                m_parseLocation = S_PRIVILEGE;
              else
                setSkip(m_parseLocation, p_localName, p_namespaceName);
              break;

            case S_PRIVILEGE: //expecting a DAV: or Bridelin acl privilege element
              int l_privilege = -1;  //-1 means there was no privilege found.  A valid privilege (or, rather, one we care about) will be a positive value
              // The Bridelin acl namespace is recognized only here, inside <privilege>. Its names
              // are looked up with the XA: prefix, and DAV: names with D:.
              if (l_bNSDav || p_namespaceName.equals("http://www.bridelin.com/namespaces/StorageServer/acl/"))
                {
                  // The prefix tells findPrivilege which table to search: D: for DAV: names, XA:
                  // for the Bridelin acl namespace. Elements in any other namespace keep -1 and
                  // fall through to the not-supported-privilege error.
                  l_privilege = SupportedPrivilegeSetProperty.findPrivilege((l_bNSDav ? "D:" : "XA:"),p_localName);
                  //We throw a no-abstract error if the privilege is abstract.
                  if (SupportedPrivilegeSetProperty.isAbstract(l_privilege))
                    {
                      throw new SAXException(new AclException(Xml.DavElement(NO_ABSTRACT,Xml.Element(WebdavUtil.getNamespacePrefix(m_aclNS),"error", WebdavUtil.getNamespaceDeclaration(m_aclNS), "<" + p_localName + " xmlns=\"" + p_namespaceName + "\" />") ), m_context));
                    }
                }
                

              //the folder-inheritance privileges (11 to 14) are only supported on folders
              if (l_privilege != -1 && (m_dirEnt instanceof Directory || (l_privilege != 11 &&
                                                                        l_privilege != 12 &&
                                                                        l_privilege != 14 &&
                                                                        l_privilege != 13)))
                {
                  //map the privilege id onto the ACE flags
                  switch (l_privilege)
                    {
                      // Privileges 11 to 14 reach this switch only for a Directory; on any other
                      // entry, 12 for example, the check above fails and the request gets
                      // not-supported-privilege. An id not listed below is accepted but sets no
                      // flag.
                      case 15: //all
                        m_readable          = Boolean.TRUE;
                        m_deleteable        = Boolean.TRUE;
                        m_writeable         = Boolean.TRUE;
                        m_permissionable    = Boolean.TRUE;
                        // On a plain entry, all sets only the four direct flags, so the inherit
                        // flags stay FALSE.
                        if (m_dirEnt instanceof Directory) //only do this for folders
                          {
                            m_inheritReadable       = Boolean.TRUE;
                            m_inheritWriteable      = Boolean.TRUE;
                            m_inheritDeleteable     = Boolean.TRUE;
                            m_inheritPermissionable = Boolean.TRUE;
                          }
                        break;

                      case 6:
                        m_readable = Boolean.TRUE;
                        break;

                      case 1:
                        m_writeable = Boolean.TRUE;
                        break;

                      case 5:
                        m_deleteable = Boolean.TRUE;
                        break;
                        
                      case 8:
                        m_permissionable = Boolean.TRUE;
                        break;

                      case 11:
                        m_inheritReadable = Boolean.TRUE;
                        break;

                      case 12:
                        m_inheritWriteable = Boolean.TRUE;
                        break;
                        
                      case 14:
                        m_inheritPermissionable = Boolean.TRUE;
                        break;

                      case 13:
                        m_inheritDeleteable = Boolean.TRUE;
                        break;
                    }

                  // Returning to S_GRANT allows one privilege element per <privilege>; a second
                  // element inside the same <privilege> is not named privilege and is therefore
                  // skipped.
                  m_parseLocation = S_GRANT;
                }
              else
                {
                  // The error echoes the rejected element, as a DAV: element or with its own xmlns
                  // declaration.
                  String l_xml = ( Xml.DavElement(SUPPORTED_PRIVILEGE, Xml.Element(WebdavUtil.getNamespacePrefix(m_aclNS),"error", WebdavUtil.getNamespaceDeclaration(m_aclNS), (l_bNSDav ? Xml.DavElement(p_localName) : "<" + p_localName + " xmlns=\"" + p_namespaceName + "\" />"))) );
                  throw new SAXException(new AclException(l_xml, m_context));
                }
              break;

           }
      }

    /**
     * Commits an ACE when </ace> closes, resolves <href> principals, runs the deletion sweep, and
     * ends skips. The closing tag of a skipped element is handled only by the skip branch, so it
     * never reaches the state switch.
     */
    public void endElement(String p_namespaceName, String p_localName, String raw) throws SAXException
      {
        //clean up the namespace names
        boolean l_bNSDav = false;
        // Normalized the same way as in startElement, so skip names match on both sides.
        if (p_namespaceName == null || p_namespaceName.equals("") || p_namespaceName.equals("DAV:"))
          {
            l_bNSDav = true;
            p_namespaceName = "DAV:";
          }

        //What we do when we decrement m_iSkipCount to 0 is reset...
        if ( m_iSkipCount == 0 )
          {
            try
              {
                switch(m_parseLocation)
                  {
                    case S_ACE:
                      // Closing tags of children of <ace> that have no state of their own are
                      // ignored here.
                      if (p_localName.equals("ace") && l_bNSDav) //we've now finished an <ace> block
                        {
                          try
                            {
                              AccessControlEntry l_ace;
                              switch (m_principalType)
                                {
                                  case PRINCIPAL_ALL:
                                    // Each principal kind has its own ACE, looked up by a fixed
                                    // ID.
                                    l_ace = m_dirEnt.findPrincipalAccessControlEntry("ALL_PRINCIPALS@PUBLIC");

                                    // Directory ACEs take all eight flags, with the inherit flags
                                    // included; other entries take only the four direct flags.
                                    if (l_ace instanceof DirectoryAccessControlEntry)
                                      {
                                        DirectoryAccessControlEntry l_dace = (DirectoryAccessControlEntry)l_ace;
                                        l_dace.setAccessControlEntry(DO_NOT_RECURSE, m_readable, m_writeable, m_deleteable, m_permissionable, m_inheritReadable, m_inheritWriteable, m_inheritDeleteable, m_inheritPermissionable);
                                      }
                                    else
                                      l_ace.setAccessControlEntry(m_readable, m_writeable, m_deleteable, m_permissionable);

                                    // Taking the ID off the list keeps the final sweep from
                                    // deleting the ACE just written.
                                    m_principalsToRemove.remove("ALL_PRINCIPALS@PUBLIC");
                                    break;

                                  case PRINCIPAL_AUTHENTICATED:
                                    l_ace = m_dirEnt.findPrincipalAccessControlEntry("AUTHENTICATED@PUBLIC");

                                    if (l_ace instanceof DirectoryAccessControlEntry)
                                      {
                                        DirectoryAccessControlEntry l_dace = (DirectoryAccessControlEntry)l_ace;
                                        l_dace.setAccessControlEntry(DO_NOT_RECURSE, m_readable, m_writeable, m_deleteable, m_permissionable, m_inheritReadable, m_inheritWriteable, m_inheritDeleteable, m_inheritPermissionable);
                                      }
                                    else
                                      l_ace.setAccessControlEntry(m_readable, m_writeable, m_deleteable, m_permissionable);

                                    m_principalsToRemove.remove("AUTHENTICATED@PUBLIC");
                                    break;

                                  case PRINCIPAL_UNAUTHENTICATED:
                                    // <unauthenticated> and <self> are accepted while parsing
                                    // <principal>, but any ACE that uses them is rejected here
                                    // with allowed-principal.
                                    throw new SAXException(new AclException(Xml.DavElement(ALLOWED_PRINCIPAL,Xml.Element(WebdavUtil.getNamespacePrefix(m_aclNS),"error", WebdavUtil.getNamespaceDeclaration(m_aclNS),"<D:unauthenticated/>")), m_context));

                                  case PRINCIPAL_SELF:
                                    throw new SAXException(new AclException(Xml.DavElement(ALLOWED_PRINCIPAL,Xml.Element(WebdavUtil.getNamespacePrefix(m_aclNS),"error", WebdavUtil.getNamespaceDeclaration(m_aclNS),"<D:self/>")), m_context));

                                  case PRINCIPAL_OWNER:
                                    // The owner ACE may not be granted read or permission rights,
                                    // directly or through folder inheritance; only its write and
                                    // delete settings are updated, so its read and permission bits
                                    // stay as they were.
                                    l_ace = m_dirEnt.findPrincipalAccessControlEntry("OWNER@PUBLIC");

                                    //if readable, permissionable or folders readable or folders permissionable, then throw exception
                                    if ((m_readable.equals(Boolean.TRUE) || m_permissionable.equals(Boolean.TRUE)) ||
                                          (m_dirEnt instanceof Directory &&
                                            (m_inheritReadable.equals(Boolean.TRUE) || m_inheritPermissionable.equals(Boolean.TRUE))))
                                      throw new SAXException(new AclException(Xml.DavElement(PROTECTED_ACE_CONFLICT),m_context));

                                    if (l_ace instanceof DirectoryAccessControlEntry)
                                      {
                                        DirectoryAccessControlEntry l_dace = (DirectoryAccessControlEntry)l_ace;
                                        l_dace.setWriteable(m_writeable);
                                        l_dace.setDeleteable(m_deleteable);
                                        l_dace.setChildInheritWriteable(m_inheritWriteable);
                                        l_dace.setChildInheritDeleteable(m_inheritDeleteable);
                                      }
                                    else
                                      {
                                        l_ace.setWriteable(m_writeable);
                                        l_ace.setDeleteable(m_deleteable);
                                      }

                                    m_principalsToRemove.remove("OWNER@PUBLIC");
                                    break;

                                  default:
                                    // Reached for <href> principals. If no principal was resolved,
                                    // no ACE is written.
                                    if (m_principalID != null)
                                      {
                                        l_ace = m_dirEnt.findPrincipalAccessControlEntry(m_principalID);

                                        if (l_ace instanceof DirectoryAccessControlEntry)
                                          {
                                            DirectoryAccessControlEntry l_dace = (DirectoryAccessControlEntry)l_ace;
                                            l_dace.setAccessControlEntry(DO_NOT_RECURSE, m_readable, m_writeable, m_deleteable, m_permissionable, m_inheritReadable, m_inheritWriteable, m_inheritDeleteable, m_inheritPermissionable);
                                          }
                                        else
                                          l_ace.setAccessControlEntry(m_readable, m_writeable, m_deleteable, m_permissionable);
                                      }

                                    // With a null ID nothing is taken off the list, because the
                                    // list holds only existing principal IDs.
                                    m_principalsToRemove.remove(m_principalID);
                                }
                            }
                          catch (BridelinException l_xe)
                            {
                              // StorageServerException and EntryPermissionDeniedException pass
                              // through untouched so the outer handlers in this method can wrap
                              // them. Any other Bridelin error is wrapped here.
                              if (l_xe instanceof StorageServerException)
                                throw (StorageServerException)l_xe;
                              else if (l_xe instanceof EntryPermissionDeniedException)
                                throw (EntryPermissionDeniedException)l_xe;
                              else
                                throw new SAXException("AclDocHandler:401", l_xe);
                            }

                          // Back to S_ACL, ready for the next <ace> or for </acl>.
                          m_parseLocation = S_ACL;
                        }
                      break;

                    case S_PRINCIPAL:
                      // Only DAV:principal leaves the principal state; closing tags of its
                      // children, such as </all>, change nothing.
                      if (p_localName.equals("principal") && p_namespaceName.equals("DAV:"))
                        m_parseLocation = S_ACE;
                      break;


                    case S_GRANT:
                      if (p_localName.equals("grant") && p_namespaceName.equals("DAV:"))
                        m_parseLocation = S_ACE;
                      break;

                    case S_BEGIN:
                      break; //nothing



                    // Any closing tag while in S_HREF ends the URL, and the gathered text is
                    // resolved to a principal ID for use when </ace> closes.
                    case S_HREF:
                      m_parseLocation = S_PRINCIPAL;
                      try
                        {
                          // A URL with no matching principal takes the WFSSecurityException path
                          // below and is reported with recognized-principal; other lookup failures
                          // are wrapped unchanged.
                          Principal l_principal = PrincipalManager.findPrincipalByURL(m_principalBuffer.toString(),m_context);
                          if (l_principal == null)
                            throw new WFSSecurityException("Unrecognized principal");
                          else
                            m_principalID = l_principal.getPrincipalID();
                        }
                      catch (BridelinException l_sse)
                        {
                          if (l_sse instanceof WFSSecurityException)
                            throw new SAXException(new AclException(Xml.DavElement(RECOGNIZED_PRINCIPAL,Xml.Element(WebdavUtil.getNamespacePrefix(m_aclNS),"error", WebdavUtil.getNamespaceDeclaration(m_aclNS), m_principalBuffer.toString())), m_context));
                          else
                            throw new SAXException(l_sse);
                        }
                      break;


                    default: //reached when </acl> is closed at S_ACL
                      //loop through all remaining pre-existing principals and remove them
                      Iterator<String> l_enum = m_principalsToRemove.iterator();
                      try
                        {
                          // Deletes the ACE of every pre-existing principal that no <ace> in the
                          // document named, so the document replaces the whole set of ACEs apart
                          // from those filterPrincipal flagged.
                          while (l_enum.hasNext())
                            m_dirEnt.deleteAccessControlEntry(l_enum.next());
                        }
                      catch (InvalidRequestException l_ire)
                        {
                          // InvalidRequestException is wrapped here because the outer handlers of
                          // this method do not catch it.
                          throw new SAXException(l_ire);
                        }
                      break;
                  }
              }
            catch (EntryPermissionDeniedException l_epde)
              {
                // Checked exceptions are wrapped so they can leave a SAX callback; parse() unwraps
                // EntryPermissionDeniedException again, while StorageServerException reaches its
                // caller still inside the SAXException.
                throw new SAXException(l_epde);
              }
            catch (InvalidEntryNameException l_iene)
              {
                throw new SAXException(l_iene);
              }
            catch (StorageServerException l_sse)
              {
                throw new SAXException(l_sse);
              }
          }
        else if (p_localName.equals(m_ignoreName) && p_namespaceName.equals(m_ignoreNamespace))
          {
            // Only the closing tag that matches the skipped element's name and namespace counts
            // down; at zero, parsing resumes in the state saved by setSkip.
            m_iSkipCount--;
            if (m_iSkipCount == 0)
              {
                m_parseLocation = m_oldParseLocation;
                m_ignoreName = null;
                m_ignoreNamespace = null;
              }
          }
      }

    /**
     * A parser may deliver the text of one element in several chunks, so the text is appended
     * rather than assigned.
     */
    public void characters(char[] cbuf, int start, int len) throws SAXException
      {
        if (m_parseLocation == S_HREF) //we're in the middle of a principal href
          m_principalBuffer.append(cbuf, start, len);
      }

//variables
    private Boolean m_readable               = Boolean.FALSE;
    /**
     * Together with m_readable these hold the grants of the <ace> being parsed; they are reset at
     * each <ace> and written to storage at </ace>.
     */
    private Boolean m_writeable              = Boolean.FALSE;
    private Boolean m_deleteable             = Boolean.FALSE;
    private Boolean m_permissionable         = Boolean.FALSE;
    private Boolean m_inheritReadable        = Boolean.FALSE;
    private Boolean m_inheritWriteable       = Boolean.FALSE;
    private Boolean m_inheritDeleteable      = Boolean.FALSE;
    private Boolean m_inheritPermissionable  = Boolean.FALSE;
    private String m_ignoreName;
    private String m_ignoreNamespace;
    private int m_iSkipCount;
    /**
     * Read when the handler is created; controls which of <all> and <authenticated> may be named,
     * as checked in startElement.
     */
    private int m_sysPrincMode = Parameters.getAllowSharingToSystemPrincipals();

    private InputStream m_in;
    /**
     * IDs of existing principal ACEs still due for deletion; filled in parse() and shrunk as each
     * </ace> commits.
     */
    private List<String> m_principalsToRemove;
    private DirectoryEntry m_dirEnt;
    /**
     * Set while <principal> is parsed; the switch at </ace> uses it to choose which ACE to write.
     */
    private int m_principalType;
    /**
     * Filled only when an <href> resolves to a principal.
     */
    private String m_principalID;
    /**
     * Created fresh at each <href> and filled by characters().
     */
    private StringBuffer m_principalBuffer;

    /**
     * Local names of the DAV: error elements placed in the AclException body.
     */
    private static final String PROTECTED_ACE_CONFLICT = "no-protected-ace-conflict";
    private static final String GRANT_ONLY = "grant-only";
    private static final String NO_ABSTRACT = "no-abstract";
    private static final String SUPPORTED_PRIVILEGE = "not-supported-privilege";
    private static final String RECOGNIZED_PRINCIPAL = "recognized-principal";
    private static final String ALLOWED_PRINCIPAL = "allowed-principal";
    private static final String NO_INVERT = "no-invert";

    /**
     * Passed as the first argument of every DirectoryAccessControlEntry.setAccessControlEntry call
     * here.
     */
    private static final boolean DO_NOT_RECURSE = false;

    /**
     * Supplies the prefix and namespace declaration for the error element nested in ACL error
     * bodies.
     */
    private static final Namespace m_aclNS = Namespace.findAclNamespace();

    /**
     * Registers this class with ClassVersionCache when the class is first loaded.
     */
    static
      {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/AclDocHandler.java#36 $");
      }




  }
