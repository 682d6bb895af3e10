package com.melnerio.offcard.xtrex.ats;

import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.monitor.AbstractTestController;

import java.util.HashSet;

/**
 * Test controller for handling reducedRequirementSet
 * 
 * In special cases the ATS just want to run a specific set of tests
 * Check if the requirement is part of the reducedRequirementSet
 * 
 */
public class ReducedRequirementSetController extends AbstractTestController {
	
	/**
	 * Registers itself as ATS.reducedRequirementSetController under the ATS.class lock. A second
	 * construction throws.
	 */
	public ReducedRequirementSetController() {

		synchronized (ATS.class) {
			if (ATS.reducedRequirementSetController != null) {
					throw new UnsupportedOperationException("creating a second instance of " + ReducedRequirementSetController.class.getSimpleName() + " is not allowed");
			}
			ATS.reducedRequirementSetController = this;
		}
	}
	
	@Override
	public boolean allowExecution(TestElementAnchor test) {

		synchronized (ATS.class) {
			ATS.ensureInitialized();

			if (ATS.reducedRequirementSet == null) {
				// With no reduced set, the controller removes itself so it is not consulted again,
				// and allows everything.
				getTestContext().removeTestMonitor(this);
				return true;
			} else {
				// Any ancestor whose Requires names a reduced-set requirement admits this test.
				TestElementAnchor eA = test.getParent();
				while (eA != null) {
			        Requires r = eA.getElementAnnotation(Requires.class);
			        if (r != null && ATS.isInReducedRequirementSet(r.value())) {
			        	return true;
			        }
					eA = eA.getParent();
				}

				Requires requires = test.getElementAnnotation(Requires.class);
				Class<?> elementClass = (Class<?>) Reflector.invoke(ATS.TEST_ELEMENT_ANCHOR_GET_ELEMENT_CLASS, test);
				
				boolean canExecute = false;
				// A test without its own Requires runs, but only after no ancestor has already
				// admitted it.
				if (requires == null) {
					return true;
				} else {
					HashSet<String> declaredNames = new HashSet<String>();
					HashSet<String> classesAlreadyHandled = new HashSet<String>();
					
					if (requires != null) {
						ATS.addToSet(declaredNames, requires.value());
					}
					ATS.collectUsedRequirements(declaredNames, classesAlreadyHandled, elementClass);
					
					// declaredNames becomes the intersection with the reduced set.
					declaredNames.retainAll(ATS.reducedRequirementSet);
					
					if (!declaredNames.isEmpty()) {
						// at least one element is in
						return true;
					}
					
					// Evaluated with true, so no declaration check is made. A false expression
					// admits the test.
					if (requires != null && !ATS.requiresInternal(requires.value(), true)) {
						// if the requirement expression is false, then it may be skipped
						return true;
					}
				}
				// Otherwise the test runs if any child is allowed. The || stops evaluating
				// children after the first true.
				for (TestElementAnchor child : test) {
					canExecute = canExecute || allowExecution(child);
				}
				return canExecute;
			}
		}
	}
}
