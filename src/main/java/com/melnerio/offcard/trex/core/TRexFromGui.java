/*
 * Launches the regular TRex entry point after switching GUI mode on.
 */
package com.melnerio.offcard.trex.core;

public class TRexFromGui extends TRex {

    public static void main(String... args) {
        setGuiMode(true);
        TRex.main(args);
    }
}
