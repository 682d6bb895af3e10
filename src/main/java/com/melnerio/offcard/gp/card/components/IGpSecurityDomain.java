package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.keysets.GpKeyInformation;
import com.melnerio.offcard.gp.keysets.IGpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.IGpKeySet;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.gp.util.GpSecurityDomainManagementData;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;

import java.util.Map;

/**
 * Provides methods for the control of a security domain.
 */
public interface IGpSecurityDomain extends IGpApplet {
    
    /**
     * Deletes an instance of a card component.
     * @param componentAid AID of the card component which is to be deleted.
     * @param force true additionally deletes all depending components.
     * @throws TerminalException
     */
    void delete(Bytes componentAid, boolean force) throws TerminalException;

    void deleteCardComponent(Bytes componentAid, boolean force) throws TerminalException;

    void deleteCardComponent(Bytes[] componentAids, boolean force) throws TerminalException;

    void deleteCardComponent(Bytes componentAid, boolean force, Map dgi) throws TerminalException;

    void deleteCardComponent(Bytes[] componentAids, boolean force, Map dgi) throws TerminalException;
    
    void deleteKey(int keySetVersion, int keyId) throws TerminalException;

    void extradite(Map dgi) throws TerminalException;

    ICardApplet[] getApplets() throws TerminalException;

    ICardComponentProperties[] getCardComponentProperties(ICardComponent.IStatusSubset statusSubset) throws TerminalException;

    ICardComponentProperties[] getCardComponentProperties(Bytes componentType, ICardComponent.IStatusSubset statusSubset) throws TerminalException;

    ICardComponentProperties getCardComponentProperties(ICardComponent.IStatusSubset statusSubset, Bytes selector) throws TerminalException;

    ICardComponentProperties getCardComponentProperties(Bytes componentType, ICardComponent.IStatusSubset statusSubset, Bytes selector) throws TerminalException;

    GpCardProductionLifeCycleData getCardProductionLifeCycleData() throws TerminalException;

    GpKeyInformation getKeyInformation() throws TerminalException;

    GpSecurityDomainManagementData getManagementData() throws TerminalException;

    ICardPackage[] getPackages() throws TerminalException;
    
    void install(Map dgi, boolean force) throws TerminalException;

    void installAliasAID(Map dgi, boolean force) throws TerminalException;
    
    void load(Map p) throws TerminalException;
    
    void makeSelectable(Map dgi) throws TerminalException;

    void personalize(Map p) throws TerminalException;
    
    void putKey(int version, IGpKeySet keySet) throws TerminalException;

    void putKey(int version, IGpKeySet keySet, IGpDataEncryptionKeySet replacedSet) throws TerminalException;

    void setCardComponentFactory(ICardComponentFactory componentFactory);

    /**
     * Sets the life cycle state of the security domain to <em>lifecycle</em>.
     * @param lifecycle
     * @throws TerminalException
     */
    @Override
    void setStatus(IGpLifeCycleState lifecycle) throws TerminalException;
    
    /**
     * Sets the life cycle state of an application (including the security domain itself) to <em>lifecycle</em>.
     * @param lifecycle
     * @param aid
     * @throws TerminalException
     */
    void setStatus(IGpLifeCycleState lifecycle, Bytes aid) throws TerminalException;

    void updateRegistry(Map dgi) throws TerminalException;

}
