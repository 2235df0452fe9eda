package com.bridelin.installer.util;

import com.bridelin.Version;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.Hex;
import com.bridelin.common.exec.ExecWrapper;
import com.bridelin.util.TextFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

/**
 *
 * Set of utility methods used by the installer
 *
 *
 */
public class InstallerUtil {

    /** convert the database id to its internal type name */
    public static String getDatabaseTypeName(
        int p_dbType ) { return m_dbs[ p_dbType ][ 1 ]; }

    /** convert the database id to a string dislayed to the user */
    public static String getDatabaseTypeDisplayName(
        int p_dbType ) { return m_dbs[ p_dbType ][ 0 ]; }

    /** convert the database internal type name to the database id */
    public static int getDatabaseTypeInt(
        String p_name ) {

        // An unknown name returns 0, the first entry, rather than failing.
        for ( int i = 0; i < m_dbs.length; i++ ) {
            if ( m_dbs[ i ][ 1 ].equals( p_name ) ) { return i; }
        }
        return 0;
    }

    /** sets the log file used by the installer, if null then no logging will be done */
    public static void setLogFile(
        String p_logFile ) {
        m_logFile = p_logFile;
        // if there is a log file, then open a PrintStream to append to
        if ( m_logFile != null ) {
            try {
                // System.out is saved first so that print and println still reach the console
                // after System.out points at the log.
                m_sysOut = System.out;//save this before System.out is redirected to the log file
                // The log is opened in append mode without autoflush. logln flushes explicitly
                // after each line.
                m_logOut = new PrintStream( new FileOutputStream( m_logFile, true ), false, StandardCharsets.UTF_8.name() );
                System.setOut( m_logOut );
            } catch ( IOException l_ioe ) {
                // no log file, so don't log
                m_logFile = null;
            } // catch
        } // if
    }

    /** returns the log file used by the installer, can be null if logging is not being done */
    public static String getLogFile() { return m_logFile; }

    public static void logResponse(
        String p_response,
        boolean p_isPassword ) {

        String l_tmp;
        // Passwords are replaced by a fixed marker so that the entered value never reaches the
        // log.
        if ( p_isPassword ) {
            l_tmp = "PASSWORD_NOT_RECORDED_IN_LOG";
        } else {
            l_tmp = p_response;
        } // else

        logln( l_tmp );
    }

    /** writes a message to the log file *without* a new-line */
    public static void log(
        String p_message,
        Object[] p_msgArgs ) {

        if ( m_logFile != null ) {
            // A timestamp is written only at the start of a line. log leaves the line open, and
            // logln closes it.
            if ( m_newLogLine ) {
                logTimestamp();
            } // if
            // The message is looked up in the bundle before it is logged, so the log holds the
            // translated text.
            m_logOut.print( getTranslatedString( p_message, p_msgArgs ) );
            m_newLogLine = false;
        } // if
    }

    /** writes a message to the log file *with* a new-line */
    public static void logln(
        String p_message,
        Object[] p_msgArgs ) {

        if ( m_logFile != null ) {
            if ( m_newLogLine ) {
                logTimestamp();
            } // if
            m_logOut.println( getTranslatedString( p_message, p_msgArgs ) );
            m_logOut.flush();
            m_newLogLine = true;
        } // if
    }

    /** writes a message to the log file *without* a new-line */
    public static void log(
        String p_message ) {
        log( p_message, new String[] {} );
    }

    /** writes a message to the log file *with* a new-line */
    public static void logln(
        String p_message ) {
        logln( p_message, new String[] {} );
    }

    /** writes a message to the log file *without* a new-line */
    public static void log(
        String p_message,
        String p_msgArg ) {
        log( p_message, new String[] { p_msgArg } );
    }

    /** writes a message to the log file *with* a new-line */
    public static void logln(
        String p_message,
        String p_msgArg ) {
        logln( p_message, new String[] { p_msgArg } );
    }

    /** used by the installer to support localization */
    public static void setMessageBundle(
        MessageBundle p_bundle ) { m_bundle = p_bundle; }

    public static void println() {
        m_sysOut.println();
    }

    /** prints a usage message to STDOUT and writes it into the log file */
    public static void println(
        String p_code ) {
        // The console shows the translated text, and logln translates the code again for the log.
        m_sysOut.println( m_bundle.getString( p_code ) );
        logln( p_code );
    }

    /** prints a usage message to STDOUT and writes it into the log file */
    public static void println(
        String p_code,
        String p_arg ) {
        m_sysOut.println( m_bundle.getFormattedString( p_code, p_arg ) );
        logln( p_code, p_arg );
    }

    /** prints a usage message to STDOUT and writes it into the log file */
    public static void println(
        String p_code,
        Object[] p_args ) {
        m_sysOut.println( m_bundle.getFormattedString( p_code, p_args ) );
        logln( p_code, p_args );
    }

    public static void print(
        String p_code,
        boolean p_useMessageBundle ) {
        if ( p_useMessageBundle ) {
            print( p_code );
        } else {
            // Raw text goes to the console unchanged, but log still passes it through the bundle.
            m_sysOut.print( p_code );
            log( p_code );
        } // else
    }

    /** prints a usage message to STDOUT and writes it into the log file */
    public static void print(
        String p_code ) {
        m_sysOut.print( m_bundle.getFormattedString( p_code, new String[] {} ) );
        log( p_code );
    }

    /** prints a usage message to STDOUT and writes it into the log file */
    public static void print(
        String p_code,
        String p_arg ) {
        m_sysOut.print( m_bundle.getFormattedString( p_code, p_arg ) );
        log( p_code, p_arg );
    }

    /** prints a usage message to STDOUT and writes it into the log file */
    public static void print(
        String p_code,
        Object[] p_args ) {
        m_sysOut.print( m_bundle.getFormattedString( p_code, p_args ) );
        log( p_code, p_args );
    }

    public static String getTranslatedString(
        String p_code ) { return m_bundle.getString( p_code ); }

    public static String getTranslatedString(
        String p_code,
        String p_arg ) { return m_bundle.getFormattedString( p_code, p_arg ); }

    public static String getTranslatedString(
        String p_code,
        Object[] p_args ) { return m_bundle.getFormattedString( p_code, p_args ); }

    public static String getLocale() { return m_bundle.getLocale().toLowerCase(); }

    /**
     * Reads the installed version (major, minor, patch) from BRIDELIN_VERSION; 0.0.0 when the
     * table has no row.
     *
     * @param p_dbcon connection to the schema
     * @param p_closeConnection whether to close the connection afterwards
     */
    public static int[] getVersion(
        Connection p_dbcon,
        boolean p_closeConnection ) throws com.bridelin.storageServer.api.installer.InstallModelException {
        int[] l_return = { 0, 0, 0 };
        try {
            try {
                PreparedStatement l_stmt = p_dbcon.prepareStatement( "SELECT VERSION1, VERSION2, VERSION3 FROM BRIDELIN_VERSION" );
                try {
                    ResultSet l_rset = l_stmt.executeQuery();
                    if ( l_rset.next() ) {
                        l_return[0] = l_rset.getInt( 1 );
                        l_return[1] = l_rset.getInt( 2 );
                        l_return[2] = l_rset.getInt( 3 );
                    }
                    l_rset.close();
                } finally {
                    l_stmt.close();
                }
            } finally {
                if ( p_closeConnection ) p_dbcon.close();
            }
        } catch ( SQLException l_sqe ) {
            throw new com.bridelin.storageServer.api.installer.InstallModelException( "InstallerUtil:getVersion", l_sqe );
        }
        return l_return;
    }

    /** returns if the step has already been done */
    public static boolean isStep(
        String p_stepTable,
        String p_step,
        Connection p_dbcon ) throws SQLException {
        Object[] l_args = {};
        return isStep( p_stepTable, p_step, p_dbcon, l_args );
    }

    /** returns if the step has already been done */
    public static boolean isStep(
        String p_stepTable,
        String p_step,
        Connection p_dbcon,
        Object p_msgArg ) throws SQLException {
        Object[] l_args = { p_msgArg };
        return isStep( p_stepTable, p_step, p_dbcon, l_args );
    }

    /** returns if the step has already been done */
    public static boolean isStep(
        String p_stepTable,
        String p_step,
        Connection p_dbcon,
        Object[] p_msgArgs ) throws SQLException {

        // mk db id
        String l_stepValue = p_step;
        // Builds the key as "step:arg1:arg2". setStep builds it the same way, and both must match
        // or a finished step is never found.
        for ( int i = 0; i < p_msgArgs.length; i++ ) {
            l_stepValue += ":" + p_msgArgs[ i ];
        }

        // create sql
        String l_sql = "SELECT STEP FROM " + p_stepTable + " WHERE STEP = ?";

        // exec sql
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try {
            l_stmt = p_dbcon.prepareStatement( l_sql );
            l_stmt.setString(1, l_stepValue ); 
            l_rset = l_stmt.executeQuery();
            if ( l_rset.next() ) {
                return true;
            }
        } finally {
            // The result set and statement are closed even when the query throws or returns early.
            if ( l_rset != null ) {
                l_rset.close();
            }
            if ( l_stmt != null ) {
                l_stmt.close();
            }
        }

        return false;
    }

    /** marks that this step was done in the database */
    public static void setStep(
        String p_stepTable,
        String p_step,
        Connection p_dbcon ) throws SQLException {
        Object[] l_args = {};
        setStep( p_stepTable, p_step, p_dbcon, l_args );
    }

    /** marks that this step was done in the database */
    public static void setStep(
        String p_stepTable,
        String p_step,
        Connection p_dbcon,
        Object p_msgArg ) throws SQLException {
        Object[] l_args = { p_msgArg };
        setStep( p_stepTable, p_step, p_dbcon, l_args );
    }

    /** marks that this step was done in the database */
    public static void setStep(
        String p_stepTable,
        String p_step,
        Connection p_dbcon,
        Object[] p_msgArgs ) throws SQLException {
        // mk db id
        String l_stepValue = p_step;
        for ( int i = 0; i < p_msgArgs.length; i++ ) {
            l_stepValue += ":" + p_msgArgs[ i ];
        }

        // create sql
        String l_sql = "INSERT INTO " + p_stepTable + " VALUES (?)";

        // exec sql
        PreparedStatement l_stmt = null;
        try {
            l_stmt = p_dbcon.prepareStatement( l_sql );
            l_stmt.setString(1, l_stepValue ); 
            l_stmt.executeUpdate();
            // Commits right away so that the mark survives even if a later step fails.
            p_dbcon.commit();

            // print to screen
            print( "    " ); println( getTranslatedString( p_step, p_msgArgs ) );
        } finally {
            if ( l_stmt != null ) {
                l_stmt.close();
            }
        }
    }

    /** converts a string in HTTP URI format to a normal java string */
    public static String httpSafe2String(
        String p_string ) {
        return httpURISafe2String( p_string );
    }

    public static String httpURISafe2String(
        String p_string ) {

        // look for %
        int l_next = p_string.indexOf( '%' );

        // if no % then nothing to do
        if ( l_next < 0 ) { return p_string; }

        // alloc
        int l_len = p_string.length();
        // One byte per input character is enough, because each three-character %XX yields at most
        // three bytes.
        byte[] l_bytes = new byte[ l_len ];
        StringBuffer l_sb = new StringBuffer( l_len );

        // dump in anything before the %
        if ( l_next != 0 ) {
            l_sb.append( p_string.substring( 0, l_next ) );
        }

        //decode
        try {
            // Each outer pass decodes one run of adjacent %XX triples, then copies the plain text
            // up to the next %. It stops when no % is left.
            do {
                int l_bytesLen = 0;
                int l_pos;
                do {
                    // move to next char
                    l_pos = l_next;

                    // look for next %
                    l_next = p_string.indexOf( '%', l_pos + 1 );

                    // if next == -1, none found
                    if ( l_next == -1 ) { l_next = l_len; }

                    // dump in byte value
                    int l_first = toByteFromAscii( p_string.charAt( l_pos + 1 ) );
                    int l_last = toByteFromAscii( p_string.charAt( l_pos + 2 ) );
                    // Joins two nibbles into one byte. XOR works here because the high and low
                    // nibbles never overlap. For example, "%C3" gives (12 << 4) ^ 3 = 0xC3.
                    byte l_tempByte = (byte)( ( ( l_first & 0xf ) << 4 ) ^ ( l_last & 0xf ) );
                    // A pair that decodes to a character string2HttpSafe would not escape, such as
                    // "%41" for 'A', is copied through as the literal three characters. Only
                    // characters that need escaping are decoded.
                    if ( m_convertChar[ l_tempByte & 0xff ] ) {
                        l_bytes[ l_bytesLen++ ] = l_tempByte;
                    } else {
                        l_bytes[ l_bytesLen++ ] = (byte) p_string.charAt( l_pos );
                        l_bytes[ l_bytesLen++ ] = (byte) p_string.charAt( l_pos + 1 );
                        l_bytes[ l_bytesLen++ ] = (byte) p_string.charAt( l_pos + 2 );
                    }
                } while ( ( l_next == l_pos + 3 ) && ( l_next != l_len ) );

                // dump chunk
                l_sb.append( new String( l_bytes, 0, l_bytesLen, StandardCharsets.UTF_8 ) );

                // dump in anything up to the next
                l_sb.append( p_string.substring( l_pos + 3, l_next ) );

                // if more to do then loop
            } while ( l_next != l_len );
        } catch ( IllegalArgumentException l_iea ) {
            // Turns a bad hex digit into a message that shows the whole input and the bytes
            // decoded so far. The first argument's number is only part of the message text.
            throw new IllegalArgumentException( "InstallerUtil:293 Illegal Character ("
                + l_iea.getMessage() + ") in Illegal String (" + p_string
                + ") bytes (" + Arrays.toString( l_bytes ) + ")" );
        }

        // return new string
        return l_sb.toString();
    }


    /**
     * converts a string POSTed from a form (which might have + instead of
     * spaces) to a normal java string
     */
    public static String httpFormSafe2String(
        String p_httpFormSafe,
        String p_contentType ) {

        // form encoding uses + for spaces
        if ( "application/x-www-form-urlencoded".equals( p_contentType ) ) {
            // '+' becomes a space before % decoding, so an encoded "%2B" still ends up as a
            // literal '+'.
            p_httpFormSafe = p_httpFormSafe.replace( '+', ' ' );
        }

        // now convert immediately to final java string
        return httpURISafe2String( p_httpFormSafe );
    }

    /** converts a java string to HTTP URI format */
    public static String string2HttpSafe(
        String p_string ) {
        return string2HttpSafe( p_string, StandardCharsets.UTF_8.name() );
    }
    
    /** converts a java string to HTTP URI format */
    public static String string2HttpSafe(
        String p_string, 
        String p_charSet ) {

        // nothing to do if null or empty
        if ( ( p_string == null ) || ( p_string.length() == 0 ) ) { return p_string; }

        // encode
        byte[] l_bytes;
        try {
            l_bytes = p_string.getBytes( p_charSet );
        } catch ( UnsupportedEncodingException l_uee ) {
            // An unknown charset name becomes an unchecked exception, so callers do not handle
            // UnsupportedEncodingException.
            throw new IllegalArgumentException( "InstallerUtil:250" );
        }
        StringBuffer l_strBuf = new StringBuffer();
        for ( int i = 0; i < l_bytes.length; i++ ) {
            byte l_byte = l_bytes[ i ];
            // The byte is masked to 0-255 so that negative bytes from multi-byte characters still
            // index the table. For example, 'é' in UTF-8 becomes "%C3%A9" once Hex.toHex has
            // written each nibble.
            if ( m_convertChar[ l_byte & 0xff ] ) {
                l_strBuf.append( '%' );
                l_strBuf.append( Hex.toHex( ( l_byte >> 4 ) & 0xf ) );
                l_strBuf.append( Hex.toHex( l_byte & 0xf ) );
            } else {
                // Bytes that are not escaped are always ASCII letters, digits or "-./_", so
                // casting them to char is exact.
                l_strBuf.append( (char) l_byte );
            } // else
        } // for

        // return results
        return l_strBuf.toString();
    }

    /**
     * escapes only ASCII characters, non-ASCII characters are left as they are
     */
    public static String string2HttpSafeMicrosoftBug(
        String p_string ) {
        if ( ( p_string == null ) || ( p_string.length() == 0 ) ) { return p_string; }

        StringBuffer l_return = new StringBuffer();
        char[] l_chars = p_string.toCharArray();

        for ( int i = 0; i < l_chars.length; i++ ) {
            char l_char = l_chars[ i ];

            // Only characters below 0x80 are checked against the table. Everything else is
            // appended as the raw char, not as UTF-8 %XX bytes.
            if ( l_char < 0x80 ) {
                if ( m_convertChar[ l_char & 0xff ] ) {
                    l_return.append( '%' );
                    l_return.append( Hex.toHex( ( l_char >> 4 ) & 0xf ) );
                    l_return.append( Hex.toHex( l_char & 0xf ) );
                } else {
                    l_return.append( l_char );
                } // else
            } else {
                l_return.append( l_char );
            } // else
        } // for

        return l_return.toString();
    }

    /**
     * convert data from user input to the like-escaped string in SQL92 compliant
     * escaped format.
     * eg: if a user wants to do a LIKE %users% we need to convert that into a
     * LIKE \%users\% so that it wont match every file.
     * convert
     * % to \%
     * _ to \_
     * \ to \\
     */
    public static String escapeStandardLikeString(
        String p_string ) {

        char[] l_chars = p_string.toCharArray();
        StringBuffer l_return = new StringBuffer();

        // The result assumes the LIKE clause declares '\' as its escape character. A null input
        // throws NullPointerException.
        for ( int i = 0; i < l_chars.length; i++ ) {
            if ( l_chars[ i ] == '%' ) {
                l_return.append( "\\%" );
            } else if ( l_chars[ i ] == '_' ) {
                l_return.append( "\\_" );
            } else if ( l_chars[ i ] == '\\' ) {
                l_return.append( "\\\\" );
            } else {
                l_return.append( l_chars[ i ] );
            }// else
        } // for
        return l_return.toString();
    }

    /** converts <, >, ", & to their &xxx; forms */
    public static String escapeXmlCharacters(
        String p_string ) {
        StringBuffer l_strBuf = new StringBuffer();
        // handle nulls
        if ( p_string == null ) { return null; }
        // convert chars
        char[] l_chars = p_string.toCharArray();
        for ( int i = 0; i < l_chars.length; i++ ) {
            // Every character above '>' is appended unchanged. Only '&', '<', '>' and '"' are
            // replaced; all other characters stay as they are.
            if ( l_chars[ i ] > 0x3e ) {
                l_strBuf.append( l_chars[ i ] );
            } else if ( l_chars[ i ] == 0x26 ) {
                l_strBuf.append( "&amp;" );
            } else if ( l_chars[ i ] == 0x3c ) {
                l_strBuf.append( "&lt;" );
            } else if ( l_chars[ i ] == 0x3e ) {
                l_strBuf.append( "&gt;" );
            } else if ( l_chars[ i ] == 0x22 ) {
                l_strBuf.append( "&quot;" );
            } else {
                l_strBuf.append( l_chars[ i ] );
            } // else
        } // for
        // return string
        return l_strBuf.toString();
    }

    /** determines if the name matches the rules for a valid entry name */
    public static boolean isValidEntryName(
        String p_name ) {
        char[] l_nameChars = p_name.toCharArray();
        int l_length = l_nameChars.length;
        // check for weird chars
        for ( int i = 0; i < l_length; i++ ) {
            // Characters at 0x100 and above are always accepted. Only Latin-1 characters are
            // checked against the table.
            if ( ( l_nameChars[ i ] < 0x100 ) && ( !m_okChars[ l_nameChars[ i ] ] ) ) {
                return false;
            } // if
        } // for
        // check for . and ..
        if ( l_length < 3 ) {
            if ( l_length <= 0 ) { return false; }// empty not allowed
            if ( l_nameChars[ 0 ] == '.' ) {// starts with .
                if ( l_length == 1 ) { return false; }// name is .
                if ( l_nameChars[ 1 ] == '.' ) { return false; }// move up not allowed
            } // if
        } // if
        return true;
    }

    public static boolean isValidObjectName( String p_name ) {
        if ( StringUtils.isBlank( p_name ) ) { return false; }

        char[] l_nameChars = p_name.toCharArray();
        int l_length = l_nameChars.length;
        // check for weird chars
        for ( int i = 0; i < l_length; i++ ) {
            // Unlike isValidEntryName, the path and wildcard characters are allowed here. Blank or
            // null names are rejected first.
            if ( ( l_nameChars[ i ] < 0x100 ) && ( !m_basicOkChars[ l_nameChars[ i ] ] ) ) {
                return false;
            } // if
        } // for
        return true;
    }

    /**
     * tests to see if the name contains any invalid characters 
     * and if it does 
     * it replaces it with a space
     */
    public static String removeInvalidEntryNameCharacters(
        String p_name ) {
        char[] l_nameChars = p_name.toCharArray();
        int l_length = l_nameChars.length;
        // check for weird chars
        for ( int i = 0; i < l_length; i++ ) {
            if ( ( l_nameChars[ i ] < 0x100 ) && ( !m_okChars[ l_nameChars[ i ] ] ) ) {
                // Characters are replaced one for one, so the length of the name never changes.
                // Empty names and "." or ".." are not rejected here.
                l_nameChars[ i ] = ' ';
            } // if
        } // for
        return String.valueOf( l_nameChars );
    }

    /** gets the value of a env variable */
    public static String getEnv(
        String p_var ) {
        String l_val;

        // linux
        l_val = exec( new String[] { "/bin/sh", "-c", "env | grep '^" + p_var + "='" } );
        // Each fallback runs only when the previous shell printed nothing.
        if ( l_val.length() == 0 ) {
            // nt method
            l_val = exec( new String[] { "cmd.exe", "/c", "echo " + p_var + "=%" + p_var + "%" } );
        } // if
        if ( l_val.length() == 0 ) {
            // win98
            l_val = exec( "command.com /c echo " + p_var + "=%" + p_var + "%" );
        } // if
        // A value left containing '%' is treated as missing, even a real value that contains '%'.
        if ( l_val.indexOf( '%' ) != -1 ) {
            // env var does not exist, the %VAR% reference was echoed unexpanded
            l_val = "";
        } else {
            // find the val
            if ( l_val.length() > 0 ) {
                // Everything after the first '=' is the value. Output without '=' is returned
                // unchanged.
                int l_index = l_val.indexOf( '=' );
                if ( l_index > -1 ) {
                    l_val = l_val.substring( l_index + 1 );
                }// if
            } // if
        } // else
        // return val
        return l_val;
    }

    /** returns the lower-case hex MD5 digest of the string, or the string itself on failure */
    public static String md5Digest(
        String p_in ) {
        try {
            // On any failure, such as a null input, the input itself is returned instead of a
            // digest.
            MessageDigest l_digest = MessageDigest.getInstance( "MD5" );
            l_digest.update( p_in.getBytes( StandardCharsets.UTF_8 ) );
            byte[] l_result = l_digest.digest();
            return Hex.bytesToHex( l_result ).toLowerCase();
        } catch ( Exception l_e ) {
            println( l_e.getMessage() );
            return p_in;
        } // catch
    }

    /** handles moving config files into the target area making backups of the previous */
    public static void updateConfig(
        TextFile p_source,
        File p_targetDir,
        Properties p_props ) throws IOException {
        String l_name = p_source.getName();
        TextFile l_dest = new TextFile( p_targetDir.getAbsolutePath(), l_name );
        File l_destOld = new File( l_dest.getAbsolutePath() + ".old" );
        // Only one backup is kept: an earlier ".old" file is deleted. The results of delete and
        // rename are not checked.
        if ( l_dest.exists() ) {
            l_destOld.delete();
            l_dest.renameTo( l_destOld );
        } // if
        p_source.copyTo( l_dest );
        // The copy is written first, and its tokens are then replaced from the properties.
        l_dest.replaceTokens( p_props );
    }

    /** free-associates an ip address to a host name */
    public static String getHostName() {
        // guess
        String l_host = "localhost";
        try {
            // If reverse lookup fails, getHostName returns the IP address text. "localhost" is
            // returned only on UnknownHostException.
            l_host = InetAddress.getLocalHost().getHostAddress();
            // find a host name
            InetAddress l_ina = InetAddress.getByName( l_host );
            if ( l_ina != null ) {
                l_host = l_ina.getHostName();
            }// if
        } catch ( UnknownHostException l_uhe ) {
            // keep the last known value
        }// catch
        return l_host;
    }

    /** ensures that the current JDK's version is OK */
    public static boolean isJDKVersionOK() {
        // OK = current >= min

        // allow users to bypass the JDK Version Check
        if ( System.getProperty( "Bridelin.NoJDKVersionCheck" ) != null ) {
            return true;
        } // if

        // default class version if this value was not set
        String l_currentVersion = System.getProperty( "java.class.version", "44.0" );
        // required min class version
        String l_minimumVersion = "47.0";
        // IBM JREs have a lower minimum class version
        if ( System.getProperty( "java.vendor", "" ).indexOf( "IBM" ) > -1 ) { l_minimumVersion = "46.0"; }

        // ensure the min requirement is met
        if ( l_currentVersion.compareTo( l_minimumVersion ) < 0 ) {
            return false;
        } // if
        return true;
    }

    /** returns the vendor for the running JRE */
    public static String getJREVendor() { return System.getProperty( "java.vendor", "" ); }

    /** returns the version for the running JRE */
    public static String getJREVersion() { return System.getProperty( "java.version", "" ) ; }

    /** returns the home dir for the running JRE */
    public static String getJREHome() { return System.getProperty( "java.home", "" ) ; }

    /**
     * restores System.out to the stream saved before it was redirected to the log file
     */
    public static void setSystemOutBack() {
        // Does nothing if no console stream was ever saved.
        if ( m_sysOut != null ) System.setOut( m_sysOut );
    }

    /** returns the versioned directory name where the wfs is installed */
    public static String getWfsBaseDir() {
        StringBuffer l_wfsBaseDir = new StringBuffer("wfs-");
        l_wfsBaseDir.append( Version.getReleaseVersion() );
        return l_wfsBaseDir.toString();
    }

    /** returns the versioned path where the tomcat is installed */
    public static String getTomcatBaseDir() {
        StringBuffer l_tomcatBaseDir = new StringBuffer("server-");
        l_tomcatBaseDir.append( Version.getReleaseVersion() );
        return l_tomcatBaseDir.toString();
    }
    protected static String exec(
        Object p_cmd ) {
        String l_ret = "";
        try {
            String[] l_param = null;
            // Accepts a String[] argument list or a single command String. Any other type fails
            // the cast, and an empty string is returned.
            if ( p_cmd instanceof String[] ) {
                l_param = (String[]) p_cmd;
            } else {
                l_param = new String[] { (String) p_cmd };
            } // else
            ExecWrapper l_launch = ExecWrapper.create( l_param );
            l_launch.run();
            // A failed launch or a null stdout always gives "" to callers, never null.
            l_ret = l_launch.getStdOut();
        } catch ( Exception l_ie ) {
            // swallowed, a blank string is returned instead
            CustomLog.swallowExceptionWithoutLogging( "Historical reasons, should be once checked and corrected", l_ie );
        } // catch
        // if that did not work than return a blank string
        if ( l_ret == null ) {
            l_ret = "";
        } // if
        return l_ret;
    }

    /**
     * trims the string, returns an empty string for null
     */
    public static String trimString( String p_string ) {
        // Null becomes "" so that callers can always call String methods on the result.
        if ( p_string == null ) {
            return "";
        } // if

        return p_string.trim();
    }

    /** truncates table names for different versions of dbs */
    public static String truncateTableName( String p_tableName, String p_verPrefix ) {
        // 30 is the max table name length
        return p_verPrefix + ( p_tableName.length() < ( 30 - p_verPrefix.length() ) ?
            p_tableName : p_tableName.substring( p_verPrefix.length() ) );
    }

    /** truncates index names for different versions of dbs */
    public static String truncateIndexName( String p_indexName, String p_verPrefix ) {
        // 18 is the max characters an index name can be
        return p_verPrefix + ( p_indexName.length() < ( 18 - p_verPrefix.length() ) ?
            p_indexName : p_indexName.substring( p_verPrefix.length() ) );
    }

    public static boolean isWebviewInstalled() {
		boolean l_webviewInstalled = true;
		
		// First, checked if it is on classpath
		try
		{
			// Finding the bundle on the classpath is enough to count as installed.
			ResourceBundle.getBundle( FILE_TO_LOOK_FOR_TO_SAY_WHETHER_THE_WEBVIEW_IS_PRESENT );
		}
		catch( MissingResourceException l_cnfe )
		{
			// WebUI isn't on classpath, so fallback and check for exploded webapps
			File l_xythoswfs_dir = new File( XYTHOSWFS_DIRECTORY_PATH );
			File l_xythosportlets_dir = new File( XYTHOSPORTLETS_DIRECTORY_PATH );
			
			// The directories are resolved against the current working directory. Either one
			// existing counts as installed.
			if( l_xythoswfs_dir == null || l_xythoswfs_dir.exists() == false )
			{
				if( l_xythosportlets_dir == null || l_xythosportlets_dir.exists() == false )
				{
					l_webviewInstalled = false;
				}
			}
		}
		
		return l_webviewInstalled;
	}

    static {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/InstallerUtil.java#111 $" );
    }

    public static String FILE_TO_LOOK_FOR_TO_SAY_WHETHER_THE_WEBVIEW_IS_PRESENT = "com.bridelin.webui.Common";
    public static String XYTHOSWFS_DIRECTORY_PATH = "webapps" + File.separator + "xythoswfs";
    public static String XYTHOSPORTLETS_DIRECTORY_PATH = "webapps" + File.separator + "xythosportlets";

    private static byte toByteFromAscii( char p_hexAscii ) {

        // Maps '0'-'9' to 0-9, 'A'-'F' to 10-15 and 'a'-'f' to 10-15. For example, 'C' (0x43)
        // minus 0x37 gives 12. Any other character throws IllegalArgumentException.
        if ( ( p_hexAscii > 0x2f ) && ( p_hexAscii < 0x3a ) ) {
            p_hexAscii -= 0x30;
        } else if ( ( p_hexAscii > 0x40 ) && ( p_hexAscii < 0x47 ) ) {
            p_hexAscii -= 0x37;
        } else if ( ( p_hexAscii > 0x60 ) && ( p_hexAscii < 0x67 ) ) {
            p_hexAscii -= 0x57;
        } else {
            throw new IllegalArgumentException( "InstallerUtil:130 Invalid Hex Digit "
                + p_hexAscii );
        }
        return (byte) p_hexAscii;
    }

    private static boolean[] convertCharArray() {
        // True means the byte must be written as %XX. Only letters, '-', '.', '/', digits and '_'
        // stay false.
        boolean[] l_charConvert = new boolean[ 256 ];

        for ( int i = 0; i < 256; i++ ) {
            l_charConvert[ i ] = true;
        }

        // This range runs from '-' to '9', so '-', '.', '/' and the digits are left unescaped. '/'
        // therefore passes through string2HttpSafe as it is.
        for ( int i = '-'; i < '9' + 1; i++ ) {
            l_charConvert[ i ] = false;
        }
        for ( int i = 'A'; i < 'Z' + 1; i++ ) {
            l_charConvert[ i ] = false;
        }
        for ( int i = 'a'; i < 'z' + 1; i++ ) {
            l_charConvert[ i ] = false;
        }
        l_charConvert[ '_' ] = false;

        return l_charConvert;
    }

    private static PrintStream m_sysOut = System.out;
    private static MessageBundle m_bundle = new DefaultMessageBundle();
    private static final boolean[] m_convertChar = convertCharArray();
    private static final boolean[] m_okChars = okCharArray();
    private static final boolean[] m_basicOkChars = basicOkCharArray();
    private static String m_logFile = null;
    private static PrintStream m_logOut;
    private static boolean m_newLogLine = true;
    private static void logTimestamp() {
        if ( m_logFile != null ) {
            Calendar l_now = Calendar.getInstance();
            DateFormat l_format = DateFormat.getDateTimeInstance();
            String l_dateTime = l_format.format( l_now.getTime() );
            m_logOut.print( l_dateTime );
            m_logOut.print( " -- " );
        } // if
    }

    /** returns an array of ok characters */
    private static boolean[] basicOkCharArray() {
        boolean[] l_okChars = new boolean[ 256 ];
        // Control characters 0-31 and the range 127-160 are always rejected; printable ASCII and
        // 161-255 are accepted.
        for ( int i = 0; i < 32; i++ ) {
            l_okChars[ i ] = false;
        } // for
        for ( int i = 32; i < 127; i++ ) {
            l_okChars[ i ] = true;
        } // for
        for ( int i = 127; i < 161; i++ ) {
            l_okChars[ i ] = false;
        } // for
        for ( int i = 161; i < 256; i++ ) {
            l_okChars[ i ] = true;
        } // for
        return l_okChars;
    }

    /** returns an array of ok characters */
    private static boolean[] okCharArray() {
        // Starts from the basic table and also rejects path separators and wildcard characters.
        boolean[] l_okChars = basicOkCharArray();
        // bad chars
        l_okChars[ '/' ] = false;
        l_okChars[ '\\' ] = false;
        l_okChars[ ':' ] = false;
        l_okChars[ '?' ] = false;
        l_okChars[ '*' ] = false;
        l_okChars[ '"' ] = false;
        l_okChars[ '<' ] = false;
        l_okChars[ '>' ] = false;
        l_okChars[ '|' ] = false;
        return l_okChars;
    }

    // db data

    private static String[][] m_dbs = {
        { "PostgreSQL", "postgresql" },
        { "Oracle", "oracle" },
        { "MSSQL", "mssql" },
    };

}// InstallerUtil
