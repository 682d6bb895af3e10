/*
 * Holds one string constant that labels the delete token parameter.
 */
package com.melnerio.offcard.gp.util;

public abstract class IAppletDeleteParameters
{
  //simple
  public static final String deleteToken = "Delete token";

}
