package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;

import java.io.File;
import java.util.Vector;

/**
 * The Path object provides a simple encapsulation for what is found in the Path
 * environment variable for Windows and Unix.
 */
public class Path {

    // The path components returned by getPath().
    private Vector m_path = new Vector();

    // The string used to delineate the different directories included in the PATH
    private static final String m_pathSeparator = System.getProperty("path.separator");

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/Path.java#20 $");
    }

    /**
     * Default constructor
     */
    public Path() {
    }


    /**
     * Creates a new Path object based on an existing path
     *
     * @param p_path The existing path
     */
    public Path(String p_path) {
        m_path = parsePath(p_path);
    }


    /**
     * Returns a String representation of the path in the form in which it
     * would be found if it were present in a path component
     * of a system environment variable.
     **/
    public String toString() {
        String l_return = "";

        for (int i = 0; i < m_path.size(); i++) {
            String l_path = (String) m_path.elementAt(i);
            // Rejoins the components with the platform separator, with no separator before the
            // first component.
            l_return += (l_return.length() == 0 ? l_path : m_pathSeparator + l_path);
        }

        return l_return;
    }


    /**
     * Adds a new component to the path.  If the given path
     * already exists within the path, then it is deleted and
     * readded to the end of the path to reflect that it has
     * been referenced.
     **/
    public void add(String p_path) {
        // Removing the entries before appending them moves any existing directory to the end, so
        // no directory appears twice. For example, "a:b" plus "a" gives "b:a".
        Vector l_add = parsePath(p_path);

        // Remove the directories that are being added from the current path.
        m_path.removeAll(l_add);

        // Add these directories to the current path
        m_path.addAll(l_add);
    }


    /**
     * Returns an array of String objects, each of which is a
     * path component.
     **/
    public String[] getPath() {
        String[] l_strings = new String[m_path.size()];
        m_path.copyInto(l_strings);
        return l_strings;
    }


    /**
     * Parses a string representation of a path retrieved from an environment
     * variable and creates a separate Vector entry for each directory
     * component.
     *
     * @param p_path A string representation of a path retrieved from an environment variable
     * @returns A Vector of separate Strings naming the directories found in the environment variable
     */
    private Vector parsePath(String p_path) {
        Vector l_return = new Vector();

        // Verify that the path exists and is not null so that
        // we do not attempt perform operations on null elements.
        if (p_path != null) {
            p_path = p_path.trim();
            int l_index = 0;
            do {
                // Retrieve the index of the next path separator.
                if ((l_index = p_path.indexOf(m_pathSeparator)) != -1) {
                    // Retrieve the next directory.

                    String l_path = (p_path.substring(0, l_index)).trim();
                    // Directories that cannot be read, including empty segments such as those from
                    // "a::b", are dropped from the result.
                    File l_file = new File(l_path);
                    // Only add the directory if it can be read.
                    if (l_file.canRead()) {
                        l_return.add(l_path.trim());
                    }
                    // Remove the retrieved directory from the path.
                    p_path = p_path.substring(l_index + 1).trim();
                }
            } while (l_index != -1);
            // Whatever remains after the last path separator is
            // the last path directory; add it too.

            if (p_path.length() > 0) {
                File l_file = new File(p_path);
                // Verify the file can be read
                if (l_file.canRead()) {
                    l_return.add(p_path);
                }
            }
        }
        return l_return;
    }
}
