/*
 * Holds the context of one logical channel: the selected application identifier, the security
 * level reached on it, an optional three-byte TAR and a class byte. Constructors fill in more or
 * fewer of these, setters overwrite them, and isSelected and isTar compare with equals against the
 * stored values.
 */
package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.util.Bytes;

public class GpChannelState {
	protected Bytes                         _aid	            	= new Bytes(0,16);
	protected GpSecureChannel.SecurityLevel _securityLevel		= GpSecureChannel.SecurityLevel.None;
	protected Bytes                         _tar            		= new Bytes(0,3);
	/**
	 * -1 marks a class byte that was never given; only the four-argument constructor and
	 * setClassByte change it.
	 */
	protected int                           _classByte          	= -1;

    public GpChannelState() {
    }

    public GpChannelState(Bytes aid) {
        _aid.assign(aid);
    }

    public GpChannelState(Bytes aid, GpSecureChannel.SecurityLevel securityLevel) {
        _aid.assign(aid);
        // A null level is ignored, so the state stays at None.
        if (securityLevel != null)
            _securityLevel = securityLevel;
    }

    public GpChannelState(Bytes aid, GpSecureChannel.SecurityLevel securityLevel, Bytes tar, int cls) {
        _aid.assign(aid);
        if (securityLevel != null)
            _securityLevel = securityLevel;
        _tar.assign(tar);
        _classByte = cls;
    }

    public int getClassByte() {
        return _classByte;
    }

    public GpSecureChannel.SecurityLevel getSecurityLevel() {
        return _securityLevel;
    }

    public Bytes getSelected() {
        // Returns the held Bytes object itself, so a caller that changes it changes this state.
        return _aid;
    }

    public Bytes getTar() {
        return _tar;
    }

    public boolean isSelected(Bytes aid) {
        return _aid.equals(aid);
    }

    public boolean isTar(Bytes tar) {
        return _tar.equals(tar);
    }

    public void setClassByte(int cls) {
        _classByte = cls;
    }

    public void setSecured(GpSecureChannel.SecurityLevel securityLevel) {
        _securityLevel = securityLevel;
    }

    public void setSelected(Bytes aid) {
        _aid.assign(aid);
    }

    public void setTar(Bytes tar) {
        _tar.assign(tar);
    }

    public boolean hasTar() {
        // True only when the TAR holds exactly three bytes; any other length counts as no TAR.
        return _tar.getLength() == 3;
    }
}
