package com.bridelin.storageServer.api.search.content.parsers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemFile;

/**
 * A {@link ContentParserFactory factory} for producing "null" (does nothing) content parsers. Users of this class should be aware that they may
 * construct the class via Java reflection with String className as the single constructor argument.
 * 
 * 
 */
public class NullContentParserFactory
        extends ContentParserFactoryBase
{

    public NullContentParserFactory()
    {

    }

    /**
     * This constructor sets the factory classname. This parameter is normally only needed by those debugging Bridelin's code and during normal Bridelin WebFS
     * operation can be left alone. This constructor should only be used via Java reflection by Bridelin
     * 
     * @param className a String containing the fully qualified classname of this instance.
     */
    public NullContentParserFactory(String className)
    {
        // Overrides the default class name set at the field, which is what getClassName reports
        // afterwards.
        m_className = className;
    }

    /**
     * Returns a "null" (does nothing) content parser
     * 
     * @param p_file the {@link FileSystemFile} which will be parsed by the content parser
     * 
     * @return a null content parser
     */
    public ContentParser getContentParser(FileSystemFile p_file)
    {
        // Returns null rather than a parser object, so callers must treat a null parser as
        // "nothing to parse" for this file.
        return null;
    }

    public String getClassName()
    {
        return m_className;
    }

    /**
     * Default reported by getClassName when the no-argument constructor is used.
     */
    String m_className = "com.bridelin.storageServer.api.search.content.parsers.NullContentParserFactory";

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/search/content/parsers/NullContentParserFactory.java#10 $");
    }

}
