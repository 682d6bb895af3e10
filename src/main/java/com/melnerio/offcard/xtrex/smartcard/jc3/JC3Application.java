/*
 * Represents an application AID owned by a JC3Module, with an optional name and a count of the
 * instances created from it. Every install overload delegates to the owning module and passes this
 * object as the application. Overloads without an instance AID either pass this object again as
 * the instance AID or let the module choose. createInstance is the package-level hook that builds
 * a numbered JC3Applet and registers it with the module.
 */
package com.melnerio.offcard.xtrex.smartcard.jc3;

import static java.util.Objects.requireNonNull;

import com.melnerio.offcard.trex.core.RestrictedCreation;
import com.melnerio.offcard.trex.core.data.Session;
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
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@Final
public class JC3Application extends AID {

  static RestrictedCreation enforceRestrictedCreation;
  private JC3Module owner;
  private String name;
  /**
   * Only createInstance changes this counter after creation, and it only increments it, so
   * instance numbers are not reused after applets are deleted.
   */
  private int instanceCount;

  static {
    RestrictedCreation.setCreatingFactoryMethod(JC3Application.class, JC3Application.class.getSimpleName() + ".createApplication()");
  }

  @NotLogged
  @SuppressFBWarnings(value = { "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD" }, justification = "value of field is irrelevant, wirte is only performed to prevent optimizers from removing the creation of the restricted creation object")
  protected JC3Application(AID aid) {
    super(aid);
    enforceRestrictedCreation = new RestrictedCreation() {
    };
  }

  static JC3Application createApplication(
      JC3Module jc3Module,
      AID aid,
      String name
  ) {
    // Unlike applets, name is not checked and may be null; toString and createInstance fall back
    // to class names in that case.
    requireNonNull(jc3Module);
    requireNonNull(aid);

    JC3Application application = null;
    // As with applets, any exception is logged and null is returned.
    try {
      application = LogWrapper.newInstance(JC3Application.class, aid);
      application.owner = jc3Module;
      application.name = name;
      application.instanceCount = 0;
    } catch (Exception e) {
      LogUtil.logError("failed to create " + JC3Application.class.getSimpleName() + " for AID " + StringUtil.toHexString(aid.toByteArray(), 2), e);
    }
    return application;
  }

  @NotLogged
  public JC3Module getJC3Module() {
    return owner;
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
    StringBuilder msg = new StringBuilder();
    if (name != null) {
      msg.append(name);
    }
    else {
      // With no name, the label is the simple class name from ClassUtil followed by the owner's
      // name, and the hex AID comes after it.
      msg.append(ClassUtil.getSimpleClassName(this.getClass())).append(owner.getName());
    }
    msg.append(StringUtil.toHexString(this.toByteArray(), 2));
    return msg.toString();
  }

  public JC3Applet install(Session<?, ?, ?> session) {
    // No instance AID is given here, so the module decides which AID the instance gets.
    return owner.install(session, this);
  }

  public JC3Applet install(Session<?, ?, ?> session, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAid) {
    return owner.install(session, this, instanceAid);
  }

  public JC3Applet install(Session<?, ?, ?> session, InstallParameters installParameters) {
    // Passing this as the instance AID makes the applet's AID equal to the application's AID.
    return owner.install(session, this, this, installParameters);
  }

  public JC3Applet install(Session<?, ?, ?> session, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAid, InstallParameters installParameters) {
    return owner.install(session, this, instanceAid, installParameters);
  }

  public JC3Applet install(Session<?, ?, ?> session, ApplicationPrivilege... applicationPrivileges) {
    return owner.install(session, this, this, applicationPrivileges);
  }

  public JC3Applet install(Session<?, ?, ?> session, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAid, ApplicationPrivilege... applicationPrivileges) {
    return owner.install(session, this, instanceAid, applicationPrivileges);
  }

  public JC3Applet install(Session<?, ?, ?> session, InstallParameters installParameters, ApplicationPrivilege... applicationPrivileges) {
    return owner.install(session, this, this, installParameters, applicationPrivileges);
  }

  public JC3Applet install(Session<?, ?, ?> session, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAid, InstallParameters installParameters, ApplicationPrivilege... applicationPrivileges) {
    return owner.install(session, this, instanceAid, installParameters, applicationPrivileges);
  }

  JC3Applet createInstance(AID instanceAid) {
    // The counter is pre-incremented, so numbering starts at 1. For example, the third instance of
    // "Wallet" is named "Wallet#3", and the first instance of an unnamed application is named
    // "JC3Applet#1".
    JC3Applet applet = JC3Applet.createApplet(this, instanceAid, (name != null ? name : JC3Applet.class.getSimpleName()) + '#' + (++instanceCount));
    // Registers the applet with the module, and JC3Applet.delete later removes it through
    // removeApplet.
    owner.addApplet(applet);
    return applet;
  }
}
