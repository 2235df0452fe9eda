package com.bridelin.storageServer.admin.bulkload;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.StringTokenizer;

/**
* Base class for bulk loaders.
*
* Subclasses implement loadData(), which reads the input lines from
* <code>m_reader</code> (parsing them with parseInputLine()) and logs the
* result of each line to <code>m_writer</code>.
**/
public abstract class BulkLoader
{
  //the log-level
  public static final int LOG_LEVEL_ERROR = 1;
  public static final int LOG_LEVEL_TRACE = 2;
  public static final int LOG_LEVEL_ALL = 3;
  public static final int LOG_LEVEL_ALL_NO_TRACE = 4;

  protected MessageBundle m_bun;


  protected static final String POSITIVE_CHAR = "Y";
  protected static final String NEGATIVE_CHAR = "N";

  protected static final String DELIMITER = ",\"";

  /**
  * Runs the load with the default Admin message bundle.
  * @param p_context context.
  **/
  public void load(Integer p_action,
                   String p_inputFileName,
                   String p_outputFileName,
                   String p_charEncoding,
                   Integer p_logLevel,
                   Context p_context)
  {
    MessageBundle l_msgBun = MessageBundleFactory.getDefaultMessageBundle(
                           "com.bridelin.storageServer.messages.Admin");
    load(p_action,p_inputFileName, p_outputFileName,p_charEncoding,p_logLevel, p_context, l_msgBun);
  }

  /**
  * Runs the load: reads from the input file (or standard input if none is given),
  * calls loadData() and writes the log and statistics to the output file
  * (or standard output if none is given).
  * @param p_context context.
  **/
  public void load(Integer p_action,
                   String p_inputFileName,
                   String p_outputFileName,
                   String p_charEncoding,
                   Integer p_logLevel,
                   Context p_context, MessageBundle p_bun)
  {
    m_bun=p_bun;
    InputStreamReader l_isr = null;
    OutputStreamWriter l_osw = null; 
    
    // Set input file encoding. Use the platform default if null
    String l_charEncoding = (p_charEncoding==null) ? System.getProperty("file.encoding") : p_charEncoding;

    // Set Log Level
    int l_logLevel  = (p_logLevel == null) ? 1 : p_logLevel.intValue();

    // Errors are always logged; the level only adds warnings, successes, infos and stack traces.
    // Unknown levels behave like LOG_LEVEL_ERROR, which is also used when the level is null.
    if (LOG_LEVEL_ERROR == l_logLevel) {
       m_logErrors = true;
       m_logWarnings = false;
       m_logSuccesses = false;
       m_logStackTraces = false;
       m_logInfos = false; 
    } else if (LOG_LEVEL_TRACE == l_logLevel) {
       m_logErrors = true;
       m_logWarnings = false;
       m_logSuccesses = false;
       m_logStackTraces = true;
       m_logInfos = false; 
    } else if (LOG_LEVEL_ALL == l_logLevel) {
       m_logErrors = true;
       m_logWarnings = true;
       m_logSuccesses = true;
       m_logStackTraces = true;
       m_logInfos = true; 
    } else if (LOG_LEVEL_ALL_NO_TRACE == l_logLevel) {
       m_logErrors = true;
       m_logWarnings = true;
       m_logSuccesses = true;
       m_logStackTraces = false;
       m_logInfos = true; 
    } else {  //Default
       m_logErrors = true;
       m_logWarnings = false;
       m_logSuccesses = false;
       m_logStackTraces = false;
       m_logInfos = false; 
    }

    //if an inputfile is given try to open it
    //get the inputStream reader with the given encoding
    try
    {
      // Standard input is the reader unless an input file replaces it below; the output encoding
      // reuses the input encoding.
      l_isr = new InputStreamReader(System.in, l_charEncoding);
      m_context = p_context;

      // -1 means no global action was given
      if (p_action != null && !p_action.equals(-1)) {
        m_globalAction = p_action;
        m_globalActionProvided = true;
      } else {
        m_globalActionProvided = false;
      }

      if (p_inputFileName!=null)
      {
        File l_file = new File(p_inputFileName);
        FileInputStream l_fis = new FileInputStream(l_file);

        l_isr = new InputStreamReader(l_fis, l_charEncoding);
      }
      m_reader = new BufferedReader(l_isr);

      if (p_outputFileName!=null)
      {
        File l_outputFile = new File(p_outputFileName);
        FileOutputStream t_fos=new FileOutputStream(l_outputFile);
        l_osw=new OutputStreamWriter(t_fos,l_charEncoding);
      } 
      else
      {
        l_osw=new OutputStreamWriter(System.out,l_charEncoding);
      }
      m_writer=new BufferedWriter(l_osw);
    
      // Timing covers only loadData, not opening the files.
      m_startTime = System.currentTimeMillis();
      //now the data can be loaded
      loadData();
      m_endTime = System.currentTimeMillis();
      generateStatistics();
    }

    catch (java.io.FileNotFoundException l_fnfe) {
      // Failures are reported to standard error only and never thrown, so callers see the outcome
      // through the success and failure counters.
      System.err.println(m_bun.getFormattedString("BL_FILE_NOT_FOUND",l_fnfe.getMessage()));
    }
    catch (java.io.UnsupportedEncodingException l_uee) {
      System.err.println(m_bun.getString("INVALID_CHARACTER_ENCODING"));
    }
    catch (java.io.IOException l_ioe) {
      System.err.println(m_bun.getString("LOG_WRITE_ERROR"));
      System.err.println(l_ioe.getMessage());
    }
    catch (Throwable t)
    {
      System.err.println(m_bun.getString("ERROR_OCCURRED"));
      System.err.println(t.toString());
    }
    finally {

      try  {
         // The writer is flushed in every case but closed only when it wraps an output file, so
         // standard output stays open for the caller.
         if (m_writer != null) {
           m_writer.flush();
         }
         if (m_reader != null) {
           m_reader.close();
         }
         if (p_outputFileName!=null && m_writer != null) {
           m_writer.close();
         }
      }
      catch (Exception l_e) {
        CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
      }

    }

  }

  /**
  * returns the number of success for this load
  * @return the number of success for this load
  *
  **/
  public int getNumberOfSuccess()
  {
    return m_successes;
  }

  /**
  * returns the number of error for this load
  * @return the number of error for this load
  *
  **/
  public int getNumberOfErrors()
  {
    return m_failures;
  }

  /**
  * Implement only this method to fill the members and suit the fields with
  * a generated output.
  * @throws Exception
  *
  **/
  protected abstract void loadData() throws Exception;

  /**
   * Validates the header line.
   * @param p_line Array consisting the header fields. 
   * @return True if the first header field starts with XY_ or xy_
   **/
  protected boolean isThisAHeaderLine(String[] p_line) {
    if ( p_line == null || p_line.length == 0 || p_line[0] == null) return false;
    // Returns true only when the first field starts with "XY_" or "xy_"; a match later in the
    // field gives an index above zero. Mixed case such as "Xy_" is not a header.
    int l_index = Math.max(p_line[0].indexOf("XY_"), p_line[0].indexOf("xy_"));
    if( l_index == 0)  
      return true;
     else 
       return false;
  }
  

  /**
   * prints out a message indicating the total time, number of entries succeeded 
   * and number of entries failed.
   * 
   **/
  protected void generateStatistics() throws IOException {
    int l_totalProcessed = m_successes + m_failures;
    
    m_writer.write("");
    m_writer.newLine();
    m_writer.write("***************************");
    m_writer.newLine();
    m_writer.write("BulkLoader "+m_bun.getString("REPORT")+":");
    m_writer.newLine();
    m_writer.write("***************************");
    m_writer.newLine();
    m_writer.write(m_bun.getString("START_TIME") + ": " + formatTime(m_startTime));
    m_writer.newLine();
    m_writer.write(m_bun.getString("END_TIME") + ": " + formatTime(m_endTime));
    m_writer.newLine();
    m_writer.write(m_bun.getString("TOTAL_TIME") + ": " + 
            m_bun.getFormattedString("X_SECONDS",String.valueOf(calculateTotalTime(m_startTime, m_endTime))));
    m_writer.newLine();
    m_writer.newLine();
    m_writer.newLine();
    m_writer.write(m_bun.getFormattedString("X_ENTRIES_PROCESSED",String.valueOf(l_totalProcessed)));
    m_writer.newLine();
    m_writer.write(m_bun.getFormattedString("X_ENTRIES_SUCCEEDED",String.valueOf(m_successes)));
    m_writer.newLine();
    m_writer.write(m_bun.getFormattedString("X_ENTRIES_FAILED",String.valueOf(m_failures)));
    m_writer.newLine();

    m_writer.flush();

  }

    /**
     * Formats times from format used in this tool to human redable format.
     * @param p_time Time to format in miliseconds.
     * @return r_time String with formated time.
     */
    protected  String formatTime(long p_time){

       // Zero means the time was never set, e.g. loadData failed before it ran, so an empty string
       // is printed.
       if(p_time == 0) {
           return "";
       }
       
       

       Calendar l_cal = Calendar.getInstance();
	   l_cal.setTime(new Date(p_time));
       
       // Fields are not zero padded, so 9:05:03 prints as "9:5:3", in the default time zone.
       String r_time = l_cal.get(Calendar.HOUR_OF_DAY) + 
            ":" + l_cal.get(Calendar.MINUTE) + 
            ":" + l_cal.get(Calendar.SECOND);
       
       return r_time;
    }

    
    protected int calculateTotalTime(long p_startTime, long p_endTime){
       // The cast applies before the division, so spans beyond about 24 days overflow int; the
       // division truncates, e.g. 2999 ms gives 2 seconds.
       return (int)(p_endTime - p_startTime)/1000;//the total time in seconds
    }
  

 /**
  * Logs any kind of message containing text only.
  * NEVER leading or trailing whitespaces MUST be added (like space or line breaks) - 
  * it is up to the caller to add this.
  * A line separator is added automatically.
 **/
  protected void Log(String p_msg) throws IOException
  {
    m_writer.write(p_msg);
    m_writer.newLine();
    m_writer.flush();
  }


  /**
  * Logs a failure of the code.
  * A newline at the end is added automatically.
  * @param p_t Throwable.
  * @param p_msg String.
  **/
  protected void LogError(Throwable p_t,String p_msg) throws IOException
  {
    m_writer.write("ERROR: ");
    // p_msg is a message bundle key, not literal text.
    m_writer.write(m_bun.getString(p_msg));
    m_writer.write("   ");
    String l_message=p_t.getMessage();
    if (l_message!=null)
      m_writer.write(l_message);
    m_writer.newLine();
    m_writer.flush();
  }

  /**
  * Logs a failure of the code.
  * A newline at the end is added automatically.
  *
  * @param p_msg String.
  * @param p_arg String.
  **/
  protected void LogError(String p_msg,String p_arg) throws IOException
  {
    m_writer.write("ERROR: ");
    m_writer.write(m_bun.getFormattedString(p_msg,p_arg));
    m_writer.newLine();
    m_writer.flush();
  }


  /**
  * Logs any kind of last action (like a Transaction).
  * Some start will be added to identify a line and possible error messages can follow here.
  * A newline at the end is added automatically.
  * @param p_level
  * @param p_line int, only Info
  * @param p_action String, only Info
  * @param p_msg
  **/
  protected void LogLine(int p_level, 
                         int p_line,
                         String p_action, 
                         String p_msg) throws IOException
  {
    StringBuffer l_str=new StringBuffer(m_bun.getString("LINE"));
    l_str.append(": ");
    l_str.append(p_line);
    l_str.append(" "+m_bun.getString("ACTION")+": ");
    l_str.append(p_action);
    l_str.append("    ");
    l_str.append(m_bun.getString(p_msg));

    // INFO and unknown levels print nothing here, though the writer is still flushed.
    switch (p_level) 
    {
      case WARNING:
           if(m_logWarnings)
           { 
             m_writer.write("WARNING ");
             m_writer.write(l_str.toString());
             m_writer.newLine();
           }
           break;
      case ERROR:
           if(m_logErrors)
           { 
             m_writer.write("ERROR ");
             m_writer.write(l_str.toString());
             m_writer.newLine();
           } 
           break;
      case SUCCESS:
           if(m_logSuccesses)
           { 
              m_writer.write("SUCCESS ");
              m_writer.write(l_str.toString());
              m_writer.newLine();
           }
           break;
    }

    m_writer.flush();
  }

  /**
  * Logs any kind of last action (like a Transaction).
  * Some start will be added to identify a line and possible error messages can follow here.
  * A newline at the end is be added automatically.
  *
  * @param p_level int, only Info
  * @param p_t Throwable whose message (and stack trace, if enabled) is logged
  * @param p_line int, only Info
  * @param p_arg String, only Info
  * @param p_msg String.
  **/
  protected void LogLine(int p_level,
               Throwable p_t,
               int p_line,
               String p_arg,
               String p_msg) throws IOException
  {
    LogLine(p_level,p_line,p_arg,p_msg);
    // The throwable message and newline are written whatever the level and its logging flag, so a
    // filtered-out line still leaves this text in the log.
    String l_message=p_t.getMessage();

   if (l_message!=null)
       m_writer.write(l_message);

    m_writer.newLine();

    if (m_logStackTraces)
    {
      // One PrintWriter over m_writer is created lazily and reused for all stack traces.
      m_traceWriter = (m_traceWriter != null) ? m_traceWriter : new PrintWriter(m_writer);
      p_t.printStackTrace(m_traceWriter);  //handled by the LOG_LEVEL parameter
    }

    m_writer.flush();
  }

/**
* parses a given input line and fills a String[] that is p_numCols long, or
* p_numCols+1 long if no global action was provided.
* We guarantee that any entry is trimmed.
*
* @param p_data a String to parse
*
**/
  protected String[] parseInputLine(String p_data,int p_numCols)
   throws BridelinException
  {
    Collection l_resultData=new ArrayList();
    String[] l_dataArray;
    // The delimiters are returned as tokens, so a lone comma or quote can be told apart from field
    // text; each data token is one run of characters containing neither.
    StringTokenizer l_st=new StringTokenizer(p_data,DELIMITER,true);
    String l_currToken;
    String l_lastToken=null;
    while (l_st.hasMoreElements())
    {
      l_currToken=l_st.nextToken();
      if (l_currToken.equals("\""))
      {
        //begin checking for every token if its a quoted string.
        //this is only OK if the last one is empty, a comma or a quote.
        if ((l_lastToken!=null) && (!l_lastToken.equals(",")) && (!l_lastToken.equals("\"")))
        {
          throw new PlugInException(m_className+":189   "+m_bun.getString("BL_PARSE_ERROR"));
        }
        else
        {
          //read the quoted field; the token after it becomes the current token
          String[] l_quotedData=parseQuoted(l_st);
          l_resultData.add(l_quotedData[0]);
          // parseQuoted consumes the closing quote and the comma after it, and hands back that
          // comma (or null at end of line) as the current token, so the next comma check sees a
          // field boundary.
          l_currToken=l_quotedData[1];
        }
      }
      else
      {
        if (!l_currToken.equals(",")) {
          // trim here for all strings we use in the Loader.
          // Now we don't have to worry if every value in the input file is really trimmed (in that case we just ignore it in the code).
          l_resultData.add(l_currToken.trim());
        } else {
            // A comma yields an empty field only when nothing stood before it since the last
            // comma: at line start, after another comma, or after a closing quote. Example: ",,x"
            // gives {null,null,"x"}.
            if (l_currToken.equals(",") && (l_lastToken==null || l_lastToken.equals(",") || l_lastToken.equals("\"")))
            {
              l_resultData.add(NULLFIELD);
            }
        }
      }
      l_lastToken=l_currToken;
    }
    // A trailing comma means one more empty last field, e.g. "a," gives {"a",null}.
    if ((l_lastToken!=null) && (l_lastToken.equals(",")))
    {
      l_resultData.add(NULLFIELD);
    }

    l_dataArray = (String[])l_resultData.toArray(new String[0]);
    // The result is padded with nulls or cut to p_numCols, plus one extra column when no global
    // action was given so each line carries its own action. Example: 3 columns, no global action,
    // input "a,b" gives {"a","b",null,null}.
    return java.util.Arrays.copyOf(l_dataArray, p_numCols+(m_globalActionProvided ? 0 : 1));
  }


 /**
  * Value used for empty fields.
  **/
  protected static final String NULLFIELD = null;

 /**
   * DEFINING THE SEVERITY LEVELS
 */
  protected final static int INFO = 1;
  protected final static int WARNING = 2;
  protected final static int ERROR = 3;
  protected final static int SUCCESS = 4;

   /**
   * BufferedReaders and Writers for input or output
   * the content
   */

   protected BufferedReader m_reader = null;
   protected BufferedWriter m_writer = null;
   protected PrintWriter    m_traceWriter = null;
   protected Context        m_context = null;
   protected Integer        m_globalAction = null;
   protected boolean        m_globalActionProvided = false;

   /**
    * Success and failure counter
  */
   protected int m_successes = 0;
   protected int m_failures = 0;

   /**
    * Defines what kind of messages are logged
   */
   protected boolean m_logInfos = false;
   protected boolean m_logErrors = true;
   protected boolean m_logWarnings = false;   
   protected boolean m_logSuccesses = false;
   protected boolean m_logStackTraces = false;


  /* Members for the statistics */

  protected long m_startTime;
  protected long m_endTime;

  /* Members for the general defaults */
  protected static String COLUMN_HEADING_ACTION = "XY_ACTION";
  protected int COLUMN_ID_ACTION=0;


  protected static String PUBLIC_USER = "XY_PUBLIC";
  protected static String AUTHENTICATED_USERS = "XY_AUTH_USERS";
  protected static String OWNER = "XY_OWNER";  


  /**
  * Assumes that the opening quote "\"" has just been read
  * and returns an array of length 2. The first Object
  * is the String and the second one is the next token
  *
  * In the case the StringTokenizer reaches the end of its contents
  * without finding the closing quote, a PlugInException is thrown.
  *
  * @return String[]
  *
  **/

  private String[] parseQuoted(StringTokenizer p_st)
    throws BridelinException
  {
    String[] l_result=new String[2];
    String l_data="";
    String l_quoteTermin="";
    String l_currToken=null;
    boolean l_continue=true;
    while (l_continue
           &&
           (p_st.hasMoreTokens())
          )
    {
      l_currToken=p_st.nextToken();
      if (l_currToken.equals("\"")
          ||
          l_currToken.equals(",")
         )
      {
        // Quote and comma tokens are collected in l_quoteTermin until the run can be read: two
        // quotes are an escaped quote, a lone comma is literal text, and a quote then comma closes
        // the field.
        l_quoteTermin=l_quoteTermin+l_currToken;
      }
      else
      {
        // Any text token resets the pending run, so a single quote followed by text is silently
        // dropped rather than closing the field.
        l_quoteTermin="";
        l_data=l_data+l_currToken;
      }
      if (!l_quoteTermin.equals(""))
      {
        if (l_quoteTermin.equals("\"\""))
        {
          l_quoteTermin="";
          l_data=l_data+"\"";
        }
        else
        {
          if (l_quoteTermin.equals(","))
          {
            l_quoteTermin="";
            l_data=l_data+",";
          }
          else
          {
           if (l_quoteTermin.equals("\","))
           {
             l_continue=false;
           }
          }
        }
      }
    }
    // Both quoted and unquoted fields leave this class trimmed, so whitespace inside quotes at the
    // edges is lost too.
    l_result[0]=l_data.trim();  // trim here so we don't have to rely on that user of this function remembers to do it
    // The tokens ran out before a quote-comma pair. That is valid only if the last token was a
    // single closing quote, which ends the line; anything else is an unterminated quoted field.
    if (l_continue)
    {
      if (l_quoteTermin.equals("\""))
      {
        // Null as the next token tells parseInputLine the line ended right after the quoted field.
        l_result[1]=NULLFIELD;
      }
      else
      {
        throw new PlugInException(m_className+":283  "+m_bun.getString("BL_PARSE_ERROR"));
      }
    }
    else
    {
      l_result[1]=",";
    }
    return l_result;
  }
  private String m_className="com.bridelin.storageServer.admin.bulkload.BulkLoader";
// Class Versioning
  static
{
  ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/bulkload/BulkLoader.java#38 $");

}

};
