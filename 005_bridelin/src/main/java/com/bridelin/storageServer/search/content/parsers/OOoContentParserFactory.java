/*
 * Extracts indexable text from office documents by driving an external OpenOffice process over a
 * UNO socket connection. Loading the class checks for the configured office process and starts it
 * if needed, and getContentParser hands out one parser per file. Each parse runs a conversion
 * thread under a timeout; the thread loads the file hidden and saves it to a temp file as plain
 * text, HTML or PDF, chosen by the document's service type. HTML and PDF output then goes through
 * the HTML and PDF parser factories. All conversions share one static desktop reference and
 * process handle, are serialized on the class lock, and are retried once after a failure.
 */
package com.bridelin.storageServer.search.content.parsers;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.search.content.parsers.ContentParser;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserBase;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryBase;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.io.CharArrayReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.Socket;

// Revision: $Revision: 51.3 $
// Date:     $Date: 2006/12/13 00:52:30 $


public class OOoContentParserFactory extends ContentParserFactoryBase
    {

    /**
     * Remote Desktop service obtained from getNewDesktop and shared by every conversion.
     * performAction creates it when null, convertOOo replaces it after a failed attempt, and kill
     * passes it to StopOOoThread.
     */
    private static Object m_desktop = null;

    /**
     * Handle of the office process that ensureOOoIsRunning launched. It stays null when the
     * process was already listening or no executable is configured, and then the kill paths can
     * only ask the desktop to terminate.
     */
    private static Process m_soffice = null;

    static
    {
        // Runs at class load, so the office process is checked, and possibly started, before the
        // first parser exists. A restart can block here through up to 60 one-second waits.
        OOoContentParserFactory.ensureOOoIsRunning();
        
        ClassVersionCache.addClass(
                "$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/search/content/parsers/OOoContentParserFactory.java,v 51.3 2006/12/13 00:52:30 jdoe Exp $");
    }

    /**
     * Parser for a single file that turns the office conversion result into a Reader for the
     * indexer.
     */
    private static class OOoContentParser extends ContentParserBase
    {
        /**
         * Document type codes set by OOoConvertThread; parse switches on them to decide how the
         * temp output is read.
         */
        private static final int TYPE_UNKNOWN = 1;

        private static final int TYPE_TXT = 2;

        private static final int TYPE_HTML = 3;
        
        private static final int TYPE_PDF = 4;

        private final OOoContentParserFactory factory;

        protected OOoContentParser(OOoContentParserFactory factory, FileSystemFile p_file)
        {
            super(p_file);
            this.factory = factory;
        }

        /**
         * Converts the file, then picks a reader by type. Any exception, including a conversion
         * timeout, becomes an IOException that keeps only the cause's message.
         */
        public Reader parse() throws IOException
        {
            try
            {
                String l_inFile = getFile();
                // Target file the office writes its converted copy to.
                String l_outFile = getTempFile();
                
                int l_type = convertOOo(l_inFile, l_outFile);
                
                switch (l_type)
                {
                    case TYPE_TXT:
                        
                        if (XSSLog.m_bSearchTrace)
                        {
                            XSSLog.log(48, "OOoContentParser:68", "indexing temp file " + l_outFile);
                        }
                        // Text and web documents were saved with a plain text filter, so the temp
                        // file is read directly.
                        return new FileReader(l_outFile);

                    case TYPE_HTML:
                        
                        // Spreadsheets were saved as HTML, so text extraction is handed to the
                        // HTML parser factory.
                        return HTMLContentParserFactory.convertFromHTML(l_outFile, getFileSystemFile());
                        
                    case TYPE_PDF:
                    
                        // Presentations were exported to PDF, so the PDF factory writes extracted
                        // text to a second temp file, and that second file is what gets read.
                        String l_pdfOutFile = getTempFile();
                        
                        PDFContentParserFactory.convertFromPDF(l_outFile, l_pdfOutFile);
                        
                        if (XSSLog.m_bSearchTrace)
                        {
                            XSSLog.log(48, "OOoContentParser:106", "indexing temp file " + l_pdfOutFile);
                        }
                        
                        return new FileReader(l_pdfOutFile);
                    
                    case TYPE_UNKNOWN:
                    default:
                        
                        if (XSSLog.m_bSearchTrace)
                        {
                            XSSLog.log(48, "OOoContentParser:65", "failed to convert file to txt");
                        }
                        
                        // Unknown types yield an empty reader, so the file is indexed with no
                        // content instead of failing.
                        return new CharArrayReader(new char[0]);
                }
            }
            catch (Exception l_e)
            {
                throw new IOException("OOoContentParser:111 " + l_e.getMessage());
            }
        }

        /**
         * Runs the conversion thread and returns the detected type. If the first attempt records
         * an exception, it re-checks the office process, takes a fresh desktop and tries exactly
         * once more; a second failure or any timeout is thrown.
         */
        private int convertOOo(String p_sourceFile, String p_tempFile) throws Exception
        {
            // The class lock serializes every conversion across all parsers, because they share
            // one desktop and one office process, and it also guards the reassignment of m_desktop
            // during the retry.
            synchronized (OOoContentParserFactory.class)
            {
                // Limit handed to TimeoutThread.timeoutThread, in whatever unit that method uses.
                final int OOO_TIMEOUT = 600;

                OOoConvertThread l_thread = new OOoConvertThread(this, p_sourceFile, p_tempFile);
                // A true result is treated as a timeout and aborts at once, with no retry.
                if (TimeoutThread.timeoutThread(l_thread, OOO_TIMEOUT))
                {
                    throw new Exception("Timeout waiting for OpenOffice to finish");
                }

                // The thread catches its own exceptions and stores them, so failure is detected
                // here rather than by a throw.
                if (l_thread.getException() != null)
                {
                    XSSLog.log(48, "OOoContentParserFactory:144", l_thread.getException().toString());

                    // an exception occurred with OOo, restart OOo and try again
                    ensureOOoIsRunning();
                    // performAction only creates a desktop when the field is null, so the stale
                    // reference must be replaced before the retry.
                    m_desktop = getNewDesktop();

                    l_thread = new OOoConvertThread(this, p_sourceFile, p_tempFile);
                    if (TimeoutThread.timeoutThread(l_thread, OOO_TIMEOUT))
                    {
                        throw new Exception("Timeout waiting for OpenOffice to finish");
                    }

                    if (l_thread.getException() != null)
                    {
                        throw l_thread.getException();
                    }
                }
                // Stays TYPE_UNKNOWN when the loaded component matches none of the four services
                // checked in performAction.
                return l_thread.getDocType();
            }
        }

        /**
         * Loads a file into OOo and stores it in a format that can be indexed.
         */
        private static class OOoConvertThread extends TimeoutThread
        {
            private String m_inFile;

            private String m_outFile;

            private int m_docType;

            private Exception m_exception;
            
            private final OOoContentParser parser;

            /**
             * The type starts as TYPE_UNKNOWN and only changes if a supported service is detected.
             */
            protected OOoConvertThread(OOoContentParser parser, String p_inFile, String p_outFile)
            {
                super("OOoConvertThread");
                this.parser = parser;
                m_inFile = p_inFile;
                m_outFile = p_outFile;
                m_docType = TYPE_UNKNOWN;
            }

            /**
             * Loads the input into the office hidden, chooses an export filter from the services
             * the document supports, saves a copy to the output path and disposes the document.
             * Any exception is stored instead of thrown so convertOOo can decide whether to retry.
             */
            public void performAction()
            {
                try
                {
                    // Lazily connects on first use, or after convertOOo has installed a
                    // replacement.
                    if (m_desktop == null)
                    {
                        m_desktop = getNewDesktop();
                    }

                    if (XSSLog.m_bSearchTrace)
                    {
                        XSSLog.log(48, "OOoContentParser:200", "before load into OOo");
                    }

                    // Loading a document from a URL using interface XComponentLoader:
                    com.sun.star.frame.XComponentLoader xComponentLoader = UnoRuntime.queryInterface(com.sun.star.frame.XComponentLoader.class, m_desktop);;

                    // The Hidden property keeps the office from opening a visible window for the
                    // document.
                    PropertyValue[] loadProps = new PropertyValue[1];

                    PropertyValue l_hidden = new PropertyValue();
                    l_hidden.Name = "Hidden";
                    l_hidden.Value = new Boolean(true);
                    loadProps[0] = l_hidden;

                    //1st parameter is the filename,
                    //2nd param is the __Blank frame that will always be created.
                    //3rd param is integer combination of search flags, 0==>don't search for existing frame.
                    //4th param is the array of properties to pass to the component loader.
                    String l_fixedInFile = "";
                    if (!m_inFile.startsWith("/"))
                    {
                    	l_fixedInFile = "/";
                    }
                    l_fixedInFile += m_inFile.replace('\\', '/').replace(':','|');
                    
                    // The "_blank" target with search flags 0 always opens a new frame and never
                    // reuses an existing one.
                    XComponent xComponent = xComponentLoader.loadComponentFromURL("file://" +
                        ServletUtil.string2HttpSafe(l_fixedInFile), "_blank", 0, loadProps);
                    // This try makes sure the loaded document is disposed even when detection or
                    // storing throws.
                    try
                    {

                    if (XSSLog.m_bSearchTrace)
                    {
                        XSSLog.log(48, "OOoContentParser:212", "after load, before convert in OOo");
                    }

                    XServiceInfo xServiceInfo = UnoRuntime.queryInterface(XServiceInfo.class, xComponent);

                    // This default is only used if a type is detected; an unmatched document is
                    // never stored.
                    String l_filterName = "Text";

                    if (xServiceInfo != null)
                    {
                        // The checks run in order, so a component that supports several of these
                        // services gets the first match.
                        if (xServiceInfo.supportsService("com.sun.star.text.TextDocument"))
                        {
                            m_docType = TYPE_TXT;
                            l_filterName = "Text";
                        }
                        else if (xServiceInfo.supportsService("com.sun.star.text.WebDocument"))
                        {
                            m_docType = TYPE_TXT;
                            l_filterName = "Text (StarWriter/Web)";
                        }
                        else if (xServiceInfo.supportsService("com.sun.star.sheet.SpreadsheetDocument"))
                        {
                            // Spreadsheets are exported as HTML so that parse can route them
                            // through the HTML parser.
                            m_docType = TYPE_HTML;
                            l_filterName = "Html (StarCalc)";
                        }
                        else if (xServiceInfo.supportsService("com.sun.star.presentation.PresentationDocument"))
                        {
                            // Presentations are exported to PDF, and parse then runs them through
                            // the PDF parser.
                            m_docType = TYPE_PDF;
                            l_filterName = "impress_pdf_Export";
                        }

                        // Unknown types skip the store step, so no output is written and parse
                        // returns an empty reader.
                        if (m_docType != TYPE_UNKNOWN)
                        {
                            // Saving the document to a URL using XStorable:
                            com.sun.star.frame.XStorable xStorable = UnoRuntime.queryInterface(com.sun.star.frame.XStorable.class, xComponent);
                            
                            PropertyValue[] storeProps = new PropertyValue[1];

                            PropertyValue l_filter = new PropertyValue();
                            l_filter.Name = "FilterName";
                            l_filter.Value = l_filterName;
                            storeProps[0] = l_filter;
                            
                            String l_fixedOutFile = "";
                            if (!m_outFile.startsWith("/"))
                            {
                            	l_fixedOutFile = "/";
                            }
                            // Uses the same path-to-URL rewriting as the input file.
                            l_fixedOutFile += m_outFile.replace('\\', '/').replace(':','|');
                          
                            // storeToURL writes a copy in the chosen filter without changing where
                            // the loaded document belongs.
                            xStorable.storeToURL("file://" + ServletUtil.string2HttpSafe(l_fixedOutFile), storeProps);
                            
                        }

                        if (XSSLog.m_bSearchTrace)
                        {
                            XSSLog.log(48, "OOoContentParser:212", "after convert in OOo");
                        }
                    }
                    }
                    finally
                    {
                        if (xComponent != null)
                        {
                            // Closes the document inside the shared office process so it does not
                            // stay loaded after conversion.
                            xComponent.dispose();
                        }
                    }
                    
                }
                catch (Exception l_e)
                {
                    // Read by convertOOo through getException after timeoutThread returns.
                    m_exception = l_e;
                }
            }

            /**
             * Extends the base kill: it asks the shared desktop to terminate, limited to 10 in
             * TimeoutThread's unit, and then destroys the office process if this JVM started it.
             * Failures are only logged.
             */
            public void kill()
            {
                super.kill();

                try
                {
                    StopOOoThread l_thread = new StopOOoThread(m_desktop);
                    TimeoutThread.timeoutThread(l_thread, 10);

                    // also kill the process (i.e., open office)
                    if (m_soffice != null)
                    {
                        if (XSSLog.m_bSearchTrace)
                        {
                            XSSLog.log(48, "OOoContentParserFactory:137", "Trying a hard kill of OOo");
                        }
                        m_soffice.destroy();
                    }
                }
                catch (Exception l_e)
                {
                    XSSLog.logException(50, "OOoContentParserFactory:258", "Exception while trying to kill OOo",
                        l_e);
                }

            }

            /**
             * Read by convertOOo once the thread has finished.
             */
            protected int getDocType()
            {
                return m_docType;
            }

            protected Exception getException()
            {
                return m_exception;
            }
        }
    }

    /**
     * Each call returns a new parser bound to this factory and the given file.
     */
    public ContentParser getContentParser(FileSystemFile p_file)
    {
        return new OOoContentParser(this, p_file);
    }

    /**
     * Ensures the office process is up so a fresh desktop can be resolved, asks that desktop to
     * terminate, and then destroys the process if this JVM started it. If nothing is listening,
     * this may launch the office only to stop it.
     */
    public static void stopOOo()
    {
        OOoContentParserFactory.ensureOOoIsRunning();

        try
        {
            StopOOoThread l_thread = new StopOOoThread(getNewDesktop());
            TimeoutThread.timeoutThread(l_thread, 10);

            // also kill the process (i.e., open office)
            if (m_soffice != null)
            {
                if (XSSLog.m_bSearchTrace)
                {
                    XSSLog.log(48, "OOoContentParserFactory:137", "Trying a hard kill of OOo");
                }
                m_soffice.destroy();
            }
        }
        catch (Exception l_e)
        {
            XSSLog.logException(50, "OOoContentParserFactory:258", "Exception while trying to kill OOo", l_e);
        }
    }

    /**
     * These names are the keys that the getters below pass to getAttributeValue.
     */
    public String[] getAttributeNames()
    {
        String l_attributes[] = {"OpenOfficeExe", "OpenOfficeServer", "OpenOfficePort"};
        return l_attributes;
    }

    
    /**
     * Destroys the static process handle when a factory instance is finalized, whichever instance
     * it is.
     */
    protected void finalize() 
    {
        // shut down the OpenOffice process if it's running
        if (m_soffice != null)
        {
            m_soffice.destroy();
            m_soffice = null;
        }
    }
    
    /**
     * Returns "" when the attribute can't be read, and ensureOOoIsRunning treats that as no
     * managed office.
     */
    private static String getOpenOfficeExe()
    {
        String l_ret_str = "";
        try
        {
            OOoContentParserFactory l_parser_factory = getOOoParserFactoryForAttributes();
            l_ret_str = l_parser_factory.getAttributeValue("OpenOfficeExe");
        }
        catch (Exception l_e)
        {
            XSSLog.logException(50, "OOoContentParserFactory:356", "error getting open office exe", l_e);
        }

        return l_ret_str;
    }

    private static String getOpenOfficeServer()
    {
        String l_ret_str = "";
        try
        {
            OOoContentParserFactory l_parser_factory = getOOoParserFactoryForAttributes();
            l_ret_str = l_parser_factory.getAttributeValue("OpenOfficeServer");
        }
        catch (Exception l_e)
        {
            XSSLog.logException(50, "OOoContentParserFactory:366", "error getting open office server", l_e);
        }

        return l_ret_str;
    }

    private static int getOpenOfficePort()
    {
        // Returns -1 when the port attribute is missing or not a number.
        int l_ret = -1;
        try
        {
            OOoContentParserFactory l_parser_factory = getOOoParserFactoryForAttributes();
            l_ret = Integer.parseInt(l_parser_factory.getAttributeValue("OpenOfficePort"));
        }
        catch (Exception l_e)
        {
            XSSLog.logException(50, "OOoContentParserFactory:379", "error getting open office port", l_e);
        }

        return l_ret;
    }

    /**
     * Lazily created instance used only to read the configured attributes from static code.
     */
    private static OOoContentParserFactory m_OOo_parser_factory;

    private static OOoContentParserFactory getOOoParserFactoryForAttributes()
    {
        if (m_OOo_parser_factory == null)
        {
            m_OOo_parser_factory = new OOoContentParserFactory();
        }

        return m_OOo_parser_factory;
    }

    /**
     * Connects to the running office and returns a new Desktop service. For example, host
     * "localhost" and port 8100 build the URL
     * "uno:socket,host=localhost,port=8100;urp;StarOffice.ServiceManager". The URL is resolved
     * through a local bootstrap context, the remote DefaultContext is read, and Desktop is created
     * in that context. Each call resolves the URL again.
     */
    private static Object getNewDesktop() throws Exception
    {
        // -- Retrieve the service manager from the remote office
        String unoUrl =
            "uno:socket,host=" + getOpenOfficeServer() + ",port=" + getOpenOfficePort() +
                ";urp;StarOffice.ServiceManager";

        //create a context for the local context
        XComponentContext l_xLocalContext = com.sun.star.comp.helper.Bootstrap.createInitialComponentContext(null);

        //create a servicemanager from the local context.
        XMultiComponentFactory l_xLocalServiceManager = l_xLocalContext.getServiceManager();

        //with the serviceManager, generate an instance of UnoUrlResolver.
        Object urlResolver =
            l_xLocalServiceManager.createInstanceWithContext("com.sun.star.bridge.UnoUrlResolver", l_xLocalContext);

        //Retrieve the XUnoUrlResolver interface.
        XUnoUrlResolver l_xUnoUrlResolver =
            UnoRuntime.queryInterface(
                    com.sun.star.bridge.XUnoUrlResolver.class, urlResolver);

        //Using XUnoUrlResolver interface, we resolve the url to get the initial server object.
        Object l_initialObject = l_xUnoUrlResolver.resolve(unoUrl);
       
        //Retrieve the XPropertySet interface.
        XPropertySet l_xPropertySet = UnoRuntime.queryInterface(
                com.sun.star.beans.XPropertySet.class, l_initialObject);

        //Get the Remote component context property
        Object l_context = l_xPropertySet.getPropertyValue("DefaultContext");

        //convert the context from derived Interface XComponentContext.
        XComponentContext l_xRemoteContext =
            UnoRuntime.queryInterface(
                    com.sun.star.uno.XComponentContext.class, l_context);

        //Create service manager for the Remote context
        XMultiComponentFactory l_xRemoteServiceManager = l_xRemoteContext.getServiceManager();

        return l_xRemoteServiceManager.createInstanceWithContext("com.sun.star.frame.Desktop", l_xRemoteContext);

    }

    /**
     * Probes the configured host and port with a plain socket. If the probe fails, it destroys any
     * previous process, launches the executable headless so that it accepts UNO connections on
     * that host and port, and polls until it answers or about 60 seconds pass.
     */
    private static void ensureOOoIsRunning()
    {
        String l_openOfficeHome = getOpenOfficeExe();
        String l_openOfficeServer = getOpenOfficeServer();
        int l_openOfficePort = getOpenOfficePort();

        // A blank executable means this code does not manage the office, so nothing is checked or
        // started.
        if (l_openOfficeHome == null || l_openOfficeHome.trim().equals(""))
        {
            return;
        }

        try
        {
            // The connection is only a reachability probe and is closed at once.
            Socket l_socket = new Socket(l_openOfficeServer, l_openOfficePort);
            l_socket.close();
        }
        catch (IOException l_ioe)
        {
            // oops, open office isn't listening so restart it
            XSSLog.log(48, "OOoContentParserFactory:238", "OOo is not listening on " +
                l_openOfficeServer + " port " + l_openOfficePort + " error " + l_ioe.toString());

            // The old handle is destroyed before a new process is launched, so at most one process
            // stays referenced.
            if (m_soffice != null)
            {
                try
                {
                    m_soffice.destroy();
                }
                catch (Exception e)
                {
                    if (XSSLog.m_bSearchTrace)
                    {
                        XSSLog.log(48, "OOoContentParserFactory:252", "exception during destroy " + e);
                    }
                }
            }

            if (XSSLog.m_bSearchTrace)
            {
                XSSLog.log(48, "OOoContentParserFactory:255", "Restarting OOo");
            }

            try
            {
                // The accept string uses the same host, port and urp protocol that getNewDesktop's
                // UNO URL connects to.
                String l_cmd[] = { getOpenOfficeExe(), "-headless",
                    "-accept=socket,host=" + l_openOfficeServer + ",port=" + l_openOfficePort + ";urp;" };
                m_soffice = Runtime.getRuntime().exec(l_cmd);

                // try to connect (multiple times)
                int MAX_WAIT_SECONDS = 60;
                int SECONDS_PER_TRY = 1;

                // Runs at most 60 times, with i counting the seconds waited for the log. If the
                // office never answers, the loop just ends, and the next getNewDesktop call fails
                // instead.
                for (int i = SECONDS_PER_TRY; i <= MAX_WAIT_SECONDS; i++)
                {

                    try
                    {
                        // Sleeps before each probe to give the new process time to open its
                        // socket.
                        Thread.sleep(SECONDS_PER_TRY * 1000);
                    }
                    catch (InterruptedException l_ie)
                    {
                        ;
                        // ignore
                    }

                    XSSLog.log(48, "OOoContentParserFactory:335", "Waiting " + i +
                        " seconds for OOo server to start");

                    try
                    {
                        // A successful connection means the office is listening, and the loop
                        // exits through the break below.
                        Socket l_socket = new Socket(l_openOfficeServer, l_openOfficePort);
                        l_socket.close();

                        // connection succeeded. OOo restarted so now return.
                        break;
                    }
                    catch (IOException l_ioe2)
                    {
                        ;
                        // ignore
                    }
                }

            }
            catch (IOException l_ioe2)
            {
                // Only launch failures reach here, and they are logged; the caller is not told.
                XSSLog.logException(50, "OOoContentParserFactory:273", "", l_ioe2);
            }
        }

    }
}
