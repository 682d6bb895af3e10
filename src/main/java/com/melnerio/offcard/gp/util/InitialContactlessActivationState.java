package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;

/**
 * Initial state of contactless activation.
 */
public class InitialContactlessActivationState
		implements IBytesSerializable {

	private Bytes	activationState;

	/**
	 * Leaves the state null. isEmpty() is then true, and toBytes() and toString() return null.
	 */
	public InitialContactlessActivationState() {

	}

	/**
	 * Creates an <code>InitialContactlessActivationState</code> from its byte
	 * array representation. The information is parsed and assigned.
	 * 
	 * @param aBytes
     *            The byte array representation of <code>InitialContactlessActivationState</code>. Can be a null value.
	 */
	public InitialContactlessActivationState( Bytes aBytes ) {
		// A null argument is allowed. A value above 1 makes the constructor throw
		// IllegalArgumentException.
		assign( aBytes );
	}

    public Bytes getActivationState() {

        return activationState;
    }

    /**
     * Convenience method. Identical to <code>assign()</code>
     * 
     * @param aActivationState
     */
    public void setActivationState( Bytes aActivationState ) {

        assign( aActivationState );
    }

    /**
     * Convenience method: set the activation state when using an boolean argument
     * 
     * @param aActivated
     */
    public void setActivated( boolean aActivated ) {
        if( aActivated ) {

            // One byte: 0x01 means activated and 0x00 means deactivated.
            assign( new Bytes( "0x01" ) );
        } else {

            assign( new Bytes( "0x00" ) );
        }
    }

    /**
	 * Assigns the internal state of this <code>InitialContactlessActivationState</code> object
	 * to the specified byte array.
	 * 
     * @param aBytes The byte array this object refers to. It must not exceed the
     *        value 1, and can be a null value.
     * @throws IllegalArgumentException if the value of "aBytes" exceeds 1.
	 */
	public void assign( Bytes aBytes ) {
		// Only 0 and 1 pass. A null argument skips the range check.
		if( aBytes != null && aBytes.toInt() > 1 ) {
			throw new IllegalArgumentException( "Illegal parameter" );
		}

		// copy value
        activationState = new Bytes( aBytes );
	}

	/**
	 * Clears the internal state.
	 */
    public void clear() {
        // Set to null rather than empty bytes, so toString() then returns null.
        activationState = null;
	}

	/**
	 * Checks if the internal state is empty
	 * 
	 * @return boolean <code>true</code> if the internal state is empty
	 */
    public boolean isEmpty() {
        // True both after clear() and when the held bytes have length zero.
        return activationState == null || activationState.isEmpty();
    }

    /**
	 * Returns byte array representation of this object.
	 * 
	 * @return Byte array representation of this object. The returned byte array
     *         can be a null value.
	 */
	@Override
    public Bytes toBytes() {
        // Returns the held object itself, or null when no state is set.
        return activationState;
	}

	/**
	 * Returns the String representation of this object.
	 * 
     * @return String representation of this object.
	 */
	@Override
    public String toString() {
		// Stays null when no state is held.
		String res = null;

        if( activationState != null ) {
			// Only 0 is shown as Deactivated. Any other value is shown as Activated.
			if( activationState.toInt() == 0 ) {
				res = "Deactivated";
			} else {
				res = "Activated";
			}
		}
		return res;
	}
}
