/*
 * Connects the Requires annotation to the framework's acceptor mechanism. configure passes its
 * section and configuration to ATS.init. accept admits an element only when ATS.requiresInternal
 * returns true for the annotation's values.
 */
package com.melnerio.offcard.xtrex.ats;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TestAcceptor;
import com.melnerio.offcard.trex.core.TestElement;

/** Wrapper acceptor for @{@link Requires}. */
class RequiresAcceptor implements Configurable, TestAcceptor<Requires> {

    /** Default constructor. */
    public RequiresAcceptor() {}

    @Override
    public void configure(ConfigSection configSection, Configuration configuration) {
        ATS.init(configSection, configuration);
    }

    @Override
    public void init() {}

    @Override
    public boolean accept(TestElement testElement, Requires requires) {
        // The element itself is ignored; only the annotation's value array and a fixed true flag
        // go into the decision.
        return ATS.requiresInternal(requires.value(), true);
    }
}
