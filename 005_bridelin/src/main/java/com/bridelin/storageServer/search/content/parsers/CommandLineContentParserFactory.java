/*
 * Supplies a parser that gets text by running an external command, configured through four factory
 * attributes: the command, comma-separated arguments, comma-separated environment entries and a
 * timeout in seconds. The parser is an inner class, so each getter reads the attribute values of
 * its owning factory at the moment it is called. The command itself is run in the base class,
 * which calls these getters. Each getter logs a failed lookup and returns a default instead of
 * throwing.
 */
package com.bridelin.storageServer.search.content.parsers;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.search.content.parsers.CommandLineContentParserBase;
import com.bridelin.storageServer.api.search.content.parsers.ContentParser;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryBase;
import com.bridelin.util.XSSLog;

public class CommandLineContentParserFactory extends ContentParserFactoryBase
{
	static { ClassVersionCache.addClass ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/parsers/CommandLineContentParserFactory.java#15 $"); }
	
	public CommandLineContentParserFactory()
	{
	}

	public ContentParser getContentParser(FileSystemFile p_file)
	{
		return new GenericCommandLineContentParser(p_file);
	}

	public String[] getAttributeNames()
	{
		// These names are the keys the inner parser passes to getAttributeValue, so a rename here
		// must also be made in the matching getter.
		String[] l_attributes = { "CommandLineParserCommand", "CommandLineParserArguments", "CommandLineParserEnvironment", "CommandLineParserTimeOutSeconds" };
		return l_attributes;
	}

	/**
	 * Non-static because its getters read attributes from the enclosing factory instance.
	 */
	private class GenericCommandLineContentParser extends CommandLineContentParserBase
	{
		public GenericCommandLineContentParser(FileSystemFile p_file)
		{
			super(p_file);
		}

		public String getCommand()
		{
			// If the lookup throws, the command stays empty.
			String l_str = "";
			try
			{
				l_str = CommandLineContentParserFactory.this.getAttributeValue("CommandLineParserCommand");
			} 
			catch(Exception l_e)
			{
				XSSLog.logException(50, "CommandLineParserFactory:86", "error getting command line command", l_e);
			}
			return l_str;
		}

		public String[] getArguments()
		{
			String[] l_str = new String[0];
			try
			{
				// The attribute is split on commas, so "-q,-x" becomes two arguments; if the
				// lookup or split throws, an empty array is returned.
				l_str = StringUtil.commaListToArray(CommandLineContentParserFactory.this.getAttributeValue("CommandLineParserArguments"));
			} 
			catch(Exception l_e)
			{
				XSSLog.logException(50, "CommandLineParserFactory:96", "error getting command line arguments", l_e);
			}
			return l_str;
		}

		public String[] getEnvironment()
		{
			String[] l_str = new String[0];
			try
			{
				// Split on commas like the arguments; an empty array is returned on failure.
				l_str = StringUtil.commaListToArray(CommandLineContentParserFactory.this.getAttributeValue("CommandLineParserEnvironment"));
			} 
			catch(Exception l_e)
			{
				XSSLog.logException(50, "CommandLineParserFactory:106", "error getting command line environment", l_e);
			}
			return l_str;
		}

		public int getTimeoutSeconds()
		{
			// Ten seconds is kept unless the attribute parses as an integer; a non-numeric value
			// throws NumberFormatException, which is logged here.
			int l_ret = 10;
			try
			{
				l_ret = Integer.parseInt(CommandLineContentParserFactory.this.getAttributeValue("CommandLineParserTimeOutSeconds"));
			} 
			catch(Exception l_e)
			{
				XSSLog.logException(50, "CommandLineParserFactory:116", "error getting command line time out seconds", l_e);
			}
			return l_ret;
		}
	}
}
