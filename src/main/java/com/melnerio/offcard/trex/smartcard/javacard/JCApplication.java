package com.melnerio.offcard.trex.smartcard.javacard;

import com.melnerio.offcard.trex.core.RestrictedCreation;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.globalplatform.ApplicationPrivilege;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Defines an application contained in a {@link JCPackage}.
 * <p>
 * In opposite to an applet this is only the catalog of what can be installed or instantiated;
 * applet instances of it are created by the install methods.
 */
@Final
public class JCApplication extends AID {

    /**
     * Each constructor overwrites this with a new anonymous RestrictedCreation. The stored value
     * is never read in this class.
     */
    static RestrictedCreation enforceRestrictedCreation;

    static {
        // Runs once at class load and names createApplication() as the factory method for this
        // class.
        RestrictedCreation.setCreatingFactoryMethod(JCApplication.class, JCApplication.class.getSimpleName()
                + ".createApplication()");
    }

    /**
     * Set only in createApplication and never cleared, so getPackage, install and toString can
     * dereference it.
     */
    private JCPackage owner;
    private String name;
    /**
     * Counts instances created so far. It only grows and supplies the '#n' suffix of instance
     * names.
     */
    private int instanceCount;

    @NotLogged
    @SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD",
            justification = "value of field is irrelevant, wirte is only performed to prevent optimizers from removing the creation of the restricted creation object")
    protected JCApplication(AID aid) {
        super(aid);
        enforceRestrictedCreation = new RestrictedCreation() {
        };
    }

    /**
     * Creates a JCApplication of the specified package with the specified AID and name.
     *
     * @param owner the package containing the application
     * @param aid   Application identifier (AID)
     * @param name  Application name, may be {@code null}
     * @return A JCApplication class representation, or {@code null} if creation failed
     */
    static JCApplication createApplication(JCPackage owner, AID aid, String name) {
        JCApplication application = null;
        // These getClass() calls throw NullPointerException for a null owner or aid before the try
        // block. Name is not checked because null is allowed and is handled in toString and
        // createInstance.
        owner.getClass();
        aid.getClass();
        try {
            // Any exception while creating or wiring the instance is logged and null is returned,
            // so callers must handle a null application.
            application = LogWrapper.newInstance(JCApplication.class, aid);
            application.owner = owner;
            application.name = name;
            // Starts at zero so the first instance created by createInstance is numbered 1.
            application.instanceCount = 0;
        } catch (Exception e) {
            LogUtil.logError(
                    "failed to create " + JCApplication.class.getSimpleName() + " for AID "
                            + StringUtil.toHexString(aid.toByteArray(), 2), e);
        }
        return application;
    }

    /**
     * Returns the {@link JCPackage} of this application.
     *
     * @return the package containing this application.
     */
    @NotLogged
    public JCPackage getPackage() {
        return owner;
    }

    /**
     * Returns the name of this application that was specified upon creation.
     *
     * @return the name of the application, may be {@code null}.
     */
    @NotLogged
    public String getName() {
        return name;
    }

    /**
     * Compares this application with the specified object using the AID comparison of the superclass.
     *
     * @param info the reference object with which to compare
     * @return {@code true} if this object is equal to the <i>info</i> argument
     */
    @NotLogged
    @Override
    public boolean equals(final Object info) {
        // Only superclass state takes part, so owner, name and instanceCount are ignored and
        // equality depends on the AID alone, not on the package.
        return super.equals(info);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        // Without a name the text is the class simple name plus the package AID in hex, then this
        // AID in hex. Owner is non-null here because createApplication rejects a null owner.
        if (name != null) {
            builder.append(name);
        } else {
            builder.append(ClassUtil.getSimpleClassName(getClass())).append(
                    StringUtil.toHexString(owner.getAID().toByteArray(), 2));
        }
        // This AID is always appended, with no separator after the name or package AID.
        builder.append(StringUtil.toHexString(toByteArray(), 2));
        return builder.toString();
    }

    /**
     * Installs an applet instance of this application.
     *
     * @return the installed {@link JCApplet} instance
     */
    public JCApplet install(APDUSession session) {
        // All install overloads delegate to the owning package. Overloads that take other
        // arguments but no instance_aid pass this application as the instance AID, which works
        // because JCApplication extends AID.
        return owner.install(session, this);
    }

    /**
     * Installs an applet instance of this application.
     *
     * @param instance_aid The application identifier for this applet instance.
     * @return the installed {@link JCApplet} instance
     */
    public JCApplet install(APDUSession session,
                              @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT)
                                      AID instance_aid) {
        // instance_aid is passed on as given, so null handling is left to the package.
        return owner.install(session, this, instance_aid);
    }

    /**
     * Installs an applet instance of this application, using the AID of this application as instance AID.
     *
     * @param private_data (optional) installation parameters
     * @return the installed {@link JCApplet} instance
     */
    public JCApplet install(APDUSession session, InstallParameters private_data) {
        // This application is passed twice, as the application and as the instance AID.
        return owner.install(session, this, this, private_data);
    }

    /**
     * Installs an applet instance of this application.
     *
     * @param instance_aid The application identifier for this applet instance.
     * @param private_data (optional) installation parameters
     * @return the installed {@link JCApplet} instance
     */
    public JCApplet install(APDUSession session,
                              @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT)
                                      AID instance_aid,
                              InstallParameters private_data) {
        return owner.install(session, this, instance_aid, private_data);
    }

    /**
     * Installs an applet instance of this application, using the AID of this application as instance AID.
     *
     * @param privileges Privileges of the new instance.
     * @return the installed {@link JCApplet} instance
     */
    public JCApplet install(APDUSession session,
                              @LogFormat(format = Form.VAR_ARGS)
                                      ApplicationPrivilege... privileges) {
        // Without privileges the varargs array is empty, not null, unless a caller passes null
        // explicitly.
        return owner.install(session, this, this, privileges);
    }

    /**
     * Installs an applet instance of this application.
     *
     * @param instance_aid The application identifier for this applet instance.
     * @param privileges   Privileges of the new instance.
     * @return the installed {@link JCApplet} instance
     */
    public JCApplet install(APDUSession session,
                              @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT)
                                      AID instance_aid,
                              @LogFormat(format = Form.VAR_ARGS)
                                      ApplicationPrivilege... privileges) {
        return owner.install(session, this, instance_aid, privileges);
    }

    /**
     * Installs an applet instance of this application, using the AID of this application as instance AID.
     *
     * @param private_data (optional) installation parameters
     * @param privileges   Privileges of the new instance.
     * @return the installed {@link JCApplet} instance
     */
    public JCApplet install(APDUSession session, InstallParameters private_data,
                              @LogFormat(format = Form.VAR_ARGS)
                                      ApplicationPrivilege... privileges) {
        return owner.install(session, this, this, private_data, privileges);
    }

    /**
     * Installs an applet instance of this application.
     *
     * @param instance_aid The application identifier for this applet instance.
     * @param private_data (optional) installation parameters
     * @param privileges   Privileges of the new instance.
     * @return the installed {@link JCApplet} instance
     */
    public JCApplet install(APDUSession session,
                              @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT)
                                      AID instance_aid,
                              InstallParameters private_data,
                              @LogFormat(format = Form.VAR_ARGS)
                                      ApplicationPrivilege... privileges) {
        return owner.install(session, this, instance_aid, private_data, privileges);
    }

    /**
     * Installs an applet instance of this application without making it selectable.
     *
     * @return the installed {@link JCApplet} instance
     */
    public JCApplet installOnly(APDUSession session) {
        // The installOnly overloads mirror the install overloads one for one and delegate to the
        // package's installOnly.
        return owner.installOnly(session, this);
    }

    /**
     * Installs an applet instance of this application without making it selectable.
     *
     * @param instance_aid The application identifier for this applet instance.
     * @return the installed {@link JCApplet} instance
     */
    public JCApplet installOnly(APDUSession session,
                                  @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT)
                                          AID instance_aid) {
        return owner.installOnly(session, this, instance_aid);
    }

    /**
     * Installs an applet instance of this application without making it selectable, using the AID of this
     * application as instance AID.
     *
     * @param private_data (optional) installation parameters
     * @return the installed {@link JCApplet} instance
     */
    public JCApplet installOnly(APDUSession session, InstallParameters private_data) {
        // As in install, this application doubles as the instance AID.
        return owner.installOnly(session, this, this, private_data);
    }

    /**
     * Installs an applet instance of this application without making it selectable.
     *
     * @param instance_aid The application identifier for this applet instance.
     * @param private_data (optional) installation parameters
     * @return the installed {@link JCApplet} instance
     */
    public JCApplet installOnly(APDUSession session,
                                  @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT)
                                          AID instance_aid,
                                  InstallParameters private_data) {
        return owner.installOnly(session, this, instance_aid, private_data);
    }

    /**
     * Installs an applet instance of this application without making it selectable, using the AID of this
     * application as instance AID.
     *
     * @param privileges Privileges of the new instance.
     * @return the installed {@link JCApplet} instance
     */
    public JCApplet installOnly(APDUSession session,
                                  @LogFormat(format = Form.VAR_ARGS)
                                          ApplicationPrivilege... privileges) {
        return owner.installOnly(session, this, this, privileges);
    }

    /**
     * Installs an applet instance of this application without making it selectable.
     *
     * @param instance_aid The application identifier for this applet instance.
     * @param privileges   Privileges of the new instance.
     * @return the installed {@link JCApplet} instance
     */
    public JCApplet installOnly(APDUSession session,
                                  @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT)
                                          AID instance_aid,
                                  @LogFormat(format = Form.VAR_ARGS)
                                          ApplicationPrivilege... privileges) {
        return owner.installOnly(session, this, instance_aid, privileges);
    }

    /**
     * Installs an applet instance of this application without making it selectable, using the AID of this
     * application as instance AID.
     *
     * @param private_data (optional) installation parameters
     * @param privileges   Privileges of the new instance.
     * @return the installed {@link JCApplet} instance
     */
    public JCApplet installOnly(APDUSession  session, InstallParameters private_data,
                                  @LogFormat(format = Form.VAR_ARGS)
                                          ApplicationPrivilege... privileges) {
        return owner.installOnly(session, this, this, private_data, privileges);
    }

    /**
     * Installs an applet instance of this application without making it selectable.
     *
     * @param instance_aid The application identifier for this applet instance.
     * @param private_data (optional) installation parameters
     * @param privileges   Privileges of the new instance.
     * @return the installed {@link JCApplet} instance
     */
    public JCApplet installOnly(APDUSession session,
                                  @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT)
                                          AID instance_aid,
                                  InstallParameters private_data,
                                  @LogFormat(format = Form.VAR_ARGS)
                                          ApplicationPrivilege... privileges) {
        return owner.installOnly(session, this, instance_aid, private_data, privileges);
    }

    /**
     * Creates an applet instance of this application and registers it in the package.
     *
     * @param aid        the AID of the instance
     * @param selectable state of the instance
     * @return the created JCApplet instance.
     */
    JCApplet createInstance(AID aid, boolean selectable) {
        // Instance names are the application name, or "JCApplet" when name is null, followed by
        // '#' and the pre-incremented counter. For an application named "Wallet" the first call
        // yields "Wallet#1" and the second "Wallet#2". The counter never decreases, so names are
        // not reused after delete. It is incremented before creation, so a failed creation still
        // uses up a number.
        JCApplet applet = JCApplet.createApplet(this, aid, (name != null ? name
                : JCApplet.class.getSimpleName())
                + '#' + ++instanceCount);
        // register already created applet within package
        owner.addApplet(applet);
        // Registration in the package happens before the flag is set, and the applet starts with
        // selectable false.
        applet.setSelectable(selectable);
        return applet;
    }

}
