/*
 * Base for CommandPartTransmitter implementations that keep an instruction byte, two parameter
 * bytes and an expected length, all set once at construction.
 */
package com.melnerio.offcard.trex.smartcard.iso7816;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public abstract class AbstractCommandPartTransmitter implements CommandPartTransmitter {
	protected int INS, P1, P2, LE;

	@SuppressFBWarnings(value="URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification="keep for future extensions")
	public AbstractCommandPartTransmitter(int INS, int P1, int P2, int LE) {
		
	  this.INS = INS;
	  this.P1 = P1;
	  this.P2 = P2;
	  this.LE = LE;
	  
	}

}
