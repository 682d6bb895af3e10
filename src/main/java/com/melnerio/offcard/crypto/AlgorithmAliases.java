package com.melnerio.offcard.crypto;

import java.util.HashMap;
import java.util.Map;

/**
 * Aliases for cryptographic algorithms and other alike.
 * 
 */
public class AlgorithmAliases
{
    /**
     * Algorithms aliases.
     */
    private Map _aliases = new HashMap();

    /**
     * C'tor.
     */
    public AlgorithmAliases()
    {
    }

    /**
     * Gets the canonical algorithm.
     *
     * @param alias The algorithm name.
     *
     * @return The canonical name of the algorithm. This may be the name itself,
     * if no alias can be deduced. That is, a name is always returned.
     */
    public String getCanonic(String alias)
    {
        // Both stored and looked up names are upper-cased, so matching ignores case. A null alias
        // throws NullPointerException.
        String result = alias.toUpperCase();    // Java CAPS!
        String temp = (String)_aliases.get(result);

        // A name without an alias comes back upper-cased, e.g. "des" gives "DES".
        return temp == null ? result : temp;
    }

    /**
     * Adds a cryptographic algorithm alias. Both names are stored in upper case.
     * 
     * @param canonical The canonical name of the algorithm.
     * @param alias The alias of the algorithm. 
     */
    public void putAlias(String canonical, String alias)
    {
        // A second call with the same alias replaces the earlier canonical name. Lookups are
        // single step, so an alias of an alias is not resolved further.
        _aliases.put(alias.toUpperCase(), canonical.toUpperCase()); // Java CAPS!
    }

    /**
     * Determine if two algorithm names refer to the same algorithm.
     *
     * @param alias1 The first algorithm name.
     * @param alias2 The second algorithm name.
     *
     * @return True if the two names refer to the same algorithm.
     */
    public boolean isSame(String alias1,
                          String alias2) {

        // For example, with DESMAC aliased to DES, "desmac" and "DES" both yield "DES" and compare
        // as the same.
        return getCanonic(alias1).equals(getCanonic(alias2));
    }
}
