package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.net.http.HTTPClientSession;

/**
 * Loads the classic applet module named by the key Module of [TestCase/JC3ModuleTestCase] with the
 * {@link GPNetworkPAMCommandSet}, installs its applet Wallet, deletes the instance and the module.
 */
public class JC3ModuleTestCase extends TestCase implements Configurable {

  private String module;

  @Override
  public void configure(ConfigSection section, Configuration configuration) {
    module = section.getValue("Module");
  }

  @Override
  public Result focus() {
    HTTPClientSession session = getContext().createSession(HTTPClientSession.class);
    GPNetworkPAMCommandSet commandSet = getContext().createCommandSet(GPNetworkPAMCommandSet.class);
    JC3ApplicationManager manager = commandSet.createApplicationManager();

    JC3Module jc3Module = manager.loadJC3Module(session, module);
    assert "A".equals(jc3Module.getName()) : jc3Module.getName();
    JC3Application wallet = ((JC3ClassicAppletApplicationModule) jc3Module).getAppletClass("Wallet");
    JC3Applet applet = wallet.install(session);
    assert jc3Module.getAppletInstances().length == 1;
    applet.delete(session);
    jc3Module.delete(session);
    assert jc3Module.getOwner() == null;
    return Result.OK;
  }
}
