/*
 * Holds common MIME media type strings for building or comparing header values. It has both bare
 * top-level types such as text and full type/subtype pairs such as text/html.
 */
package com.melnerio.offcard.trex.net.http;

/*
 * %CATEGORY "HTTP"
 * <code><b>MIME Type</b></code>
 * Defines the MIME Type for HTTP
 * <p>
 */
public class MimeType {
  // ************************************************************************************** TYPES AND DEFINITIONS
  public static String APPLICATION = "application";
  /**
   * The media type for URL-encoded form bodies, which are sent as name=value pairs joined by &.
   */
  public static String APPLICATION_FORM_URL_ENCODED = "application/x-www-form-urlencoded";
  public static String TEXT = "text";
  public static String TEXT_CSS = "text/css";
  public static String TEXT_HTML = "text/html";
  public static String TEXT_PLAIN = "text/plain";
  public static String TEXT_XML = "text/xml";
  public static String MESSAGE = "message";
  public static String MESSAGE_HTTP = "message/http";
  public static String IMAGE = "image";
  public static String IMAGE_GIF = "image/gif";
  public static String IMAGE_JPEG = "image/jpeg";
  public static String IMAGE_TIFF = "image/tiff";
  public static String VIDEO = "video";
  public static String VIDEO_MPEG = "video/mpeg";
}
