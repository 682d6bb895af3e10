package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.util.ICodeGenerationContext;

/**
 * Base interface for all life cycle states. It serves as super interface for
 * IPackageLifeCycleState, IAppletLifeCycleState and ICardLifeCycleState.
 * 
 */
public interface IGpLifeCycleState
{

    /**
     * The empty subtypes let a method accept states for only one kind of registry entry. A
     * security domain state is also accepted wherever an applet state is.
     */
    public static interface IPackageLifeCycleState extends IGpLifeCycleState {
    }


    public static interface IAppletLifeCycleState extends IGpLifeCycleState {
    }


    public static interface ISecurityDomainLifeCycleState extends IAppletLifeCycleState {
    }


    public static interface ICardLifeCycleState extends IGpLifeCycleState {
    }
    

    public ICardComponent.IStatusSubset getStatusSubset();


    /**
     * The encoded form of this state.
     */
    public int getEncoded();


	/**
	 * Generates a java code snippet.
	 * 
	 * @param context
	 *            information on how to create the code
     * @return the generated source code
     */
    public String toSourceCode( ICodeGenerationContext context );

    /**
     * Redeclared to require a readable form. Use getEncoded() for the card's value.
     */
    @Override
    public String toString();
}
