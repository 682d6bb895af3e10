package com.melnerio.offcard.gp.card.ota;

import com.melnerio.offcard.terminal.IChannel;

/**
 * A communication channel providing the OTA toolbox.
 */
public interface IOtaChannel extends IOta, IChannel
{
}
