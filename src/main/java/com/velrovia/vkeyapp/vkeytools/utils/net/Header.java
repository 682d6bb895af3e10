/*
 * Immutable name and value pair, with a converter from OkHttp Headers to an array.
 */
package com.velrovia.vkeyapp.vkeytools.utils.net;

import okhttp3.Headers;

/**
 * 一个HTTP响应头（名称与值）
 */
public class Header {

  private final String name;
  private final String value;

  public Header(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  /**
   * A null input gives an empty array; otherwise entries keep OkHttp's order and repeated names
   * stay separate, so two Set-Cookie lines give two entries.
   */
  public static Header[] getHeaders(Headers headers) {
    if (headers == null) {
      return new Header[0];
    }
    Header[] result = new Header[headers.size()];
    for (int i = 0; i < headers.size(); i++) {
      result[i] = new Header(headers.name(i), headers.value(i));
    }
    return result;
  }
}
