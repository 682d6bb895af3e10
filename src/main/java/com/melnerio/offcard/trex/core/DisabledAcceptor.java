/*
 * Named by the Disabled annotation's acceptor; its accept method answers false for every test,
 * whatever the reason.
 */
package com.melnerio.offcard.trex.core;

class DisabledAcceptor implements TestAcceptor<Disabled>
{
    public DisabledAcceptor()
    {
    }

    /** {@inheritDoc} */
    @Override
    public void init()
    {
    }

    /** {@inheritDoc} */
    @Override
    public boolean accept(TestElement test, Disabled annotation)
    {
        return false;
    }
}
