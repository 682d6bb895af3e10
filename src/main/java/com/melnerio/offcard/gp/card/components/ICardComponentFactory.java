package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * Interface abstracting the creation of card components (e.g. applets, security domains).
 */
public interface ICardComponentFactory {

    /**
     * Constructs a <code>ICardComponent</code> class. The concrete class implementing the interface depends on the
     * Type of the card component.
     *
     * @param type    Type of the card component.
     * @param channel The channel to communicate with the card component.
     * @param aid     The AID belonging to the card component.
     * @return The constructed card component.
     */
    ICardComponent create(ICardComponent.Type type, IChannel channel, Aid aid);

    /**
     * Returns the default properties set for card components (e.g., applets, security domains).
     *
     * @return Properties containing card component properties.
     */
    IProperties getCardProperties();

    /**
     * Returns the default properties set for the Issuer Security Domain.
     *
     * @return Properties containing ISD properties.
     */
    IProperties getIsdProperties();

    /**
     * Returns the default properties set for SSDs.
     *
     * @return Properties containing SSD properties.
     */
    IProperties getSsdProperties();

    /**
     * Returns the predefined Security Domain Installation Data
     *
     * @return the SD installation data.
     */
    ISsdInstallData getSsdInstallData();

    /**
     * Sets the default properties for card components (e.g. applets).
     *
     * @param properties Properties containing card component properties.
     */
    void setCardProperties(IProperties properties);

    /**
     * Sets the default properties for the Issuer Security Domain.
     *
     * @param properties Properties containing ISD properties.
     */
    void setIsdProperties(IProperties properties);

    /**
     * Sets the default properties for SSDs.
     *
     * @param properties Properties containing SSD properties.
     */
    void setSsdProperties(IProperties properties);
}
