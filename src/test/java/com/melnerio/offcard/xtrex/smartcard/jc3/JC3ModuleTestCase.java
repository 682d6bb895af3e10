package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.net.http.HTTPClientSession;

/**
 * Loads the module named by the key Module of [TestCase/JC3ModuleTestCase] with the
 * {@link GPNetworkPAMCommandSet}; installs the applet Wallet of a classic applet module and deletes
 * it, or the servlet of a web module; deletes the module.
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
    if (jc3Module instanceof JC3WebApplicationModule) {
      JC3ServletApplication hello = ((JC3WebApplicationModule) jc3Module).getServletApplication();
      JC3Servlet servlet = manager.installServletApplication(session, hello);
      assert "/hello".equals(servlet.getURI().toString()) && jc3Module.getServletInstances().length == 1;
    } else {
      JC3Application wallet = ((JC3ClassicAppletApplicationModule) jc3Module).getAppletClass("Wallet");
      JC3Applet applet = wallet.install(session);
      assert jc3Module.getAppletInstances().length == 1;
      applet.delete(session);
    }
    // deletes the servlet instances of a web module first
    jc3Module.delete(session);
    assert jc3Module.getOwner() == null;
    return Result.OK;
  }
}
