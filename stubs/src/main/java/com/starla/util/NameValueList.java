// Stand-in for com.starla.util.NameValueList of the com.starla SMB/CIFS server library (served by no registry):
// an ordered list of configuration name/value pairs.
package com.starla.util;

import java.util.LinkedHashMap;

public class NameValueList extends LinkedHashMap<String, Object>
{
}
