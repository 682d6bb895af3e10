/*
 * Gives VOP socket terminals a final, immutable card-mute handler that adds nothing to the virtual
 * one.
 */
package com.melnerio.offcard.trex.smartcard.vopsocket;

import com.melnerio.offcard.trex.core.Immutable;
import com.melnerio.offcard.trex.smartcard.virtual.VirtualCardMuteHandler;

@Immutable
public final class VOPSocketCardMuteHandler extends VirtualCardMuteHandler {
}
