/*
 * Runs the open API (GpEnvironment with its security domain, applet and package proxies) and the
 * GpService facade against a VOP socket card simulator that is started before and stopped after
 * each test. Both tests load the example CAP file, install its applet, read status and delete the
 * package again, checking the component cache or the service's lists after each step. The CAP root
 * path is static and is set in the setup, before any CapFile is made.
 */
package com.melnerio.offcard.gp.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnerio.offcard.gp.GpService;
import com.melnerio.offcard.gp.keysets.GpKeyFile;
import com.melnerio.offcard.gp.util.CapFile;
import com.melnerio.offcard.gp.util.CapFilePathBuilder;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.vop.lite.VopCardChannel;
import com.melnerio.offcard.util.Aid;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import vopcard.VopSocketCard;

/**
 * The open API (GpEnvironment and its proxies) and the GpService facade on the VOP socket card.
 */
public class GpEnvironmentTest
{
    private static final Aid PackageAid = new Aid("F00000000101");
    private static final Aid AppletAid = new Aid("F0000000010101");

    private VopSocketCard _card;
    private ICardChannel _channel;

    @Before
    public void open() throws Exception
    {
        _card = new VopSocketCard();
        // The simulator is started with port 0, and the port it reports through getPort is what
        // the channel connects to.
        _card.start(0);
        ChannelConfig config = new ChannelConfig();
        config.setParameter("Host", "localhost");
        config.setParameter("Port", String.valueOf(_card.getPort()));
        config.setOpenTimeout(3000);
        _channel = VopCardChannel.open(config);
        // CAP files are named relative to this folder, as MacroExecution's -p sets it
        CapFilePathBuilder.setRootPath("examples/gp");
    }

    @After
    public void close() throws Exception
    {
        // The channel is closed before the simulator stops, so the close can still reach it.
        _channel.close("Leave");
        _card.stop();
    }

    /**
     * The applet class AID and the instance AID are the same, so the installed applet is found
     * under AppletAid.
     */
    private static Map installParameters()
    {
        Map parameters = new HashMap();
        parameters.put("Package AID", PackageAid);
        parameters.put("Applet Class AID", AppletAid);
        parameters.put("Applet Instance AID", AppletAid);
        parameters.put("Application Privileges", new GpPrivileges());
        return parameters;
    }

    @Test
    public void environmentLoadsInstallsListsAndDeletesThroughItsProxies() throws Exception
    {
        GpEnvironment environment = new GpEnvironment(_channel);
        environment.getKeyRepository().add(new GpKeyFile("examples/gp/keys.xml"));
        environment.setAuthenticationStrategy(new AutomaticAuthenticationStrategy());
        // Autodetection must succeed before getIssuerSecurityDomain returns the proxy checked
        // next.
        assertTrue(environment.autodetect());
        IssuerSecurityDomainProxy isd = environment.getIssuerSecurityDomain();
        assertEquals(new Aid("A000000003000000"), isd.getAid());

        Map load = new HashMap();
        load.put("CapFile", new CapFile("hello.cap"));
        isd.load(load);
        GpCardProductionLifeCycleData cplc = isd.getCardProductionLifeCycleData();
        // the key diversification data of the secure channel ends with the CPLC's first EEPROM bytes
        assertEquals(cplc.getEpromData().getLeft(8), isd.getSecureChannelInfo().getKeyDivData().getRight(8));
        isd.install(installParameters(), true);
        // The cache is read only after this status refresh, which fills it.
        isd.getCardComponentStatus(CardComponentSubset.AllIssuerSecurityDomainComponents);
        CardComponentCache cache = environment.getCardComponentCache();
        assertEquals(1, cache.getCardApplets().length);
        CardAppletProxy applet = cache.getCardApplets()[0];
        assertEquals(AppletAid, applet.getAid());
        assertEquals(1, cache.getCardPackages().length);
        assertEquals(AppletAid, cache.getCardPackages()[0].getCardAppletClasses()[0].getAid());

        // After deleting the package with true, both applets and packages drop to zero, so the
        // applet goes as well.
        isd.deleteCardComponent(PackageAid, true);
        isd.getCardComponentStatus(CardComponentSubset.AllIssuerSecurityDomainComponents);
        assertEquals(0, cache.getCardApplets().length);
        assertEquals(0, cache.getCardPackages().length);
        try {
            // A proxy kept from before the delete throws IllegalStateException once its component
            // is gone.
            applet.select();
            fail("a deleted applet's proxy is no longer alive");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void serviceDoesTheSameWithoutTasks() throws Exception
    {
        GpService service = new GpService(_channel);
        service.getKeyRepository().add(new GpKeyFile("examples/gp/keys.xml"));
        service.setIssuerSecurityDomainAid(new Aid("A000000003000000"));
        // The ROM data and EEPROM data of the CPLC together come to 42 bytes.
        assertEquals(42, service.getCardProductionLifeCycleData().getRomData().getLength()
            + service.getCardProductionLifeCycleData().getEpromData().getLength());
        Map load = new HashMap();
        load.put("CapFile", new CapFile("hello.cap"));
        service.load(load);
        service.install(installParameters(), true);
        assertEquals(1, service.getPackages().length);
        assertEquals(AppletAid, service.getApplets()[0].getAid());
        service.deleteCardComponent(PackageAid, true);
        assertEquals(0, service.getPackages().length);
    }
}
