/*
 * Authentication strategy that defers to automatic authentication once a key set is known, and
 * otherwise proceeds only through an initial-authentication event when that was enabled at
 * construction.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.tasks.TaskCanceledException;
import com.melnerio.offcard.terminal.TerminalException;

public class SemiAutomaticAuthenticationStrategy
    extends AutomaticAuthenticationStrategy
{
    private boolean _initialEvent;

    public SemiAutomaticAuthenticationStrategy(boolean initialEvent)
    {
        _initialEvent = initialEvent;
    }

    public void authenticate(IGpApplet applet)
        throws TerminalException
    {
        // A negative key set version means no keys are known yet; without initialEvent, or with no
        // listener set, the attempt ends in TaskCanceledException.
        if (applet.getKeySetCache().getKeySetVersion()<0) {
            if (!_initialEvent) {
                throw new TaskCanceledException(
                    "automatic authentication canceled due to manual authentication settings"
                );
            } else if (_listener==null) {
                throw new TaskCanceledException("semi automatic authentication canceled");
            } else {
                handleEvent(applet, new InitialAuthenticationEvent(
                    applet.getAid(),
                    "Initial authentication of " + getAppletName(applet)
                ), 1);
            }
        } else {
            super.authenticate(applet);
        }
    }

}
