package com.bridelin.util;

import com.bridelin.common.InputStreamUTF8Reader;
import com.bridelin.common.OutputStreamUTF8Writer;
import com.bridelin.common.api.ClassVersionCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A class that wraps java.io.File to provide an OO way to do file text token replacements.
 *
 */
public class TextFile extends File {

    static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/TextFile.java#34 $") ; //$NON-NLS-1$
        }

    // permission bits of one octal digit; modes are given as octal strings, i.e. "755", etc.
    private static final int PERM_MASK = 7;
    private static final int READ = 4;
    private static final int WRITE = 2;
    private static final int EXECUTE = 1;

    public TextFile(String p_filename)
        {
        super(p_filename) ;
        }

    public TextFile(String p_parent, String p_filename)
        {
        super(p_parent, p_filename) ;
        }

    public TextFile(File p_parent, String p_filename)
        {
        super(p_parent, p_filename) ;
        }

    public TextFile(File p_parent, String p_filename, String p_perm)
        {
        super(p_parent, p_filename) ;
        m_perm = p_perm ;
        }

    public TextFile(String p_parent, String p_filename, String p_perm)
        {
        super(p_parent, p_filename) ;
        m_perm = p_perm ;
        }

    /**
     * This method takes in properties that map keys
     * to values.  It then reads in the text file, looks for tokens
     * of the format @key@ and replaces those tokens with the value.
     * @param p_props
     * @return true if the file was changed and written back
     * @throws IOException
     */
    public boolean replaceTokens(Properties p_props) throws IOException
        {
        // make sure the file exists and is in a good state
        if(!canRead() || !canWrite() || !isFile() || !exists())
            {
            return false;
            }

        // open up the reader
        BufferedReader l_in = new BufferedReader(new InputStreamUTF8Reader(this));

        // open up a buffer to read in the file and store the results
        List<String> l_lines = new ArrayList<String>(100);

        // line end for .bat files and other files if needed
        String l_lf = getName().toLowerCase().endsWith(".bat") ?
            "\r\n" : System.getProperty("line.separator");  //$NON-NLS-1$//$NON-NLS-2$

        String l_line ;
        int l_matchBegin, l_matchEnd ;
        String l_key, l_value ;

        boolean l_changed = false;

        // read all the lines
        while((l_line = l_in.readLine()) != null)
            {
            // don't replace the parameters in comments
            if(!l_line.startsWith("#") && !l_line.startsWith("rem ") //$NON-NLS-1$ //$NON-NLS-2$
                  && !l_line.startsWith(":"))  //$NON-NLS-1$
                {
                // repeatedly replace tokens on a line
                for(l_matchEnd = 0;
                      (l_matchBegin = l_line.indexOf("@",l_matchEnd))>-1 //$NON-NLS-1$
                         && l_line.length() > l_matchBegin + 1
                         && (l_matchEnd = l_line.indexOf("@",l_matchBegin+1)) != -1; //$NON-NLS-1$
                       )
                    {
                    l_key = l_line.substring(l_matchBegin+1, l_matchEnd);
                    if((l_value = p_props.getProperty(l_key)) != null)
                        {
                        l_line =
                            l_line.substring(0, l_matchBegin) +
                                l_value +
                                l_line.substring(l_matchEnd+1);
                        // Searches the whole line for the value, so if the same text occurs
                        // earlier, scanning resumes from there and may re-scan the substitution.
                        l_matchEnd = l_line.indexOf(l_value) + l_value.length(); //this is the location we want to resume searching
                        l_changed = true;
                        }
                    else
                        {
                        System.out.println("WARNING: no value found for property: " + l_key); //$NON-NLS-1$
                        }
                    }
                }
            // must do this even for blank lines
            l_lines.add(l_line+l_lf);
            // quit on end of input stream
            if(l_line == null)
                {
                break;
                }
            }
        // close up the reader
        l_in.close();

        // if we changed the file, write it back
        if(l_changed)
            {
            // Written back only if some token was replaced, so files with only unknown tokens keep
            // their timestamps.
            BufferedWriter l_out = new BufferedWriter(new OutputStreamUTF8Writer(this));
            // write the entire buffer to the file
            for(int i = 0; i < l_lines.size(); i++)
                {
                l_out.write(l_lines.get(i));
                }
            // close the writer
            l_out.close();
            }

        return l_changed;
        }

    /**
     * This function will copy the file from one location to another, optionally
     * chmoding the file to a specific value if the variable m_perm is set.
     * This assumes the FS to which we are copying has a chmod equivalent.
     * @param p_target This is the file to which we copy. If we're copying in
     * Unix, we're optionally going to chmod the file.
     */
    public void copyTo(File p_target) throws IOException
        {
        BufferedOutputStream l_out = null ;
        BufferedInputStream l_in = null ;
        try
            {
            l_in = new BufferedInputStream(new FileInputStream(this));
            l_out = new BufferedOutputStream(new FileOutputStream(p_target));

            // write out the data byte-by-byte
            int ch ;
            // Copies byte by byte through buffered streams.
            while((ch = l_in.read()) != -1)
                {
                l_out.write(ch);
                }
            }
        finally
            {
            // close up the streams if possible
            if(l_out != null)
                {
                // The output is closed first; if that close throws, the input stream is not
                // closed.
                l_out.close();
                }
            // close up the streams if possible
            if(l_in != null)
                {
                l_in.close();
                }
            }
        // if we chose a perm, chmod the file
        if(m_perm != null)
            {
            chmod(p_target, m_perm);
            }
        }

    /**
     * This is a chmod-like instance method taking an octal mode string.
     * @param p_mode
     * @throws IOException if the mode is not supported
     */
    public void chmod(String p_mode) throws IOException
        {
        chmod(this, p_mode);
        }

    private static void chmod(File p_file, String p_mode) throws IOException
        {
        // Example: "755" is 0755; group 5 equals other 5, so owner gets rwx and everyone r-x.
        int l_mode = Integer.parseInt(p_mode,8);
        // group and other permissions must match, as only owner and everybody can be set
        if((l_mode & PERM_MASK) == ((l_mode >> 3) & PERM_MASK)
              && l_mode >= 0 && 0777 >= l_mode)
            {
            // Everybody's bits go first so the owner-only call afterwards can override them.
            applyPerm(p_file, l_mode & PERM_MASK, false);
            applyPerm(p_file, (l_mode >> 6) & PERM_MASK, true);
            }
        else
            {
            throw new IOException("TextFile:169 - Invalid chmod: " + p_mode); //$NON-NLS-1$
            }
        }

    private static void applyPerm(File p_file,
                                  int p_mode,
                                  boolean p_isOwner)
        {
        p_file.setReadable((p_mode & READ) == READ, p_isOwner);
        p_file.setWritable((p_mode & WRITE) == WRITE, p_isOwner);
        p_file.setExecutable((p_mode & EXECUTE) == EXECUTE, p_isOwner);
        }

    private String m_perm = null ;
    }
