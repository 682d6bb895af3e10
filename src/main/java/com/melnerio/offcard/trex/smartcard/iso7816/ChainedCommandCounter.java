package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.AbstractTransformer;

/**
 * <p>Class counting the number of the command APDUs whose INS matches the supplied instruction 
 * byte.</p>
 * 
 */
public class ChainedCommandCounter extends AbstractTransformer<APDUCommand> {
	
	private byte INS;
	private int count;

  /**
   * <p>Main constructor taking the instruction code (INS) of the command to count</p>
	 *
	 * @param INS	the instruction code (INS) of the command to count
   */
	public ChainedCommandCounter(int INS) {
		
		// Only the low 8 bits of INS are kept, so 0x1E2 is treated as 0xE2.
		this.INS = (byte)INS;
		resetCount();
		
	}
	
	/**
   * <p>Increases the counter if the command&apos;s INS matches, and returns the command unchanged.</p>
	 *
	 * @see com.melnerio.offcard.trex.core.data.AbstractTransformer#transform(com.melnerio.offcard.trex.core.data.DataUnit)
   */
	@Override
	public APDUCommand transform(APDUCommand dataUnitToTransform) {
	
		// The command is only counted, never altered. The counter is not synchronized, so
		// concurrent transforms may lose counts.
		if (dataUnitToTransform.getINS() == INS)
			count++;
			
		return dataUnitToTransform;
		
	}
	
  /**
   * <p>Get the number of counted command APDUs.</p>
   *
	 * @return	the number of counted command APDUs
   */
	public int getCount() {
	
		return count;
		
	}
	
  /**
   * <p>Reset the counter to 0</p>
   */
	public void resetCount() {
	
		// The constructor also calls this, so a new counter starts at 0.
		count = 0;
		
	}
	
}
