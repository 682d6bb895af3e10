/*
 * Holds string constants that label the AID and token parameters used when extraditing an applet.
 */
package com.melnerio.offcard.gp.util;

public abstract class IAppletExtraditionParameters
{
  //simple
  public static final String securityDomainAid = "Security Domain AID";

  public static final String appletInstanceAid = "Applet Instance AID";

  public static final String delegatedManagementSecurityDomainAid = "Delegated Management Security Domain AID";

  public static final String extraditionToken = "Extradition token";

}
