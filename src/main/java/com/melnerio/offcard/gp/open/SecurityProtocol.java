/*
 * Fixed set of two named security protocols, GP SCP and OTA, with a lookup from the name back to
 * the shared instance.
 */
package com.melnerio.offcard.gp.open;

public class SecurityProtocol
{
    // Security protocol types
    public static final SecurityProtocol GpScp = new SecurityProtocol("GP SCP");
    public static final SecurityProtocol Ota = new SecurityProtocol("OTA");

    private String _name;

    /**
     * Returns the security protocol denoted by the string.
     */
    public static SecurityProtocol from(String name)
    {
        // The match is exact and case-sensitive; null or any other string throws
        // IllegalArgumentException.
        if (GpScp.toString().equals(name)) {
		    return GpScp;
		}
        else if (Ota.toString().equals(name)) {
		    return Ota;
		}
        else {
		    throw new IllegalArgumentException("illegal security protocol name");
		}
    }

    /**
     * Private, so the two constants are the only instances.
     */
    private SecurityProtocol(String name)
    {
        _name = name;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return _name;
    }

}
