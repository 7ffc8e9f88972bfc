/*
 * Stand-in for the ATG platform class atg.core.util.StringUtils.
 */
package atg.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * String splitting and expansion.
 */

public class StringUtils {

  /**
   * Splits the string at each occurrence of the separator, keeping empty
   * pieces.
   */
  public static String[] splitStringAtString(String pString, String pSeparator) {
    List<String> parts = new ArrayList<String>();
    int start = 0;
    int end;
    while ((end = pString.indexOf(pSeparator, start)) != -1) {
      parts.add(pString.substring(start, end));
      start = end + pSeparator.length();
    }
    parts.add(pString.substring(start));
    return parts.toArray(new String[parts.size()]);
  }

  /**
   * Splits the string at each occurrence of the character.
   */
  public static String[] splitStringAtCharacter(String pString, char pSeparator)
    { return splitStringAtString(pString, String.valueOf(pSeparator)); }

  /**
   * Splits the string at each occurrence of the character outside double
   * quotes; the quotes are dropped.
   */
  public static String[] splitStringAtCharacterWithQuoting(String pString, char pSeparator) {
    List<String> parts = new ArrayList<String>();
    StringBuilder part = new StringBuilder();
    boolean quoted = false;
    for (char c : pString.toCharArray()) {
      if (c == '"') {
        quoted = !quoted;
      } else if (c == pSeparator && !quoted) {
        parts.add(part.toString());
        part.setLength(0);
      } else {
        part.append(c);
      }
    }
    parts.add(part.toString());
    return parts.toArray(new String[parts.size()]);
  }

  /**
   * Replaces each entry such as ${name} with the value of name in the map;
   * an entry with no value is left as it is.
   */
  public static String expandEntries(String pString, Map pValues, String pStart, String pEnd) {
    StringBuilder sb = new StringBuilder();
    int from = 0;
    int start;
    while ((start = pString.indexOf(pStart, from)) != -1) {
      int end = pString.indexOf(pEnd, start + pStart.length());
      if (end == -1)
        break;
      Object value = pValues.get(pString.substring(start + pStart.length(), end));
      sb.append(pString, from, start);
      sb.append((value != null) ? value.toString() : pString.substring(start, end + pEnd.length()));
      from = end + pEnd.length();
    }
    return sb.append(pString.substring(from)).toString();
  }
}
