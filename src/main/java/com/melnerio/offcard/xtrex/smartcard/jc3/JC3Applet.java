/*
 * Represents one installed applet instance as an AID that is linked to the JC3Application it came
 * from and to a display name. Instances are meant to come from createApplet, which builds them
 * through LogWrapper and sets the fields afterwards. Deletion goes through the owning module: the
 * on-card delete runs first, then the module drops the applet, and the link to the application is
 * cleared.
 */
package com.melnerio.offcard.xtrex.smartcard.jc3;

import static java.util.Objects.requireNonNull;

import com.melnerio.offcard.trex.core.RestrictedCreation;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Installed applet instance; used to identify the applet and to delete it
 */
@Final
public class JC3Applet extends AID {
  static RestrictedCreation enforceRestrictedCreation;
  private JC3Application application;
  private String name;

  static {
    // Registers createApplet as the factory method that RestrictedCreation names for this class.
    RestrictedCreation.setCreatingFactoryMethod(JC3Applet.class, JC3Applet.class.getSimpleName() + ".createApplet()");
  }

  @NotLogged
  @SuppressFBWarnings(value = { "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD" }, justification = "value of field is irrelevant, wirte is only performed to prevent optimizers from removing the creation of the restricted creation object")
  protected JC3Applet(AID aid) {
    super(aid);
    enforceRestrictedCreation = new RestrictedCreation() {
    };
  }

  static JC3Applet createApplet(
      JC3Application application,
      AID aid,
      String name
  ) {
    requireNonNull(application);
    requireNonNull(aid);
    requireNonNull(name);

    // When instance creation throws, the error is logged with the hex AID and null is returned, so
    // callers can receive null.
    JC3Applet applet = null;
    try {
      applet = LogWrapper.newInstance(JC3Applet.class, aid);
      applet.application = application;
      applet.name = name;
    } catch (Exception e) {
      LogUtil.logError("failed to create " + JC3Applet.class.getSimpleName() + " for AID " + StringUtil.toHexString(aid.toByteArray(), 2), e);
    }
    return applet;
  }

  @NotLogged
  public JC3Module getJC3Module() {
    return application.getJC3Module();
  }

  @NotLogged
  public JC3Application getApplication() {
    return application;
  }

  @NotLogged
  public String getName() {
    return name;
  }

  @Override
  @NotLogged
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  @Override
  public final String toString() {
    // The name is followed directly by the hex AID with no separator, for example "Applet#1" and
    // then the hex bytes.
    return name + StringUtil.toHexString(this.toByteArray(), 2);
  }

  public void delete(Session<?, ?, ?> session) {
    // After a successful delete, application is null, so a second delete on the same instance
    // throws here.
    if (application == null) {
      throw new IllegalStateException("applet instance is not currently installed");
    }
    JC3Module jc3Module = application.getJC3Module();
    // The on-card delete runs first; if it throws, the module still lists the applet and
    // application stays set.
    jc3Module.getOwner().deleteApplet(session, this);
    jc3Module.removeApplet(this);
    application = null;
  }
}
