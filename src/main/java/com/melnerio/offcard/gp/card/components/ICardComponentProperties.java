package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpLifeCycleState;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Tag;

/**
 * Interface abstracting the properties of card components.
 */
public interface ICardComponentProperties {

    /**
     * Contains the keys identifying component properties. Static only.
     */
    abstract class TagId {

        /**
         * Tag corresponding to the AID of an applet class.
         */
        public final static Tag AppletClassAid = new Tag("84");

        /**
         * Tag corresponding to AID of an applet or security domain.
         */
        public final static Tag ComponentAid = new Tag("4F");

        /**
         * Tag corresponding to the ETSI menu parameters.
         */
        public final static Tag EtsiMenuParameters = new Tag("80");

        /**
         * Tag corresponding to the NFC parameters.
         */
        public final static Tag NfcParameters = new Tag("FE");

        /**
         * Key of the contactless activation state property.
         */
        public static final String ContactlessActivationState = "ContactlessActivationState";

        /**
         * Tag corresponding to Application Privileges of an applet or security domain.
         */
        public final static Tag Privileges = new Tag("C5");

        /**
         * Tag corresponding to AID of a Load File (package AID) of an applet.
         */
        public final static Tag PackageAid = new Tag("C4");

        /**
         * Tag corresponding to AID of associated SD.
         */
        public final static Tag AssociatedSdAid = new Tag("CC");

        /**
         * Tag corresponding to version of an Executable Load File.
         */
        public final static Tag PackageVersion = new Tag("CE");

        /**
         * Tag corresponding to the life cycle state.
         */
        public final static Tag LifeCycleState = new Tag("9F70");
    }

    /**
     * Adds the given properties to the existing ones.
     *
     * @param properties Service properties to be added to the complex object.
     */
    void add(ICardComponentProperties properties);

    /**
     * Returns the property value corresponding to the given key.
     *
     * @param key Key of the property.
     * @return Value of the property or <code>null</code> if the property is not set.
     */
    Object get(Object key);

    /**
     * Returns the applet class AIDs of the component.
     *
     * @return AIDs of the applet classes.
     */
    Aid[] getAppletClassAids();

    /**
     * Returns the AID of the security domain associated with the component.
     *
     * @return AID of the associated security domain.
     */
    Aid getAssociatedSdAid();

    /**
     * Returns the AID of the component (applet or SD).
     *
     * @return AID of the component.
     */
    Aid getComponentAid();

    /**
     * Gets the GlobalPlatform version implemented by the card.
     *
     * @return The GlobalPlatform version.
     */
    GpVersion getGpVersion();

    /**
     * The contact-less activation state information of the card component.
     *
     * @return contact-less activation state or <code>null</code> if the state is not known.
     */
    GpLifeCycleState.ContactlessActivationState getContactlessActivationState();

    /**
     * Returns an array containing all keys of the properties.
     *
     * @return Array containing the set keys.
     */
    Object[] getKeys();

    /**
     * Returns the life cycle state of the card component.
     *
     * @return Life cycle state of the component or <code>null</code> if the state is not known.
     */
    IGpLifeCycleState getLifeCycleState();

    /**
     * Returns the AID of the package with which the component is related to.
     *
     * @return AID of the package.
     */
    Aid getPackageAid();

    /**
     * Returns the Privileges of the applet or security domain.
     *
     * @return Privileges of the component.
     */
    GpPrivileges getPrivileges();

    /**
     * Sets or resets the life cycle state of the card component.
     *
     * @param lifeCycleState Life cycle state of the component or <code>null</code> to reset.
     */
    void setLifeCycleState(IGpLifeCycleState lifeCycleState);

    /**
     * Sets or resets the package AID of the applet or security domain, respectively.
     *
     * @param packageAid AID of the package. Is <code>null</code> to reset.
     */
    void setPackageAid(Aid packageAid);

    /**
     * Sets or resets the Privileges of the applet or security domain, respectively.
     *
     * @param privileges Privileges of the component.
     */
    void setPrivileges(GpPrivileges privileges);
}
