package com.melnerio.offcard.trex.net.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.ProtocolVersion;

/*
 * %CATEGORY "Util"
 * Util class to handle special HTTP problems
 * <p>
 */
public final class HTTPUtil {
  // ************************************************************************************** TYPES AND DEFINITIONS
  final static char CR = 0x0d;
  final static char LF = 0x0a;
  final static char SP = 0x20;
  final static char HT = 0x09;

  // ************************************************************************************** PRIVATE CONSTRUCTOR
  private HTTPUtil() {
  }

  // ************************************************************************************** PUBLIC METHODS
  static String readLine(InputStream in) throws IOException {
    StringBuilder sb = new StringBuilder();
    int ch;
    int state = 0;
    while ((ch = in.read()) >= 0) {
      switch (state) {
      case 0: // read until CR
        if (ch == CR)
          state = 1;
        else
          sb.append((char) ch);
        break;
      case 1: // read ch != LF
        if (ch == LF) // complete line detected
          return sb.toString();
        // CR in the middle of line detected => append and continue in state 0
        sb.append(CR).append((char) ch);
        state = 0;
        break;
      }
    }
    if (ch < 0 && sb.length() == 0) // end of stream reached
      return null;
    else
      return sb.toString();
  }

  /**
   * With success true, moves forward over SP/HT and appends them to sb. The returned index also
   * steps past the first non-whitespace character, so "  x" from 0 appends two spaces and returns
   * 3. With success false, walks back from index and inserts trailing SP/HT at the end sb had on
   * entry, which keeps their order. It returns the index of the last non-whitespace character, or
   * 0 if none precedes.
   */
  static int parseLWS(String s, int index, StringBuilder sb, boolean success) {
    char ch;
    if (!success) // remove trailing white spaces
    {
      int position = sb.length();
      while (index > 0) {
        index--;
        if (!isWS((ch = s.charAt(index))))
          return index;
        sb.insert(position, ch);
      }
    } else
      while (index < s.length() && isWS((ch = s.charAt(index++)))) {
        sb.append(ch);
      }
    return index;
  }

  /**
   * Appends token characters to sb. Like parseLWS, the returned index is one past the delimiter
   * that stopped it, e.g. "Host: x" from 0 appends "Host" and returns 5. At the end of s it
   * returns s.length().
   */
  static int parseToken(String s, int index, StringBuilder sb) {
    char ch;
    while (index < s.length() && !isCTL((ch = s.charAt(index++))) && !isSeparator(ch))
      sb.append(ch);
    return index;
  }

  static boolean isWS(char ch) {
    return (ch == SP || ch == HT);
  }

  static boolean isCTL(char ch) {
    // Control characters are those below 0x20 plus DEL, so HT counts as CTL too.
    return (ch < SP) || (ch == 0x7f);
  }

  static boolean isSeparator(char ch) {
    switch (ch) {
    case '(':
    case ')':
    case '<':
    case '>':
    case '@':
    case ',':
    case ';':
    case ':':
    case '\\':
    case '\"':
    case '/':
    case '[':
    case ']':
    case '?':
    case '=':
    case '{':
    case '}':
    case ' ':
    case HT: // white spaces
      return true;
    default:
      return false;
    }
  }

  /**
   * Returns HTTP ProtocolVersion object from string-based version
   * 
   * @param version string containing version values e.g. "HTTP/1.1"
   * @return protocol version object for validation
   */
  public static ProtocolVersion parseProtocolString(String version) {
    // Expects exactly one '/', e.g. "HTTP/1.1" gives ("HTTP", 1, 1).
    assert version.contains("/") : "Cannot parse ProtocolString, no </> token";
    String[] tokens = version.split("/");
    assert tokens.length == 2 : "Cannot parse ProtocolString";
    String name = tokens[0];
    int[] vals = parseProtocolVersionString(tokens[1]);
    return new ProtocolVersion(name, vals[0], vals[1]);
  }

  /**
   * Returns array containing major and minor version of HTTP protocol version
   * e.g. "1.1" -> [1][1]
   */
  static int[] parseProtocolVersionString(String verStr) {
    assert verStr.contains(".") : "Cannot parse Version, no <.> token";
    int[] arr = { 0, 0 };
    String[] tokens = verStr.split("\\.");

    // Parts after the minor number are ignored. Non-digits throw NumberFormatException. "1." has
    // no minor part after split and fails on tokens[1].
    arr[0] = new Integer(tokens[0]).intValue();
    arr[1] = new Integer(tokens[1]).intValue();

    return arr;
  }

  /**
   * Returns true if input value is contained in candidates, ignoring case
   */
  public static boolean isInSet(String value, String... candidates) {
    for (String s : candidates)
      if (value.equalsIgnoreCase(s))
        return true;
    return false;
  }

  /**
   * Returns true if input value is contained in candidates
   */
  public static boolean isInSet(int value, int... candidates) {
    for (int i : candidates) {
      if (i == value)
        return true;
    }

    return false;
  }
}
