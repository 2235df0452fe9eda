package com.bridelin.common.api;

import com.bridelin.common.properties.Namespace;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XmlParserFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <code>Xml</code> is a class that helps people generate and compose XML
 * elements.
 *
 */
public class Xml
{
   /**
    * Every member is static; the protected constructor blocks direct instances while still
    * allowing subclasses.
    */
   protected Xml()
   {
   }

   /**
    * Generates a non-namespace qualified dav element of the form
    * &lt;prefix:p_element&gt;
    * @param p_element String (element to generate)
    * @return XML element with given name as the element
    *
    */
   public static String DavElement(String p_element)
   {
	   // The prefix comes from the DAV namespace lookup, so output is "<" + prefix + element +
	   // "/>", with no separator added here; any colon has to come from the prefix itself.
	   return Element(WebdavUtil.getNamespacePrefix(
			   Namespace.findDavNamespace()),p_element,null,null);
	   
   }

   /**
    * Generates a non-namespace qualified dav element of the form
    * &lt;prefix:p_element&gt;
    * &lt;prefix:p_child /&gt;
    * &lt;/prefix:p_element&gt;
    *
    * @param p_element String (element to generate)
    * @param p_child String (child to use in element)
    * @return XML element with given name as the element and given String
    * as it's child.
    *
    */
   public static String DavElement(String p_element, String p_child)
   {
       // An empty or null child gives the self-closing form, so DavElement("x", "") is the same as
       // DavElement("x").
       return Element(WebdavUtil.getNamespacePrefix(
               Namespace.findDavNamespace()),p_element,null,p_child);
   }

   /**
    * Generates a non-namespace qualified dav element of the form
    * &lt;prefix:p_element p_attributes&gt;
    * @param p_element String (element to generate)
    * @param p_child String Optional child elements
    * @param p_attributes String List of attributes to apply to the element
    * @return XML element with given name as the element
    *
    */
   public static String DavElement(String p_element, String p_child,
                                   String p_attributes)
   {
	   // Argument order differs from Element: attributes go third and the child goes fourth.
	   return Element(WebdavUtil.getNamespacePrefix(
			    Namespace.findDavNamespace()),p_element,
                    p_attributes,p_child);
   }
   
   /**
    * Generates an element of the form &lt;p_prefix:p_element optional_attributes&gt;
    * optional_children &lt;/p_prefix:p_element&gt;
    *
    * @param p_prefix String
    * @param p_element String (tag name to generate)
    * @param p_attributes String (list of attributes to apply to the element)
    * @param p_children Some XML with children to use in the element
    * @return XML element with given name as the element and the child XML
    * as it's child. Or if p_children is null or empty the return value will be :
    * &lt;p_prefix:p_element optional_attributes /&gt;
    *
    */
   public static String Element(String p_prefix, String p_element,
                                String p_attributes, String p_children)
   {
       // The opening tag carries the attributes and the closing tag never does, so attributes
       // appear once even when children are present.
       String l_xml;
       // Null and empty children are treated alike, and both produce a single self-closing tag
       // instead of an open/close pair.
       if (p_children != null &&
           p_children.length() > 0)
       {
         // Children are inserted verbatim with no escaping, so p_children must already be
         // well-formed XML.
         l_xml = SingleElement(p_prefix, ELEM_OPEN, p_element,
                               p_attributes) +
                               p_children +
                 SingleElement(p_prefix, ELEM_CLOSE, p_element, null);
       }
       else
       {
         l_xml = SingleElement(p_prefix, ELEM_EMPTY, p_element,
                               p_attributes);
       }
       return l_xml;
   }
   
	/**
	 * Each character that is not allowed at its position in an element name is replaced by
	 * _xHHHH_, where HHHH is its UTF-16 code unit in lower-case hex. For example, a space at any
	 * position becomes "_x0020_", and a leading digit '1' becomes "_x0031_". A null name throws
	 * NullPointerException, and an empty name returns "".
	 */
	public static String escapeStringForXmlElementName(String p_propName) {
		// The capacity is only a sizing hint with about 10% headroom; the buffer grows as needed
		// because each escape adds 6 characters.
		StringBuffer l_newName = new StringBuffer((int)(p_propName.length() * 1.1));
		for (int i=0;i<p_propName.length();i++) {
			char l_curChar = p_propName.charAt(i);
			// Only index 0 gets the stricter first-character check, so digits, '-' and '.' are
			// kept when they appear later in the name.
			if (isValidElementCharacter(l_curChar, (i == 0))) {
				l_newName.append(l_curChar);
			}
			else {
				// A literal "_x" already in the input is left untouched, so the escaping cannot
				// always be undone: "a_x0041_" unescapes to "aA".
				l_newName.append(getEscapedChar(l_curChar));
			}
		}
		return l_newName.toString();
	}

	/**
	 * This reverses escapeStringForXmlElementName by scanning for "_x" followed, six characters
	 * after the "_", by another "_". Anything that does not match this shape is copied unchanged.
	 */
	public static String unescapeStringForXmlElementName(String p_propName) {
		StringBuffer l_unescapedName = new StringBuffer();		
		int l_index1 = 0, l_index2 = 0, l_underscoreIndex = 0;
		// The loop ends only after the else branch has appended the tail following the last "_x";
		// l_index1 always marks the start of the text not yet copied.
		while (l_index2 != -1) {
			l_index2 = p_propName.indexOf("_x",l_index1);
			if (l_index2 != -1) {
				// An escaped character has the form _xHHHH_
				l_underscoreIndex = l_index2 + 6;
				// The check looks at the character at offset 6 only. The four characters between
				// "_x" and that "_" are not validated here, so non-hex content falls through to
				// the catch block.
				if (p_propName.length() > l_underscoreIndex &&
						p_propName.charAt(l_underscoreIndex) == '_') {
					// Text before the escape is copied first, keeping the original order.
					l_unescapedName.append(p_propName.substring(l_index1, l_index2));
					String l_escapedChar = p_propName.substring(l_index2, l_index2 + 7);
					try {
						// The parsed value is narrowed to a char, so "_x0041_" yields 'A'.
						l_unescapedName.append(getUnescapedChar(l_escapedChar));
					}
					catch (Exception l_e) {
						//hist swallow : It should be once checked and corrected.
						CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
						// When parsing fails, the seven-character escape is kept literally instead
						// of being dropped.
						l_unescapedName.append(l_escapedChar);
					}
					// Scanning resumes after the closing "_", so escapes placed back to back, such
					// as "_x0020__x0020_", are each decoded.
					l_index1 = l_index2 + 7;
				}
				else {
					// When there is no closing "_" at the expected place, "_x" is copied as plain
					// text and the search resumes two characters on; this guarantees the loop
					// always makes progress.
					l_unescapedName.append(p_propName.substring(l_index1, l_index2 + 2));
					l_index1 = l_index2 + 2;
				}
			}
			else {
				// This branch is reached exactly once, when no further "_x" exists, and it copies
				// the remainder.
				l_unescapedName.append(p_propName.substring(l_index1));
			}
		}
		return l_unescapedName.toString();
	}
	
	// Builds an open, close or empty tag depending on p_type.
	private static String SingleElement(String p_prefix, int p_type, String p_element,
									String p_attribute)
	{
		// The three tag types differ only in where a "/" goes: after "<" for a close tag, and
		// before ">" for an empty tag.
		StringBuffer l_xmlBuffer = new StringBuffer("<");
		if (p_type == ELEM_CLOSE)
		{
			l_xmlBuffer.append("/");
		}
		// Prefix and name are concatenated with nothing between them, so the prefix must carry its
		// own ":" if it needs one.
		l_xmlBuffer.append(p_prefix).append(p_element);
		if (p_attribute != null && p_attribute.length() > 0)
		{
			// Attributes are emitted as given, apart from a single leading space; nothing is
			// quoted or escaped.
			l_xmlBuffer.append(" ").append(p_attribute);
		}
		if (p_type == ELEM_EMPTY)
		{
			l_xmlBuffer.append("/");
		}
		l_xmlBuffer.append(">");
		return l_xmlBuffer.toString();
	}

	private static String getEscapedChar(char l_char) {		
		// Zero-padding keeps every escape exactly seven characters long, which the fixed offsets
		// in unescapeStringForXmlElementName depend on. For example, 'é' (0xE9) gives "e9", which
		// is padded to "_x00e9_". A char never exceeds 0xFFFF, so there are never more than four
		// digits.
		String l_stringValue = Integer.toHexString((int) l_char);
		if (l_stringValue.length() < 4) {
			for (int i=l_stringValue.length();i<4;i++) {
				l_stringValue = "0" + l_stringValue;
			}
		}
		return "_x" + l_stringValue + "_";
	}

	private static char getUnescapedChar(String p_escaped) throws Exception {
		// This reads only the four hex digits between "_x" and "_".
		String l_hexString = p_escaped.substring(2,6);
		char[] l_hexChars = l_hexString.toCharArray();
		boolean l_notBeginningZero = false;
		int l_int = 0;
		for (int i=0;i<l_hexChars.length;i++) {
			// Leading '0' characters are skipped, but this does not change the value, because
			// multiplying 0 by 16 still gives 0. For example, "004a" gives 0x4A.
			if (l_notBeginningZero || l_hexChars[i] != 0x30) {
				l_notBeginningZero = true;
				l_int *= 16;
				// Any exception Hex.toInt raises propagates to the caller, which keeps the escape
				// text as it is.
				l_int += Hex.toInt(l_hexChars[i]);
			}
		}
		return (char) l_int;
	}
	
	/**
	 * These values select the tag shape for SingleElement, and callers of DavSingleElement pass
	 * them too.
	 */
	private static int ELEM_OPEN = 0;
	private static int ELEM_CLOSE = 1;
	private static int ELEM_EMPTY = 2;

	/**
	 * This table covers code points 0x0000–0x0FFF; its entries are 0 (invalid), CHAR_NOT_FIRST, or
	 * CHAR_ANY_NAME. The static initializer fills it, so it is set before any public method can
	 * run.
	 */
	private static int[] VALID_ELEMENT_NAMES_0;
	private static final int CHAR_NOT_FIRST = 1;
	private static final int CHAR_ANY_NAME = 2;
	/**
	 * Is the passed in char a valid XML10 NCName character
	 * @param l_charData
	 * @param p_isFirst whether the char is the first one of the name
	 */
	public static boolean isValidElementCharacter(int  l_charData, boolean p_isFirst)
	{
		// Below 0x1000, lookup is a single table read; higher pages are handled by explicit range
		// checks.
		if (l_charData >>12 == 0) {
			int l_lutValue = VALID_ELEMENT_NAMES_0[l_charData&0xFFF];
			// A CHAR_NOT_FIRST entry is accepted only when p_isFirst is false.
			return (l_lutValue == CHAR_ANY_NAME) || ((!p_isFirst) && (l_lutValue == CHAR_NOT_FIRST));
		}
		// Values of 0x4000 and above skip the switch and only the two ranges below are checked, so
		// every other character there is rejected.
		switch (l_charData>>12) {
		case 1:
			return isValidElementCharacter_1(l_charData);
		case 2:
			return isValidElementCharacter_2(l_charData, p_isFirst);
		case 3:
			return isValidElementCharacter_3(l_charData, p_isFirst);
		}
		// These two blocks are accepted whether or not the character is first.
		if (((0x4E00 <= l_charData) && (l_charData <= 0x9FA5)) || ((0xAC00 <= l_charData) && (l_charData <= 0xD7A3))) {
			return true;
		}
		return false;
	}
	private static boolean isValidElementCharacter_1(int l_charData) {
		// Dispatch is on the second hex digit. Pages 0x11 and 0x1E fall through to the final
		// return, page 0x1F has its own list, and all other pages are rejected. p_isFirst is not
		// consulted for any of these.
		switch ((l_charData&0xF00)>>8) {
		case 0:
			if (((0x10A0 <= l_charData) && (l_charData <= 0x10C5)) || ((0x10D0 <= l_charData) && (l_charData <= 0x10F6))) {
				return true;
			}
			return false;
		case 1:
			if ((0x1100 == l_charData) || ((0x1102 <= l_charData) && (l_charData <= 0x1103)) || ((0x1105 <= l_charData) && (l_charData <= 0x1107)) || (0x1109 == l_charData) || ((0x110B <= l_charData) && (l_charData <= 0x110C))) {
				return true;
			}
			if (((0x110E <= l_charData) && (l_charData <= 0x1112)) || (0x113C == l_charData) || (0x113E == l_charData) || (0x1140 == l_charData) || (0x114C == l_charData) || (0x114E == l_charData) || (0x1150 == l_charData) || ((0x1154 <= l_charData) && (l_charData <= 0x1155)) || (0x1159 == l_charData) || ((0x115F <= l_charData) && (l_charData <= 0x1161)) || (0x1163 == l_charData) || (0x1165 == l_charData) || (0x1167 == l_charData) || (0x1169 == l_charData) || ((0x116D <= l_charData) && (l_charData <= 0x116E)) || ((0x1172 <= l_charData) && (l_charData <= 0x1173)) || (0x1175 == l_charData)) {
				return true;
			}
			if (((0x119E <= l_charData) && (l_charData <= 0x119E)) || (0x11A8 == l_charData) || (0x11AB == l_charData) || ((0x11AE <= l_charData) && (l_charData <= 0x11AF)) || ((0x11B7 <= l_charData) && (l_charData <= 0x11B8)) || (0x11BA == l_charData) || ((0x11BC <= l_charData) && (l_charData <= 0x11C2)) || (0x11EB == l_charData) || (0x11F0 == l_charData) || (0x11F9 == l_charData)) {
				return true;
			}
			break;
		case 14:
			break;
		case 15:
			if (((0x1F00 <= l_charData) && (l_charData <= 0x1F15)) || ((0x1F18 <= l_charData) && (l_charData <= 0x1F1D)) || ((0x1F20 <= l_charData) && (l_charData <= 0x1F45)) || ((0x1F48 <= l_charData) && (l_charData <= 0x1F4D)) || ((0x1F50 <= l_charData) && (l_charData <= 0x1F57)) || (0x1F59 == l_charData) || (0x1F5B == l_charData) || (0x1F5D == l_charData) || ((0x1F5F <= l_charData) && (l_charData <= 0x1F7D)) || ((0x1F80 <= l_charData) && (l_charData <= 0x1FB4)) || ((0x1FB6 <= l_charData) && (l_charData <= 0x1FBC)) || (0x1FBE == l_charData) || ((0x1FC2 <= l_charData) && (l_charData <= 0x1FC4)) || ((0x1FC6 <= l_charData) && (l_charData <= 0x1FCC)) || ((0x1FD0 <= l_charData) && (l_charData <= 0x1FD3)) || ((0x1FD6 <= l_charData) && (l_charData <= 0x1FDB)) || ((0x1FE0 <= l_charData) && (l_charData <= 0x1FEC)) || ((0x1FF2 <= l_charData) && (l_charData <= 0x1FF4)) || ((0x1FF6 <= l_charData) && (l_charData <= 0x1FFC))) {
				return true;
			}
			return false;
		default:
			return false;
		}
		// Pages 1 and 14 end up here
		return ((0x1E00 <= l_charData) && (l_charData <= 0x1E9B)) || ((0x1EA0 <= l_charData) && (l_charData <= 0x1EF9));
	}
	private static boolean isValidElementCharacter_2(int p_charData,boolean p_isFirstChar) {
		// These are the only characters from 0x2000–0x2FFF accepted as the first character of a
		// name.
		if (p_charData == 0x2126)
			return true;
		if (((0x212A <= p_charData) && (p_charData <= 0x212B)) || (p_charData == 0x212E) || ((0x2180 <= p_charData) && (p_charData <= 0x2182)))
			return true;
		// Characters from these ranges are accepted only after the first position.
		if (!p_isFirstChar) {
			if (((0x20D0 <= p_charData) && (p_charData <= 0x20DC)) || (p_charData == 0x20E1))
				return true;
		}
		return false;
	}
	private static boolean isValidElementCharacter_3(int p_charData,boolean p_isFirstChar) {
		// These ranges are accepted at any position.
		if (((0x3041 <= p_charData) && (p_charData <= 0x3094)) || ((0x30A1 <= p_charData) && (p_charData <= 0x30FA)) || ((0x3105 <= p_charData) && (p_charData <= 0x312C)) || (p_charData == 0x3007) || ((0x3021 <= p_charData) && (p_charData <= 0x3029)))
			return true;
		if (!p_isFirstChar) {
			if (((0x302A <= p_charData) && (p_charData <= 0x302F)) || (p_charData == 0x3099) || (p_charData == 0x309A))
				return true;
		}
		// This final list is also accepted at any position, since it is checked without regard to
		// p_isFirstChar.
		if ((p_charData == 0x3005) || ((0x3031 <= p_charData) && (p_charData <= 0x3035)) || ((0x309D <= p_charData) && (p_charData <= 0x309E)) || ((0x30FC <= p_charData) && (p_charData <= 0x30FE)))
			return true;
		return false;
	}                                                                                                                                                       


	/**
	 * Characters allowed at any position are marked first. Marks with false come later and
	 * overwrite any earlier mark for the same index, because markCharValid and markRangeValid
	 * simply assign. Every index must stay below 4096.
	 */
	private static void initElementNameLUT() {
		int[] l_curLut = new int[4096];
		// 65–90 and 97–122 are 'A'–'Z' and 'a'–'z', and 95 is '_'.
		markRangeValid(l_curLut,65,90,true);
		markCharValid(l_curLut,95,true);
		markRangeValid(l_curLut,97,122,true);			
		markRangeValid(l_curLut,192,214,true);
		markRangeValid(l_curLut,216,246,true);
		markRangeValid(l_curLut,248,255,true);
		markRangeValid(l_curLut,256,305,true);
		markRangeValid(l_curLut,308,318,true);
		markRangeValid(l_curLut,321,328,true);
		markRangeValid(l_curLut,330,382,true);
		markRangeValid(l_curLut,384,451,true);
		markRangeValid(l_curLut,461,496,true);
		markRangeValid(l_curLut,500,501,true);
		markRangeValid(l_curLut,506,511,true);
		markRangeValid(l_curLut,512,535,true);
		markRangeValid(l_curLut,592,680,true);
		markRangeValid(l_curLut,699,705,true);
		markCharValid(l_curLut,902,true);
		markRangeValid(l_curLut,904,906,true);
		markCharValid(l_curLut,908,true);
		markRangeValid(l_curLut,910,929,true);
		markRangeValid(l_curLut,931,974,true);
		markRangeValid(l_curLut,976,982,true);
		markCharValid(l_curLut,986,true);
		markCharValid(l_curLut,988,true);
		markCharValid(l_curLut,990,true);
		markCharValid(l_curLut,992,true);
		markRangeValid(l_curLut,994,1011,true);
		markRangeValid(l_curLut,1025,1036,true);
		markRangeValid(l_curLut,1038,1103,true);
		markRangeValid(l_curLut,1105,1116,true);
		markRangeValid(l_curLut,1118,1153,true);
		markRangeValid(l_curLut,1168,1220,true);
		markRangeValid(l_curLut,1223,1224,true);
		markRangeValid(l_curLut,1227,1228,true);
		markRangeValid(l_curLut,1232,1259,true);
		markRangeValid(l_curLut,1262,1269,true);
		markRangeValid(l_curLut,1272,1273,true);
		markRangeValid(l_curLut,1329,1366,true);
		markCharValid(l_curLut,1369,true);
		markRangeValid(l_curLut,1377,1414,true);
		markRangeValid(l_curLut,1488,1514,true);
		markRangeValid(l_curLut,1520,1522,true);
		markRangeValid(l_curLut,1569,1594,true);
		markRangeValid(l_curLut,1601,1610,true);
		markRangeValid(l_curLut,1649,1719,true);
		markRangeValid(l_curLut,1722,1726,true);
		markRangeValid(l_curLut,1728,1742,true);
		markRangeValid(l_curLut,1744,1747,true);
		markCharValid(l_curLut,1749,true);
		markRangeValid(l_curLut,1765,1766,true);
		markRangeValid(l_curLut,2309,2361,true);
		markCharValid(l_curLut,2365,true);
		markRangeValid(l_curLut,2392,2401,true);
		markRangeValid(l_curLut,2437,2444,true);
		markRangeValid(l_curLut,2447,2448,true);
		markRangeValid(l_curLut,2451,2472,true);
		markRangeValid(l_curLut,2474,2480,true);
		markCharValid(l_curLut,2482,true);
		markRangeValid(l_curLut,2486,2489,true);
		markRangeValid(l_curLut,2524,2525,true);
		markRangeValid(l_curLut,2527,2529,true);
		markRangeValid(l_curLut,2544,2545,true);
		markRangeValid(l_curLut,2565,2570,true);
		markRangeValid(l_curLut,2575,2576,true);
		markRangeValid(l_curLut,2579,2600,true);
		markRangeValid(l_curLut,2602,2608,true);
		markRangeValid(l_curLut,2610,2611,true);
		markRangeValid(l_curLut,2613,2614,true);
		markRangeValid(l_curLut,2616,2617,true);
		markRangeValid(l_curLut,2649,2652,true);
		markCharValid(l_curLut,2654,true);
		markRangeValid(l_curLut,2674,2676,true);
		markRangeValid(l_curLut,2693,2699,true);
		markCharValid(l_curLut,2701,true);
		markRangeValid(l_curLut,2703,2705,true);
		markRangeValid(l_curLut,2707,2728,true);
		markRangeValid(l_curLut,2730,2736,true);
		markRangeValid(l_curLut,2738,2739,true);
		markRangeValid(l_curLut,2741,2745,true);
		markCharValid(l_curLut,2749,true);
		markCharValid(l_curLut,2784,true);
		markRangeValid(l_curLut,2821,2828,true);
		markRangeValid(l_curLut,2831,2832,true);
		markRangeValid(l_curLut,2835,2856,true);
		markRangeValid(l_curLut,2858,2864,true);
		markRangeValid(l_curLut,2866,2867,true);
		markRangeValid(l_curLut,2870,2873,true);
		markCharValid(l_curLut,2877,true);
		markRangeValid(l_curLut,2908,2909,true);
		markRangeValid(l_curLut,2911,2913,true);
		markRangeValid(l_curLut,2949,2954,true);
		markRangeValid(l_curLut,2958,2960,true);
		markRangeValid(l_curLut,2962,2965,true);
		markRangeValid(l_curLut,2969,2970,true);
		markCharValid(l_curLut,2972,true);
		markRangeValid(l_curLut,2974,2975,true);
		markRangeValid(l_curLut,2979,2980,true);
		markRangeValid(l_curLut,2984,2986,true);
		markRangeValid(l_curLut,2990,2997,true);
		markRangeValid(l_curLut,2999,3001,true);
		markRangeValid(l_curLut,3077,3084,true);
		markRangeValid(l_curLut,3086,3088,true);
		markRangeValid(l_curLut,3090,3112,true);
		markRangeValid(l_curLut,3114,3123,true);
		markRangeValid(l_curLut,3125,3129,true);
		markRangeValid(l_curLut,3168,3169,true);
		markRangeValid(l_curLut,3205,3212,true);
		markRangeValid(l_curLut,3214,3216,true);
		markRangeValid(l_curLut,3218,3240,true);
		markRangeValid(l_curLut,3242,3251,true);
		markRangeValid(l_curLut,3253,3257,true);
		markCharValid(l_curLut,3294,true);
		markRangeValid(l_curLut,3296,3297,true);
		markRangeValid(l_curLut,3333,3340,true);
		markRangeValid(l_curLut,3342,3344,true);
		markRangeValid(l_curLut,3346,3368,true);
		markRangeValid(l_curLut,3370,3385,true);
		markRangeValid(l_curLut,3424,3425,true);
		markRangeValid(l_curLut,3585,3630,true);
		markCharValid(l_curLut,3632,true);
		markRangeValid(l_curLut,3634,3635,true);
		markRangeValid(l_curLut,3648,3653,true);
		markRangeValid(l_curLut,3713,3714,true);
		markCharValid(l_curLut,3716,true);
		markRangeValid(l_curLut,3719,3720,true);
		markCharValid(l_curLut,3722,true);
		markCharValid(l_curLut,3725,true);
		markRangeValid(l_curLut,3732,3735,true);
		markRangeValid(l_curLut,3737,3743,true);
		markRangeValid(l_curLut,3745,3747,true);
		markCharValid(l_curLut,3749,true);
		markCharValid(l_curLut,3751,true);
		markRangeValid(l_curLut,3754,3755,true);
		markRangeValid(l_curLut,3757,3758,true);
		markCharValid(l_curLut,3760,true);
		markRangeValid(l_curLut,3762,3763,true);
		markCharValid(l_curLut,3773,true);		
		markRangeValid(l_curLut,3776,3780,true);
		markRangeValid(l_curLut,3904,3911,true);
		markRangeValid(l_curLut,3913,3945,true);
		markRangeValid(l_curLut,768,837,false);
		markRangeValid(l_curLut,864,865,false);
		markRangeValid(l_curLut,1155,1158,false);
		markRangeValid(l_curLut,1425,1441,false);
		markRangeValid(l_curLut,1443,1465,false);
		markRangeValid(l_curLut,1467,1469,false);
		markCharValid(l_curLut,1471,false);
		markRangeValid(l_curLut,1473,1474,false);
		markCharValid(l_curLut,1476,false);
		markRangeValid(l_curLut,1611,1618,false);
		markCharValid(l_curLut,1648,false);
		markRangeValid(l_curLut,1750,1756,false);
		markRangeValid(l_curLut,1757,1759,false);
		markRangeValid(l_curLut,1760,1764,false);
		markRangeValid(l_curLut,1767,1768,false);
		markRangeValid(l_curLut,1770,1773,false);
		markRangeValid(l_curLut,2305,2307,false);
		markCharValid(l_curLut,2364,false);
		markRangeValid(l_curLut,2366,2380,false);
		markCharValid(l_curLut,2381,false);
		markRangeValid(l_curLut,2385,2388,false);
		markRangeValid(l_curLut,2402,2403,false);
		markRangeValid(l_curLut,2433,2435,false);
		markCharValid(l_curLut,2492,false);
		markCharValid(l_curLut,2494,false);
		markCharValid(l_curLut,2495,false);
		markRangeValid(l_curLut,2496,2500,false);
		markRangeValid(l_curLut,2503,2504,false);
		markRangeValid(l_curLut,2507,2509,false);
		markCharValid(l_curLut,2519,false);
		markRangeValid(l_curLut,2530,2531,false);
		markCharValid(l_curLut,2562,false);
		markCharValid(l_curLut,2620,false);
		markCharValid(l_curLut,2622,false);
		markCharValid(l_curLut,2623,false);
		markRangeValid(l_curLut,2624,2626,false);
		markRangeValid(l_curLut,2631,2632,false);
		markRangeValid(l_curLut,2635,2637,false);
		markRangeValid(l_curLut,2672,2673,false);
		markRangeValid(l_curLut,2689,2691,false);
		markCharValid(l_curLut,2748,false);
		markRangeValid(l_curLut,2750,2757,false);
		markRangeValid(l_curLut,2759,2761,false);
		markRangeValid(l_curLut,2763,2765,false);
		markRangeValid(l_curLut,2817,2819,false);
		markCharValid(l_curLut,2876,false);
		markRangeValid(l_curLut,2878,2883,false);
		markRangeValid(l_curLut,2887,2888,false);
		markRangeValid(l_curLut,2891,2893,false);
		markRangeValid(l_curLut,2902,2903,false);		
		markRangeValid(l_curLut,2946,2947,false);		
		markRangeValid(l_curLut,3006,3010,false);		
		markRangeValid(l_curLut,3014,3016,false);		
		markRangeValid(l_curLut,3018,3021,false);		
		markCharValid(l_curLut,3031,false);		
		markRangeValid(l_curLut,3073,3075,false);		
		markRangeValid(l_curLut,3134,3140,false);		
		markRangeValid(l_curLut,3142,3144,false);		
		markRangeValid(l_curLut,3146,3149,false);		
		markRangeValid(l_curLut,3157,3158,false);		
		markRangeValid(l_curLut,3202,3203,false);		
		markRangeValid(l_curLut,3262,3268,false);		
		markRangeValid(l_curLut,3270,3272,false);		
		markRangeValid(l_curLut,3274,3277,false);		
		markRangeValid(l_curLut,3285,3286,false);		
		markRangeValid(l_curLut,3330,3331,false);		
		markRangeValid(l_curLut,3390,3395,false);		
		markRangeValid(l_curLut,3398,3400,false);		
		markRangeValid(l_curLut,3402,3405,false);		
		markCharValid(l_curLut,3415,false);		
		markCharValid(l_curLut,3633,false);		
		markRangeValid(l_curLut,3636,3642,false);		
		markRangeValid(l_curLut,3655,3662,false);		
		markCharValid(l_curLut,3761,false);		
		markRangeValid(l_curLut,3764,3769,false);		
		markRangeValid(l_curLut,3771,3772,false);		
		markRangeValid(l_curLut,3784,3789,false);		
		markRangeValid(l_curLut,3864,3865,false);		
		markCharValid(l_curLut,3893,false);		
		markCharValid(l_curLut,3895,false);		
		markCharValid(l_curLut,3897,false);		
		markCharValid(l_curLut,3902,false);		
		markCharValid(l_curLut,3903,false);		
		markRangeValid(l_curLut,3953,3972,false);		
		markRangeValid(l_curLut,3974,3979,false);		
		markRangeValid(l_curLut,3984,3989,false);		
		markCharValid(l_curLut,3991,false);		
		markRangeValid(l_curLut,3993,4013,false);		
		markRangeValid(l_curLut,4017,4023,false);		
		markCharValid(l_curLut,4025,false);
		// 48–57 are '0'–'9': they are allowed only after the first character, which is why
		// escapeStringForXmlElementName turns a leading digit into an escape.
		markRangeValid(l_curLut,48,57,false);
		markRangeValid(l_curLut,1632,1641,false);
		markRangeValid(l_curLut,1776,1785,false);
		markRangeValid(l_curLut,2406,2415,false);
		markRangeValid(l_curLut,2534,2543,false);
		markRangeValid(l_curLut,2662,2671,false);
		markRangeValid(l_curLut,2790,2799,false);
		markRangeValid(l_curLut,2918,2927,false);
		markRangeValid(l_curLut,3047,3055,false);
		markRangeValid(l_curLut,3174,3183,false);
		markRangeValid(l_curLut,3302,3311,false);
		markRangeValid(l_curLut,3430,3439,false);
		markRangeValid(l_curLut,3664,3673,false);
		markRangeValid(l_curLut,3792,3801,false);
		markRangeValid(l_curLut,3872,3881,false);
		markCharValid(l_curLut,183,false);
		markCharValid(l_curLut,720,false);
		markCharValid(l_curLut,721,false);
		markCharValid(l_curLut,903,false);
		markCharValid(l_curLut,1600,false);
		markCharValid(l_curLut,3654,false);
		markCharValid(l_curLut,3782,false);
		// 0x2E is '.' and 0x2D is '-', both restricted to non-first positions. ':' is never
		// marked, so it is escaped everywhere.
		markCharValid(l_curLut,0x2e,false);
		markCharValid(l_curLut,0x2d,false);
		// The table is assigned only after it has been fully filled.
		Xml.VALID_ELEMENT_NAMES_0 = l_curLut;
	}
	private static void markCharValid(int[] p_lut,int p_char,boolean p_canBeFirst) {
		// This overwrites any earlier mark rather than combining with it.
		p_lut[p_char] = (p_canBeFirst?CHAR_ANY_NAME:CHAR_NOT_FIRST);
	} 
	private static void markRangeValid(int[] p_lut,int p_start,int p_end,boolean p_canBeFirst) {
		// Both ends of the range are inclusive.
		for (int l_index = p_start;l_index <= p_end;l_index++) {
			p_lut[l_index] = (p_canBeFirst?CHAR_ANY_NAME:CHAR_NOT_FIRST);
		}
	} 

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/Xml.java#38 $");
		// The table must be built during static initialization, because isValidElementCharacter
		// dereferences it without a null check.
		Xml.initElementNameLUT();
	}
	
   /**
    * Generates an single XML element that is a dav property.
    *
    * @param p_type int (Type of SingleElement to generate)
    * @param p_element String (element to generate)
    * @return XML element with given name as the element
    *
    */
   public static String DavSingleElement(int p_type, String p_element)
   {
   	// This uses the same DAV prefix lookup as DavElement; p_type should be one of the ELEM_
   	// values, and any other value yields a plain open tag.
   	return SingleElement(WebdavUtil.getNamespacePrefix(
                           Namespace.findDavNamespace()),
                           p_type, p_element, null);
   }

   // The first part of all xml files. It contains the processing
   // instructions on how the xml parser deals with the xml, which in this case,
   // means 'xml doc compliant with version 1.0 whose encoding is utf-8'.
   public static String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";

   /**
    * This matches the utf-8 declaration in XML_HEADER and the UTF-8 bytes that parseElement feeds
    * to its parser.
    */
   public static String XML_CONTENT_TYPE = "text/xml; charset=UTF-8";
   
   /**
    * For some element and some xml - parse the xml and return the
    * contents of the given element.
    *
    * @param p_element String 
    * @param p_xml     String
    * @return The PCDATA of the first occurance of the given
    * element in the xml. If it is the xml is malformed or the 
    * element cannot be found returns "".
    */
   public static String parseElement(String p_element, String p_xml)
   {
      try
      {
         DocumentBuilder l_parser = XmlParserFactory.getDOMParser();
		 // The bytes are encoded as UTF-8, so an encoding declaration in p_xml that names another
		 // charset would misread non-ASCII characters. A null p_xml throws NullPointerException,
		 // which is not caught.
		 ByteArrayInputStream l_is = new ByteArrayInputStream(p_xml.getBytes(StandardCharsets.UTF_8));
         Document l_doc = l_parser.parse(l_is);
         // The match is on the tag name as written, prefix included, and the first match in
         // document order wins.
         NodeList l_list = l_doc.getElementsByTagName(p_element);
         if (l_list.getLength() > 0)
         {
          // Only the first child is read; if it is an element or a comment rather than text, its
          // value is null and "" is returned. Text that the parser has split into several nodes
          // comes back truncated to the first one.
          Node l_node = l_list.item(0).getFirstChild();
          if (l_node == null)
          {
            return "";
          }
          String l_value = l_node.getNodeValue();
          return l_value != null?l_value:"";
  	   }
       return "";
      }
      catch (ParserConfigurationException l_pce)
      {
         // Every failure yields "", so a caller cannot distinguish an error from an empty or
         // missing element.
         return "";       // Parser with specified options cannot be built
      }
      catch (IOException l_ioe) 
      {return "";} // I/O error
      catch (SAXException l_se) 
      {return "";} // Parse error
   }

   /**
    * For some parent node get the child nodes that are Elements.
    * @param p_node Node
    * @return If p_node has no children then it returns an
    * Element[] that is length == 0. This could happen if it is
    * a leaf node but it could also happen if it was a container node
    * whose children didn't exist or their state could not be loaded.
    */
   public static Element[] getChildElements(Node p_node)
   {
      NodeList p_kids = p_node.getChildNodes();
      // The null check costs nothing; an empty list also gives a fresh zero-length array.
      if (p_kids == null || p_kids.getLength() == 0)
      {
         return new Element[0];
      }

      ArrayList<Element> l_ret = new ArrayList<Element>();

      for (int i=0; i < p_kids.getLength(); i++)
      {
         // Text, comment and other non-element nodes are skipped, and order is preserved.
         if (p_kids.item(i) instanceof Element)
            l_ret.add((Element)p_kids.item(i));
      }
      return l_ret.toArray(new Element[0]);
   }

   /**
    * Wraps the given parameter in common CDATA tags. CData tags are generated
    * in a special way in order to avoid the special case of containing the
    * CData end tag.
    */
   public static String wrapInCDATA(String p_wrapMe)
   {
      // A null input is returned as null rather than as an empty CDATA section.
      if (p_wrapMe == null)
         return null;
      //Notes:  Wrap the given string in common CData tags.  The subtlty
      //here is that if the string contains the CData end tag, it must be
      //encoded so the CData end tag is not ended prematurely.  The solution is
      //to put the start and end CData tags where the string contains
      //the CData end tag.
      int l_escapeIndex = p_wrapMe.indexOf("]]>");
      // An empty string produces "<![CDATA[]]>".
      String l_leftToPrint = p_wrapMe;

      StringBuffer l_return = new StringBuffer();
      l_return.append("<![CDATA[");
      while (l_escapeIndex != -1)
      {
         l_return.append(l_leftToPrint.substring(0, l_escapeIndex));
         // This closes the section after "]]" and reopens it before ">", so no CDATA section ever
         // contains "]]>". For example, "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>", which
         // parses back to "a]]>b".
         l_return.append("]]]]><![CDATA[>");
         // Skipping the three matched characters guarantees the loop advances on each pass.
         l_leftToPrint = l_leftToPrint.substring(l_escapeIndex + 3);
         l_escapeIndex = l_leftToPrint.indexOf("]]>");
      }
      l_return.append(l_leftToPrint);
      l_return.append("]]>");
      return l_return.toString();
   }
}
