package com.melnerio.offcard.trex.smartcard.javacard;

import com.melnerio.offcard.trex.core.RestrictedCreation;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.globalplatform.ApplicationPrivilege;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Defines an applet instance installed on a smart card.
 * <p>
 * Instances of a JCApplet are created by the install methods of {@link JCApplication}, which use
 * {@link JCApplication#createInstance(AID, boolean)}. The methods {@link JCApplet#delete(APDUSession)},
 * {@link JCApplet#makeSelectable(APDUSession)} and {@link JCApplet#select(APDUSession)} manage the
 * installed and selectable state.
 */
@Final
public class JCApplet extends AID {

    /**
     * Each constructor overwrites this with a new anonymous RestrictedCreation. The stored value
     * is never read in this class.
     */
    static RestrictedCreation enforceRestrictedCreation;

    static {
        // Runs once at class load and names createApplet() as the factory method for this class.
        RestrictedCreation.setCreatingFactoryMethod(JCApplet.class, JCApplet.class.getSimpleName()
                + ".createApplet()");
    }

    private JCApplication application;
    private String name; // readable name of this instance
    /**
     * Starts false. createInstance sets the real state and delete resets it to false.
     */
    private boolean selectable = false;

    @NotLogged
    @SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD",
            justification = "value of field is irrelevant, wirte is only performed to prevent optimizers from removing the creation of the restricted creation object")
    protected JCApplet(AID aid) {
        super(aid);
        enforceRestrictedCreation = new RestrictedCreation() {
        };
    }

    /**
     * Creates a JCApplet instance of the specified application with the specified AID and name.
     *
     * @param application the application this applet is an instance of
     * @param aid         Application identifier (AID) of the instance
     * @param name        name of the applet instance
     * @return A JCApplet class representation, or {@code null} if creation failed
     */
    static JCApplet createApplet(JCApplication application, AID aid, String name) {
        JCApplet applet = null;
        // These getClass() calls throw NullPointerException for a null application, aid or name
        // before the try block. Null arguments are therefore never logged and turned into a null
        // result.
        application.getClass();
        aid.getClass();
        name.getClass();
        try {
            // Any exception while creating or wiring the instance is logged and null is returned,
            // so callers must be prepared for a null applet.
            applet = LogWrapper.newInstance(JCApplet.class, aid);
            // The constructor only takes the AID, so the owning application and the name are
            // assigned after creation.
            applet.application = application;
            applet.name = name;
        } catch (Exception e) {
            LogUtil.logError(
                    "failed to create " + JCApplet.class.getSimpleName() + " for AID "
                            + StringUtil.toHexString(aid.toByteArray(), 2), e);
        }
        return applet;
    }

    /**
     * Returns the {@link JCPackage} of this applet.
     *
     * @return the package of the application of this applet.
     */
    @NotLogged
    public JCPackage getPackage() {
        // Throws NullPointerException after delete(), since application is then null.
        return application.getPackage();
    }

    /**
     * Returns the {@link JCApplication} of this applet.
     *
     * @return the application of this applet, {@code null} after deletion.
     */
    @NotLogged
    public JCApplication getApplication() {
        return application;
    }

    /**
     * Returns the name of this applet that was specified upon creation.
     *
     * @return the name of the logical JCApplet.
     */
    @NotLogged
    public String getName() {
        return name;
    }

    /**
     * Sets the state of the applet instance, i.e. whether or not the instance is selectable.
     *
     * @param selectable whether or not the instance is selectable
     */
    void setSelectable(boolean selectable) {
        // Package-private so only this package changes the flag, for example createInstance right
        // after registration.
        this.selectable = selectable;
    }

    /**
     * Returns whether the applet is selectable or not.
     *
     * @return {@code true} if this applet is in selectable state
     */
    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Compares this applet with the specified object using the AID comparison of the superclass.
     *
     * @param info the reference object with which to compare
     * @return {@code true} if this object is equal to the <i>info</i> argument
     */
    @NotLogged
    @Override
    public boolean equals(final Object info) {
        // Only superclass state takes part, so name, application and the selectable flag are
        // ignored and the inherited hashCode stays consistent.
        return super.equals(info);
    }

    @Override
    public final String toString() {
        // Name and AID hex are joined without a separator. The method is final so subclasses keep
        // this form.
        return name + StringUtil.toHexString(toByteArray(), 2);
    }

    /**
     * Selects this applet instance.
     *
     * @param session session to send the select command in
     * @return the response of the select command
     * @throws IllegalStateException if this applet instance is not installed
     */
    public APDUResponse select(APDUSession session) {
        // An applet counts as installed exactly while application is non-null. delete() clears it,
        // after which select, delete and all makeSelectable overloads throw.
        if (application == null) {
            throw new IllegalStateException("applet instance is not currently installed");
        }
        return application.getPackage().getOwner().selectApplet(session, this);
    }

    /**
     * Deletes this applet instance from the card and removes it from its package.
     * <p>
     * Afterwards this applet is no longer installed and not selectable.
     *
     * @param session session to delete the instance in
     * @throws IllegalStateException if this applet instance is not installed
     */
    public void delete(APDUSession session) {
        if (application == null) {
            throw new IllegalStateException("applet instance is not currently installed");
        }
        // The package is read before application is cleared. The card delete runs first, so if it
        // throws, the applet stays registered in its package and keeps its installed state.
        JCPackage jcp = application.getPackage();
        jcp.getOwner().deleteApplet(session, this);
        jcp.removeApplet(this);
        application = null;
        selectable = false;
    }

    /**
     * Sets the state of this applet instance to selectable.
     *
     * @param session     session to make the instance selectable in
     * @return a {@link JCApplet} instance with updated states
     * @throws IllegalStateException if this applet instance is not installed
     */
    public JCApplet makeSelectable(APDUSession session) {
        if (application == null) {
            throw new IllegalStateException("applet instance is not currently installed");
        }
        // The selectable flag is not changed here. The returned JCApplet comes from the package
        // owner.
        return application.getPackage().getOwner().makeSelectable(session, this);
    }

    /**
     * Sets the state of this applet instance to selectable.
     *
     * @param session     session to make the instance selectable in
     * @param private_data Install parameters passed with the command
     * @return a {@link JCApplet} instance with updated states
     * @throws IllegalStateException if this applet instance is not installed
     */
    public JCApplet makeSelectable(APDUSession session, InstallParameters private_data) {
        if (application == null) {
            throw new IllegalStateException("applet instance is not currently installed");
        }
        return application.getPackage().getOwner().makeSelectable(session, this, private_data);
    }

    /**
     * Sets the state of this applet instance to selectable.
     *
     * @param session     session to make the instance selectable in
     * @param privileges  Privileges of the instance.
     * @return a {@link JCApplet} instance with updated states
     * @throws IllegalStateException if this applet instance is not installed
     */
    public JCApplet makeSelectable(APDUSession session,
                                     @LogFormat(format = Form.VAR_ARGS)
                                             ApplicationPrivilege... privileges) {
        if (application == null) {
            throw new IllegalStateException("applet instance is not currently installed");
        }
        return application.getPackage().getOwner().makeSelectable(session, this, privileges);
    }

    /**
     * Sets the state of this applet instance to selectable.
     *
     * @param session     session to make the instance selectable in
     * @param private_data Install parameters passed with the command
     * @param privileges   Privileges of the instance.
     * @return a {@link JCApplet} instance with updated states
     * @throws IllegalStateException if this applet instance is not installed
     */
    public JCApplet makeSelectable(APDUSession session, InstallParameters private_data,
                                     @LogFormat(format = Form.VAR_ARGS)
                                             ApplicationPrivilege... privileges) {
        if (application == null) {
            throw new IllegalStateException("applet instance is not currently installed");
        }
        return application.getPackage().getOwner().makeSelectable(session, this, private_data,
                privileges);
    }
}
