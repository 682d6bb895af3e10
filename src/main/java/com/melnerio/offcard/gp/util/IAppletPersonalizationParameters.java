/*
 * Holds string constants that label the AIDs used as applet personalization parameters.
 */
package com.melnerio.offcard.gp.util;

public abstract class IAppletPersonalizationParameters
{
  //simple
  public static final String appletInstanceAid = "Applet Instance AID";

  public static final String associatedSecurityDomainAid = "Associated Security Domain AID";

}
