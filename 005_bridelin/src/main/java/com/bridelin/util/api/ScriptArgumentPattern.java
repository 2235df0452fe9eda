package com.bridelin.util.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.lang.StringUtils;

/**
 * {@linkplain ScriptArgumentPattern} can be used to describe a class of
 * patterns of command-line program arguments and subsequently match either a
 * given list of {@link Option}s or a given {@link CommandLine}.
 */
public class ScriptArgumentPattern 
{
    /** A pattern that matches all command lines. */
    public static final ScriptArgumentPattern ALL_MATCHING_PATTERN = 
        new AllMatchingPattern();
    
	/**
	 * Gets an {@link ScriptArgumentPattern} for the given option without 
	 * specifying an option value.
	 * @param p_optionName the option's short name as a string
	 * @return a newly created {@link ScriptArgumentPattern}
	 */
    public static ScriptArgumentPattern forOption(String p_optionName)
    {
    	return forOption(p_optionName, (String)null);
    }
    
	/**
	 * Gets a list of {@link ScriptArgumentPattern}s for the given options 
	 * where each option is bound to any value.
	 * @param p_optionNames the option's short names as a strings
	 * @return a newly created array of {@link ScriptArgumentPattern}s
	 */
    public static ScriptArgumentPattern[] forOptions(String... p_optionNames)
    {
        Set<ScriptArgumentPattern> l_patterns = new HashSet<ScriptArgumentPattern>();
        for (String l_optionName : p_optionNames) {
            l_patterns.add(ScriptArgumentPattern.forOption(l_optionName));
        }
        // A HashSet is used, so duplicate names give one pattern and the array order is not
        // defined.
        return l_patterns.toArray(new ScriptArgumentPattern[]{});
    }

	/**
	 * Gets an {@link ScriptArgumentPattern} for the given option and 
	 * bound option value (if the option value is empty or null then only 
	 * the option's name is used).
	 * @param p_optionName particular option's name
	 * @param p_optionValue particular option's value
	 * @return a newly created {@link ScriptArgumentPattern}
	 */
    public static ScriptArgumentPattern forOption(String p_optionName, String p_optionValue)
    {
		if (StringUtils.isEmpty(p_optionValue)) {
			return new ScriptArgumentPattern(p_optionName);
		} else {
			return new ScriptArgumentPattern(p_optionName, p_optionValue);
		}
    }

	/**
	 * Gets an {@link ScriptArgumentPattern} for the given option and 
	 * bound option values (if the possibly values array is empty or null then only 
	 * the option's name is used).
	 * @param p_optionName particular option's name
	 * @param p_optionValues set of possible option's values
	 * @return a newly created {@link ScriptArgumentPattern}
	 */
    public static ScriptArgumentPattern forOption(String p_optionName, String... p_optionValues)
    {
		if (p_optionValues == null || (p_optionValues.length == 0)) {
			return new ScriptArgumentPattern(p_optionName);
		} else {
			// The stored value is the printed array, for example "[a, b]", which only serves
			// equality and toString; matching uses the alternation "(a|b)".
			return new ScriptArgumentPattern(p_optionName, Arrays.toString(p_optionValues), getMultiValueMatcher(p_optionValues));
		}
    }
    
    public String getOptionName()
    {
    	return m_optionShortName;
    }

    public String getOptionValue()
    {
    	return m_optionValue;
    }

	/**
	 * Checks whether the given option matches this pattern.
	 * <p>
	 * If  the {@linkplain ScriptArgumentPattern} was created 
	 * with an {@linkplain #forOption(String) unparametrized option}
	 * then evaluates to <code>true</code> on any option with the correct (short) name. <br/>
	 * For any other {@linkplain ScriptArgumentPattern}
	 * the (short) name of the option must match the pattern's and
	 * the option must have an argument that matches 
	 * the pattern's matcher. 
	 * </p>
	 * @param p_option particular option the script is tested to be 
	 * executed with
	 * @return true if p_option matches otherwise false
	 * @see com.bridelin.util.api.ScriptArgumentPattern#isInCommandLine(CommandLine)
	 */
	public boolean matches(Option p_option)
	{
		// A pattern built for the option with no value keeps ".*" as its matcher, so this
		// blank-matcher branch is reached only when the matcher is blank.
		if (StringUtils.equals(m_optionShortName, p_option.getOpt())) {
			if (!StringUtils.isBlank(getMatcher())) {
				// option in match has a parameter
				if (!p_option.hasArg()) {
					// this option does not have any parameter 
					// so there cannot be a match unless ".*" allows any match
					if (ALL_MATCHING_VALUES.equals(getMatcher())) {
						return true;
					} else {
						// strict matching(no matter what script value is): no match featured here
						return false;
					}
				}
				// String.matches has to match the whole value, and the pattern's value is treated
				// as a regular expression, not as literal text.
				return p_option.getValue().matches(getMatcher());
			} else {
				// option in match does NOT have a parameter
				if (p_option.hasArg()) {
					// this option does have a parameter, no match
					return false;
				}
			}
		}
		return false;
	}
    
	/**
	 * Checks whether this pattern matches the command line of a 
	 * particular program invocation.
	 * <p>
	 * A pattern without an {@linkplain #getOptionValue() option value}
	 * will match all command lines with this pattern's 
	 * {@linkplain #getOptionName() option name}.
	 * For other patterns it does not match the command line with an 
	 * argument that has the same name but a different argument value. 
	 * </p>
	 * @param p_commandLine parsed command line of program execution 
	 * @throws BridelinException if checking any values or 
	 * options fails.
	 */
    public boolean isInCommandLine(CommandLine p_commandLine) throws BridelinException
    {
    	boolean l_inCommandLine = false;
        // Only the first value of the option is checked against the matcher; a blank value never
        // matches a value-specific pattern.
        if (p_commandLine.hasOption(m_optionShortName)) {
        	if (StringUtils.isBlank(getMatcher())) {
        		l_inCommandLine = true;
        	} else if (ALL_MATCHING_VALUES.equals(getMatcher())) {
				l_inCommandLine = true;
			} else {
        		String l_cmdLineValue = p_commandLine.getOptionValue(m_optionShortName);
        		if (StringUtils.isNotBlank(l_cmdLineValue)) {
        			l_inCommandLine = l_cmdLineValue.matches(getMatcher());
        		}
        	}
        }
        return l_inCommandLine;
    }
    
	@Override
	public String toString() {
		StringBuilder l_result = new StringBuilder();
		l_result.append("argument ");
		l_result.append(m_optionShortName);
		if(StringUtils.isNotBlank(m_optionValue)) {
			l_result.append("[");
			l_result.append(m_optionValue);
			l_result.append("]");
		}
		return l_result.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Built from the same two fields that equals compares; the matcher is left out of both.
		result = (prime * result) + ((m_optionShortName == null) ? 0 : m_optionShortName.hashCode());
		result = (prime * result) + ((m_optionValue == null) ? 0 : m_optionValue.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object p_other)
	{
		if (this == p_other) {
			return true;
		}
		if (p_other == null) {
			return false;
		}
		// The cast throws ClassCastException for an object of another type instead of returning
		// false.
		ScriptArgumentPattern l_other = (ScriptArgumentPattern) p_other;
		if (m_optionShortName == null) {
			if (l_other.m_optionShortName != null) {
				return false;
			}
		} else if (!m_optionShortName.equals(l_other.m_optionShortName)) {
			return false;
		}
		if (m_optionValue == null) {
			if (l_other.m_optionValue != null) {
				return false;
			}
		} else if (!m_optionValue.equals(l_other.m_optionValue)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the regular expression that option values must match
	 * for this option.
	 * @see Option#hasArg() Option.hasArg()
	 * @return pattern on option values that can be parsed
	 */
	private String getMatcher() 
	{
		return m_optionMatcher;
	}

	/**
	 * Creates a pattern with the given option short name and option's 
	 * value for matching. 
	 * @param p_optionShortname of option, cannot be <code>null</code>
	 * @param p_value Values that are at least allowed for the pattern
	 * @param p_matcher option of values that are actually define a match excluding unnecessary 
	 * values(e.g. string quotes, spaces...)
	 */
	private ScriptArgumentPattern(String p_optionShortname, String p_value, String p_matcher)
	{
		this.m_optionShortName = p_optionShortname;
		this.m_optionValue = p_value;
		this.m_optionMatcher = p_matcher;
	}
	
	/**
	 * Creates a pattern with the given option short name and option's 
	 * value for matching. 
	 * @param p_optionShortname of option, cannot be <code>null</code>
	 * @param p_value Values that are allowed for the pattern
	 */
    private ScriptArgumentPattern(String p_optionShortname, String p_value)
    {
		this(p_optionShortname, p_value, p_value);
    }

	/**
	 * Creates a pattern for a given option name that accepts any 
	 * value on the command line.
	 * @param p_optionShortname of option, cannot be <code>null</code>
	 */
    private ScriptArgumentPattern(String p_optionShortname)
    {
    	this(p_optionShortname, ALL_MATCHING_VALUES);
    }

    private final String m_optionShortName;
    private final String m_optionValue;
    
    /** Regular expression that option values must match. */
    private final String m_optionMatcher;
    
    /** Matches all option values. */ 
    private static final String ALL_MATCHING_VALUES = ".*";
    
    /**
     * Named "*" with the ".*" matcher, but isInCommandLine is the only method overridden;
     * matches(Option) still compares option names.
     */
    private static class AllMatchingPattern extends ScriptArgumentPattern
    {
        public AllMatchingPattern()
        {
            super("*");
        }
        
        @Override
        public boolean isInCommandLine(CommandLine p_commandLine) throws BridelinException 
        {
            return true;
        }
    }
    
    /**
     * Creates a match expression for command-line values allowed.
     * @param p_values values expressed by matching values i.e. reg. expressions
     * @return value that can be parsed against a command line value
     */
    private static String getMultiValueMatcher(String[] p_values)
    {
		StringBuilder l_pattern = new StringBuilder();
		
		l_pattern.append("(");
		List<String> l_values = new ArrayList<String>(Arrays.asList(p_values));
		Iterator<String> l_valuesIterator = l_values.iterator();
		while (l_valuesIterator.hasNext()) {
			l_pattern.append(l_valuesIterator.next());
			if (l_valuesIterator.hasNext()) {
				l_pattern.append("|");
			}
		}
		l_pattern.append(")");
		return l_pattern.toString();
    }
    
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/api/ScriptArgumentPattern.java#5 $");
    }
}
