package blackboard.util;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumberUtil
{
	
	/**
	 * These indexes refer to the two-element array returned by parseIntlNumber: [country code or
	 * null, local number].
	 */
	public static final int COUNTRY_CODE_INDEX = 0;
	public static final int LOCAL_NUMBER_INDEX = 1;
	private static final int MIN_LOCAL_NUMBER_LENGTH = 1;
	/**
	 * Our country code list currently flattens at 3 digits. Otherwise we need to increase this value. 
	 */
	private static final int MAX_CCODE_LENGTH = 3;
	private static final int ZONE1_LOCAL_NUMBER_LENGTH = 10;
	
	private static final Pattern NON_DIGIT = Pattern.compile("\\D");
	private static final Pattern AREA_CODE = Pattern.compile("^\\(\\s*\\d+\\s*\\)(?=.+)");
	private static final Pattern COUNTRY_CODE = Pattern.compile("^\\+?(\\d+)\\ (?=\\d+)");
	private static final Pattern EXTRA_WHITESPACES = Pattern.compile("\\s+");
	private static final Pattern WRONG_BRACKETS = Pattern.compile("([\\[\\{\\<]\\s*(\\d+)\\s*[\\]\\}\\>])");
	private static final Pattern LEADING_NON_DIGIT_OR_LEFT_BRACKET = Pattern.compile("^[^\\d\\(\\[\\{\\<]*(?=\\d+)");
	private static final Pattern ZONE1_LOCAL_NUMBER = Pattern.compile("^([2-9][\\d]{2}\\s+|\\(\\s*[2-9][\\d]{2}\\s*\\)\\s*)[\\d]{3}\\s*[\\d]{4}$");
	private static final Pattern MORE_EXTENSION = Pattern.compile("(\\s*\\(\\s*\\d+\\s*\\)$)");
	
	/**
	 * Characters kept after sanitizing. The configured delimiters are appended to it in the static
	 * block.
	 */
	private static String _safeList = "\\d()+~*#";
	private static String _commonDelimList;
	private static String _extensionList;
	private static String _iddList;
	
	private static Pattern _commonDelims;
	private static Pattern _leadingExtras;
	private static Pattern _trailingExtras;
	private static Pattern _extras;
	private static Pattern _idds;
	
	private static final String ZONE1 = "1";
	private static final String ZONE7 = "7";
	private static final String COUNTRY_CODE_FILE = "config/internal/connect-country-codes.txt";
	/**
	 * Lookup tables indexed by digit: a cell is 1 when that 2- or 3-digit country code appears in
	 * the file. Example: "44" sets D2_CCODE[4][4].
	 */
	private static final byte[][] D2_CCODE = new byte[10][10];
	private static final byte[][][] D3_CCODE = new byte[10][10][10];
	
	static
	{
		try
		{
			// If the static block fails part way through, the later Patterns stay null and parsing
			// non-digit input throws a NullPointerException. The exception is only logged here.
			File countryCodeFile = ConfigurationServiceFactory.getInstance().resolveFile(COUNTRY_CODE_FILE, true);
			if (countryCodeFile.exists())
			{
				List<String> ccodeList = FileUtilEx.readLinesFromFile(countryCodeFile, false, true);
				if (!ccodeList.isEmpty())
				{
					registerCountryCode(ccodeList);
				}
			}
			
			_commonDelimList = ConnectUtils.getConnectProperties().getProperty("connect.phonenumber.common.delimters");
			_iddList = ConnectUtils.getConnectProperties().getProperty("connect.phonenumber.idds");
			_extensionList = ConnectUtils.getConnectProperties().getProperty("connect.phonenumber.ext.prefixes");
			// The delimiter list is dropped straight into character classes below, so it must be
			// regex-safe inside [...].
			_safeList += _commonDelimList;
			
			_commonDelims = Pattern.compile(String.format("[%s]", _commonDelimList));
			_extras = Pattern.compile(String.format("[^%s]", _safeList));
			_leadingExtras = Pattern.compile(String.format("^([\\(\\+]\\s*\\D+|[%s].+|[^\\(\\+\\d]+\\s*)(?=\\d+)", _extensionList), Pattern.CASE_INSENSITIVE);
			_trailingExtras = Pattern.compile(String.format("^[%s]+([^%s]+.+$)", _safeList, _safeList));
			// Matches an IDD prefix only when a delimiter follows it. Example: with "00"
			// configured, "00 44 ..." loses its "00 ".
			_idds = Pattern.compile(String.format("^(%s)[%s]", _iddList, _commonDelimList));
			
			
		}
		catch (InitializationException e)
		{
			LogServiceFactory.getInstance().logError("Unable to read country code from file " + COUNTRY_CODE_FILE, e);	
		}
		catch (IOException e)
		{
			LogServiceFactory.getInstance().logError("Unable to read country code from file " + COUNTRY_CODE_FILE, e);
		}
		catch (Exception e)
		{
			LogServiceFactory.getInstance().logError("Failed to initialize PhoneNumberParser", e);
		}
	}
	
	private static void registerCountryCode(List<String> codeList)
	{
		for (String ccode : codeList)
		{
			int k = 0;
			int j = 0;
			int i = 0;
			
            // Lines of any other length are skipped. A non-digit character in a 2- or 3-character
            // line makes parseInt throw, and the static block catches that, which abandons the
            // remaining setup.
            if (ccode.length() != 2 && ccode.length() != 3) continue;
			
			i = Integer.parseInt(ccode.substring(0, 1));
			j = Integer.parseInt(ccode.substring(1, 2));
			
			if (ccode.length() == 3)
			{
				k = Integer.parseInt(ccode.substring(2, 3));
				D3_CCODE[i][j][k] = 1;
			}
			else
			{
				D2_CCODE[i][j] = 1;
			}
		}
	}
	
	/**
	 * Determines whether the provided country code is valid. It isn't possible to determine
	 * whether a country code is valid for 100% without knowing the number in the first place.
	 * Therefore this method only does a best effort. Single-digit codes (1 and 7) are 
	 * always valid. All else must be present in the country code file.
	 * 
	 * @param ccode The country code to validate.
	 * @return True if the country code is valid.
	 */
	private static boolean isValidCountryCode(String ccode)
	{
		if (StringUtil.isEmpty(ccode) || ccode.length() > MAX_CCODE_LENGTH) 
		{
			return false;
		}
        
		int k = 0;
		int j = 0;
		int i = 0;
		if (ccode.length() == 1)
		{
			// the only single-digit codes are 1 and 7
			return ZONE1.equals(ccode) || ZONE7.equals(ccode);
		}
		else if (ccode.length() == 2 || ccode.length() == 3)
		{
			i = Integer.parseInt(ccode.substring(0, 1));
			j = Integer.parseInt(ccode.substring(1, 2));
			if (ccode.length() == 3)
			{
				k = Integer.parseInt(ccode.substring(2, 3));
				return D3_CCODE[i][j][k] == 1;
			}
			else
			{
				return D2_CCODE[i][j] == 1;
			}
		}
		
		return false;
	}
	
	/**
	 * Extracts the local phone number from the supplied phone number.
	 * This function attempts to strip off the country code.
	 * Attempt to extract local phone number for at least zone 1 countries
	 * @param number phone number to split
	 * @return local phone number
	 */
	public static String getLocalNumber(String number) 
	{
		return parseIntlNumber(number)[LOCAL_NUMBER_INDEX];
	}
	
	public static String getCountryCode(String number) 
	{
		return parseIntlNumber(number)[COUNTRY_CODE_INDEX];
	}
	
	public static String[] parseIntlNumber(String number)
	{
		/*
		 * How does it work?
		 * 
		 * First stage: remove all the noises and keep only the shining digits
		 * To recap, the characters kept are:
		 *             "\\d()+~*#" and the configured common delimiters
		 */
		
		String[] parsedNumber = {null, number};
		// Input with at most one digit is returned untrimmed, with a null country code. A null
		// number also ends here, because countDigits(null) is 0.
		if (countDigits(number) <= MIN_LOCAL_NUMBER_LENGTH)
		{
			return parsedNumber;
		}

		parsedNumber[LOCAL_NUMBER_INDEX] = parsedNumber[LOCAL_NUMBER_INDEX].trim();
		String myNumber = parsedNumber[LOCAL_NUMBER_INDEX];

		if (!containsOnlyDigits(myNumber))
		{
			myNumber = sanitizeNumber(myNumber);
		}

		// Ten digits in NANP form, such as "(212) 555 1234", are taken as zone 1, and the original
		// trimmed text is kept as the local number.
		if (isLocalZone1Number(myNumber))
		{
			parsedNumber[COUNTRY_CODE_INDEX] = ZONE1;
			return parsedNumber;
		}

		// check whether number start with an area code
		if (AREA_CODE.matcher(myNumber).find())
		{
			return parsedNumber;
		}

		String numberWithIdd = myNumber;
		myNumber = removeIdd(myNumber); 
		// IDD presence is inferred only from the string getting shorter.
		boolean hasIdd = myNumber.length() < numberWithIdd.length();

		// Every non-digit becomes a space, so COUNTRY_CODE can split off the first digit group.
		myNumber = removeNonDigits(myNumber, "\\ ");

		Matcher ccMatcher = COUNTRY_CODE.matcher(myNumber);
		/*
		 * Try the leading digit group, when followed by a space, as the country code
		 */
		if (ccMatcher.find())
		{

			String cCode = ccMatcher.group(1);
			// findLocalNumber works on the original trimmed input, not on the sanitized form.
			String localNumber = findLocalNumber(parsedNumber[LOCAL_NUMBER_INDEX], cCode, hasIdd);

			if (isValidCountryCode(cCode) && localNumber.length() >= MIN_LOCAL_NUMBER_LENGTH)
			{
				/*
				 * well, we have a match here
				 */
				parsedNumber[COUNTRY_CODE_INDEX] = cCode;
				parsedNumber[LOCAL_NUMBER_INDEX] = localNumber;
				return parsedNumber;
			}
		}

		/*
		 * if our previous attempt has failed, we attempt again, trying the
		 * first one to three digits of the leading digit group as the country code
		 */
		myNumber = myNumber.split("\\ ")[0];
		for (int i = 0; i < MAX_CCODE_LENGTH && i < myNumber.length(); i++)
		{
			String cCode = myNumber.substring(0, i + 1);
			String localNumber = findLocalNumber(parsedNumber[LOCAL_NUMBER_INDEX], cCode, hasIdd);

			if (isValidCountryCode(cCode) && localNumber.length() >= MIN_LOCAL_NUMBER_LENGTH)
			{
				parsedNumber[COUNTRY_CODE_INDEX] = cCode;
				parsedNumber[LOCAL_NUMBER_INDEX] = localNumber;
				return parsedNumber;
			}
		}

		/*
		 * no country code found, so the country code stays null
		 */
		return parsedNumber;

	}
	
	private static String findLocalNumber(String number, String cCode, boolean hasIdd)
	{
		// An empty number, or one equal to the code itself, gives "", which fails the length check
		// in the caller.
		if (!StringUtil.isEmpty(number) && !number.equals(cCode))
		{
			String localNumber = number;
			if (hasIdd)
			{
				//strip the idd
				localNumber = _leadingExtras.matcher(localNumber).replaceFirst("").trim();
				localNumber = removeIdd(localNumber);
			}
			//number maybe formated differently so we split by cCode then remove its surrounding noise digits
			String[] splitNumbers = localNumber.split(cCode, 2);
			if (2 == splitNumbers.length)
			{
				localNumber = splitNumbers[1];
				if(StringUtil.notEmpty(localNumber) && 0 == countDigits(splitNumbers[0]))
				{
					localNumber = localNumber.trim();
					localNumber = LEADING_NON_DIGIT_OR_LEFT_BRACKET.matcher(localNumber).replaceFirst("");
					return localNumber;
				}
			}
			LogServiceFactory.getInstance().logError("Failed to parse local number from phone number " + number + " parsed country code " + cCode);
			return number;
		}
		return "";
	}
	
	/**
	 * This function closes the gap and transforms the phone number from its original form
	 * to the best ACSII art we can come up with. Here is the summary
	 * 1 Wrong Bracket formated like [123] converted to (123)
	 * 2 Remove leading Idd or garbage
	 * 3 Remove trailing extension number or garbage
	 * 4 Remove characters outside the safe list
	 * 5 Replace delimiters and whitespace runs with single spaces
	 */
	private static String sanitizeNumber(String number)
	{
		if (containsOnlyDigits(number))
		{
			return number;
		}
		String pNumber = number.trim();
		//step 1
		Matcher wrongBracketMatcher = WRONG_BRACKETS.matcher(pNumber);
		if (wrongBracketMatcher.find())
		{
			// Only the first bracket of the wrong kind is converted.
			pNumber = wrongBracketMatcher.replaceFirst("(" + wrongBracketMatcher.group(2) + ")");
		}
		
		//step 2
		Matcher garbageMatcher = _leadingExtras.matcher(pNumber);
		if (garbageMatcher.find())
		{
			pNumber = pNumber.substring(garbageMatcher.group(1).length()).trim();
		}
		
		//step 3
		garbageMatcher = _trailingExtras.matcher(pNumber);
		if (garbageMatcher.find())
		{
			// indexOf finds the first occurrence of the matched text, which can lie earlier in the
			// string than the match itself.
			pNumber = pNumber.substring(0, pNumber.indexOf(garbageMatcher.group(1))).trim();
		}  
		
		//step 3.5
		garbageMatcher = MORE_EXTENSION.matcher(pNumber);
        if (garbageMatcher.find())
        {
            pNumber = pNumber.substring(0, pNumber.indexOf(garbageMatcher.group(1))).trim();
        }
		
		//step 4
		pNumber = _extras.matcher(pNumber).replaceAll("");
		
		//step 5
		return formatNumber(pNumber);

	}
	
	
	private static String formatNumber(String number)
	{
		String pNumber = _commonDelims.matcher(number).replaceAll(" ");
		pNumber = EXTRA_WHITESPACES.matcher(pNumber).replaceAll(" ");
		return pNumber.trim();
	}

	/**
	 * Removes a leading IDD prefix
	 */
	private static String removeIdd(String pNumber)
	{
		return _idds.matcher(pNumber).replaceFirst("");
	}
	
	private static boolean isLocalZone1Number(String number)
	{
	    // Exactly 10 digits are required before the format is checked.
	    if (ZONE1_LOCAL_NUMBER_LENGTH != countDigits(number))
		{
			return false;
		}
		
		if (containsOnlyDigits(number))
		{
			return true;
		}

		return ZONE1_LOCAL_NUMBER.matcher(number).find();

	}
	
	private static boolean containsOnlyDigits(String number)
	{
		return !NON_DIGIT.matcher(number).find();
	}
	
	private static String removeNonDigits(String number, String replaceWith)
	{
		// A null replaceWith means the non-digits are simply removed.
		replaceWith = null == replaceWith ? "" : replaceWith;
		return NON_DIGIT.matcher(number).replaceAll(replaceWith).trim();
	}
	
	private static int countDigits(String number)
	{
		if (null == number) return 0;
		return removeNonDigits(number, "").length();
	}
	
}
