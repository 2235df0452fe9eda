package com.bridelin.util.diagnosingScript;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.api.ApirunLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Collects the ouput of the diagnosing script.
 */
public class CombinedScriptOutput {

    public static final String HTML_FILE_HEADER = "<html>\n" +
                                                  "<head>\n" +
                                                           "<meta content=\"text/html; charset=UTF-8\" http-equiv=\"content-type\">\n" +
                                                  "</head>\n" +
                                                  "<body>\n";
    public static final String HTML_FILE_FOOTER = "</body>\n" +
                                                  "</html>";

    private OutputZipFile m_zipFile;

    private ApirunLogger m_logger;

    private StringBuffer m_indexFileStr;


    /**
    *Sets up the combined output object to write into the zip file specified
    *@param - _zipFileFullPath - full path to the zip file where all of the output will be placed
    *@throws - IOException
    */
    public CombinedScriptOutput(String _zipFileFullPath) throws IOException {
        m_zipFile = new OutputZipFile(_zipFileFullPath);
        m_indexFileStr = new StringBuffer();
    }

    /**
    * Sets up the combined output object to write into the logger specified.
    * If instead, we'd want to write the output in the zip file specified, {@link #CombinedScriptOutput(String)} should be used.
    * @param _logger -- logger where the script output will be written
    */
    public CombinedScriptOutput(ApirunLogger _logger) {
        // Here the zip and the index buffer stay null, so every zip and index method below either
        // skips its work or must not be called.
        m_logger = _logger;
    }

    /**
    * If output is going into a file, generates the index file and closes the zip file.
    *
    * If output is going into logger, does nothing.
    *
    * @param _success success of operation. Parameter is used to decide wether or not to delete file if operation failed
    * @throws IOException
    * @throws InternalException
    */
    public void closeOutput(boolean _success) throws IOException, InternalException {
        // The index is written only on success, because a failed zip is deleted just below and an
        // index for it would be wasted work.
        if ((null!=m_zipFile)&&(_success)) {
            //the operation succeeded, so we'll index what we have created
            m_zipFile.addNewTextFile("index.htm");

            m_zipFile.writeLineToFile(HTML_FILE_HEADER);
            //add the index entries collected so far
            m_zipFile.writeLineToFile(m_indexFileStr.toString());
            m_zipFile.writeLineToFile(HTML_FILE_FOOTER);
        }

        // Closing also runs on failure so the file handle is released before the delete, and the
        // field is set to null so a second call does nothing.
        if (null!=m_zipFile) {
            m_zipFile.closeZipFile();
            if (!_success)
                m_zipFile.deleteClosedZipFile();
            m_zipFile=null;
        }
    }

    /**
    * Starts new output that holds results of a single query and an entry to access the output file in the index.
    * If the output is sent to the server log, a separator line is added to it.
    * @param p_labelForIndex -- label in the index file
    * @param p_fileName -- name of the file where the results will be stored; should contain an extension
    * @param p_addToIndex -- adds the file to the index
    * @throws IOException
    * @throws InternalException
    */
    public void startNewStatementResults(String p_labelForIndex, String p_fileName, boolean p_addToIndex) throws IOException, InternalException {
        if (m_zipFile != null) {
            m_zipFile.addNewTextFile(p_fileName);

            if (p_addToIndex) {
                // The file name and label go into the HTML unescaped, so they must not contain
                // markup characters.
                String l_ref = "<a href=\"" + p_fileName + "\">" + p_labelForIndex + "</a><br/>";
                writeLineToIndexFile(l_ref);
            }
        } else { // write the statement separator only as a log message
            // Without a zip file there is no index, so the label and file name are dropped and
            // only a separator line is logged.
            writeLineToOutput("------------------------------------------------------------------------");
        }
    }

     /**
    * Copies provided files to output.
    *
    * @param _label heading of the separation of the files
    * @param _files files to be copied
    * @throws IOException if there is a problem writing to zip file
    */
    public void copyFilesToOutput(String _label, List<File> _files) throws IOException {

        // With no zip, or with a null or empty list, nothing is copied and no heading is written,
        // so the index gets no empty section.
        if (m_zipFile != null && CollectionUtils.isNotEmpty(_files)) {
            addHeadingToIndex(_label);
            writeLineToIndexFile("<ul>");

            for (File l_file : _files) {
                m_zipFile.copyFileToZip(l_file);
                String l_ref = "<li><a href=\"" + l_file.getName() + "\">" + l_file.getName() + "</a></li>";
                writeLineToIndexFile(l_ref);
            }

            writeLineToIndexFile("</ul>");
        }
    }

    /**
     * Writes data from the input stream into an entry in the zip file
     * @param _fileName
     * @param _input
     * @throws IOException
     */
    public void writeFileStreamToZip(String _fileName, InputStream _input) throws IOException{
    	String l_ref = "<a href=\"" + _fileName + "\">" + _fileName + "</a>";
    	writeLineToIndexFile(l_ref);

    	// Unlike the other methods, this one does not check for a zip, so calling it on a
    	// logger-backed output throws a NullPointerException.
    	m_zipFile.writeFileStreamToZip(_fileName, _input);
    }

    /**
    * Adds a heading into the index.
    * @param _label -- heading's label
    */
    public void addHeadingToIndex(String _label) {
        writeLineToIndexFile("<h2>" + _label + "</h2>");
    }

    /**
    *Writes one line of text into the output (may go to the output file or log,
    *depending on initialization
    */
    public void writeLineToOutput(String _line) throws IOException, InternalException {
        if (m_zipFile != null) {
            m_zipFile.writeLineToFile(_line);
        } else if (m_logger != null) {
            m_logger.log(_line);
        }
    }


    /**
    *Adds a line to the index file
    *@param _line - String that should be written as a line in the file
    */
    public void writeLineToIndexFile(String _line) {

        if (m_zipFile != null) {
            // The lines are only buffered here; they reach the zip when closeOutput(true) writes
            // index.htm.
            m_indexFileStr.append(_line).append("\n");
        }
    }


    static {
	    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/diagnosingScript/CombinedScriptOutput.java#8 $");
	}
}
