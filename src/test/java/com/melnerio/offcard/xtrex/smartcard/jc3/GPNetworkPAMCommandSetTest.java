package com.melnerio.offcard.xtrex.smartcard.jc3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.net.http.LoopbackHttpServer;
import com.melnerio.offcard.trex.smartcard.TRexRuns;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GPNetworkPAMCommandSetTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private File writeModule() throws Exception {
    return writeModule("classic-applet", "APPLET-INF/applet.xml", "<applet-app><applet><applet-class>demo.wallet.Wallet</applet-class>"
        + "<applet-AID>//aid/A000000001/0101</applet-AID></applet></applet-app>");
  }

  private File writeModule(String type, String descriptor, String content) throws Exception {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("Application-Type", type);
    manifest.getMainAttributes().putValue("Web-Context-Path", "/hello");
    File jar = folder.newFile(type + ".jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
      out.putNextEntry(new ZipEntry(descriptor));
      out.write(content.getBytes(StandardCharsets.UTF_8));
      out.closeEntry();
    }
    return jar;
  }

  private String config(LoopbackHttpServer server, File module, String version) {
    return "[Session/HTTPClientSession]\nHost=127.0.0.1\nPort=" + server.getPort() + "\n"
        + "[CommandSet/GPNetworkPAMCommandSet]\nversion=" + version + "\n"
        + "[TestCase/JC3ModuleTestCase]\nModule=" + module + "\n"
        + "[TestCases]\n" + JC3ModuleTestCase.class.getName() + "\n";
  }

  @Test
  public void loadInstallAndDeleteOverHttp() throws Exception {
    try (LoopbackHttpServer server = new LoopbackHttpServer()) {
      File dir = folder.newFolder();
      TestState state = TRexRuns.run(dir, config(server, writeModule(), "01"));
      TRexRuns.assertPassed(dir, state);
      assertTrue(server.getModules().isEmpty());
    }
  }

  @Test
  public void webModuleWithServletOverHttp() throws Exception {
    try (LoopbackHttpServer server = new LoopbackHttpServer()) {
      File dir = folder.newFolder();
      File module = writeModule("web", "WEB-INF/web.xml", "<web-app><servlet><servlet-name>hello</servlet-name></servlet></web-app>");
      TestState state = TRexRuns.run(dir, config(server, module, "01"));
      TRexRuns.assertPassed(dir, state);
      assertTrue(server.getModules().isEmpty());
    }
  }

  @Test
  public void responseOfOtherProtocolVersionFails() throws Exception {
    try (LoopbackHttpServer server = new LoopbackHttpServer()) {
      File dir = folder.newFolder();
      TestState state = TRexRuns.run(dir, config(server, writeModule(), "02"));
      assertFalse(state.hasPassed());
      assertTrue(TRexRuns.log(dir).contains("version mismatch, 1 != 2"));
    }
  }
}
