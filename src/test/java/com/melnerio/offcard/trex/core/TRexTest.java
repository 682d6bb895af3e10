/*
 * Drives the shipped example through a child JVM and checks exit codes, console output and
 * trex-log.txt. The helpers here are also used by other test classes: example copies the
 * configurations and compiles the demo sources into dir/classes; java starts a main class with the
 * test class path and captures its merged output in out.txt; exampleOnTheVopSocketCard combines
 * both against a live VOP socket card; read loads a file as UTF-8. The nested test cases are
 * loaded by class name from configurations written by the tests, either in the child JVM or
 * in-process through TRexRuns.
 */
package com.melnerio.offcard.trex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.smartcard.TRexRuns;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vopcard.VopSocketCard;

/**
 * Runs the example of examples/trex through TRex.main in a JVM of its own, as its README command
 * does, and the runner's error paths.
 */
public class TRexTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A test case that fails in its verification. */
    public static class FailingVerification extends TestCase {
        @Override
        public Result focus() {
            return Result.OK;
        }

        @Override
        public Result verification() {
            // Throws AssertionError only when assertions are enabled. The child JVM started by
            // java always gets -ea, and the log then shows the state change to
            // FAILED_VERIFICATION.
            assert false : "expected failure";
            return Result.OK;
        }
    }

    /** Passes when [Demo] holds no Key. */
    public static class WithoutKey extends TestCase {
        @Override
        public Result focus() {
            // getValue returns the default "none" when Key is missing, so this holds only after
            // #Remove_Entry has taken Key out of [Demo].
            assert "none".equals(getConfiguration().getSection("Demo").getValue("Key", "none"));
            return Result.OK;
        }
    }

    /** Answers the step-debug dialog of CoreDebugHandler with "Continue Test", as a tester clicks. */
    public static class DebugTester extends TestCase {
        @Override
        public Result focus() {
            // focus only starts the watcher and returns at once, so the run can go on to the next
            // case, during which the dialog is expected to appear.
            Thread tester = new Thread() {
                @Override
                public void run() {
                    // Polls up to 400 times with 50 ms pauses, about 20 seconds, and then ends
                    // without clicking anything.
                    for (int i = 0; i < 400; i++) {
                        for (java.awt.Window window : java.awt.Window.getWindows()) {
                            // The dialog is recognised only by its exact title and only while it
                            // is showing.
                            if (window.isShowing() && window instanceof javax.swing.JDialog
                                    && ((javax.swing.JDialog) window).getTitle().equals("TRex - CoreDebugHandler")) {
                                final javax.swing.JButton button = continueButton(window);
                                // The click is posted to the AWT event queue, because Swing
                                // components are to be touched on the event dispatch thread.
                                java.awt.EventQueue.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        button.doClick();
                                    }
                                });
                                // printed into the log, which waits while the dialog is open
                                System.out.println("debug dialog: " + button.getText());
                                return;
                            }
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            };
            // As a daemon thread it does not keep the JVM alive after the run if no dialog ever
            // shows.
            tester.setDaemon(true);
            tester.start();
            return Result.OK;
        }

        /**
         * Depth-first search of the component tree for the first JButton whose text is "Continue
         * Test"; returns null if there is none.
         */
        static javax.swing.JButton continueButton(java.awt.Container container) {
            for (java.awt.Component component : container.getComponents()) {
                if (component instanceof javax.swing.JButton && "Continue Test".equals(((javax.swing.JButton) component).getText())) {
                    return (javax.swing.JButton) component;
                }
                // Each component that is not the wanted button is searched in turn if it is a
                // Container, and the first match found below it is returned.
                javax.swing.JButton button = component instanceof java.awt.Container ? continueButton((java.awt.Container) component) : null;
                if (button != null) {
                    return button;
                }
            }
            return null;
        }
    }

    /** Runs a main class of TRex with the example's working directory; returns exit code and output. */
    public static Object[] java(File dir, String mainClass, String... args) throws Exception {
        // Uses the java binary of the running JDK and the same class path. -ea enables the asserts
        // that the test cases rely on, and the --add-opens options open those two packages to
        // class-path code for reflection.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-ea",
                "--add-opens", "java.logging/java.util.logging=ALL-UNNAMED",
                "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        File out = new File(dir, "out.txt");
        // stderr is merged into stdout and both go to dir/out.txt, which each call overwrites.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out);
        // Puts stubs/bin in front of the inherited PATH, so executables there are found before any
        // installed ones.
        builder.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        // Blocks until the child exits; out.txt is read only afterwards, so it holds the complete
        // output.
        int exitCode = builder.start().waitFor();
        return new Object[] { exitCode, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8) };
    }

    /** Copies the example's configurations and compiles its test cases into dir/classes. */
    static File example(File dir) throws Exception {
        for (String name : new String[] { "trex.cfg", "trex-vop.cfg", "trex-gui.cfg" }) {
            // REPLACE_EXISTING lets the copy succeed when the files are already in dir.
            Files.copy(new File("examples/trex", name).toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        List<String> args = new ArrayList<String>(Arrays.asList("-d", new File(dir, "classes").getPath(), "-cp", System.getProperty("java.class.path")));
        // Every file in examples/trex/src/demo is passed to the compiler, with the test class path
        // so the sources can use the TRex classes.
        for (File source : new File("examples/trex/src/demo").listFiles()) {
            args.add(source.getPath());
        }
        // The system compiler returns 0 on success; with null streams its diagnostics go to the
        // console.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        return new File(dir, "trex.cfg");
    }

    /**
     * Runs the example (trex-vop.cfg) on a VOP socket card with the given options, its output
     * (trex-log.txt) into dir; returns exit code and output.
     */
    static Object[] exampleOnTheVopSocketCard(File dir, String... options) throws Exception {
        example(dir);
        VopSocketCard card = new VopSocketCard();
        // getPort below supplies the port that is written into the generated configuration.
        card.start(0);
        try {
            File config = new File(dir, "vop.cfg");
            // vop.cfg includes trex-vop.cfg and sets Port in [Terminal/VOP] to the port of the
            // card that was just started.
            Files.write(config.toPath(), ("#Include trex-vop.cfg\n[Terminal/VOP]\nPort=" + card.getPort() + '\n').getBytes(StandardCharsets.UTF_8));
            List<String> args = new ArrayList<String>(Arrays.asList(config.getPath()));
            args.addAll(Arrays.asList(options));
            // The -o option comes after the caller's options, and trex-log.txt is written directly
            // into dir.
            args.addAll(Arrays.asList("-o", dir.getPath()));
            return java(dir, TRex.class.getName(), args.toArray(new String[0]));
        } finally {
            // Safe to stop here because java waits for the child JVM to exit before returning.
            card.stop();
        }
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void runsTheExampleTestSetsWithExitCodes() throws Exception {
        File dir = folder.newFolder();
        File config = example(dir);
        File out = new File(dir, "out");

        // default test set: a passing case and one replaying its card on VirtualTerminal
        Object[] result = java(dir, TRex.class.getName(), config.getPath(), "-o", out.getPath());
        String log = read(new File(out, "trex-log.txt"));
        assertEquals(result[1].toString(), 0, result[0]);
        assertTrue(log, log.contains("$( TestCaseResult: PASSED_OK )$"));
        // The exact response bytes expected from the replayed card exchange, as the log prints
        // them.
        assertTrue(log, log.contains("<==< RESP: 6F 41 84 08 A0 00 00 00 03 00 00 00"));
        assertTrue(log, log.contains("Test Result   : 0 Error(s)  -  PASSED  (PASSED_OK)"));
        // The log names the configuration by its canonical path, so the comparison uses
        // getCanonicalPath as well.
        assertTrue(log, log.contains("Test Configuration : " + config.getCanonicalPath()));

        // the compressed dump of that log runs again as a configuration
        File rerun = new File(dir, "rerun");
        result = java(dir, TRex.class.getName(), new File(out, "trex-log.txt").getPath(), "-o", rerun.getPath());
        assertEquals(result[1].toString(), 0, result[0]);
        // The rerun must write the log handler's output under this file name in its own output
        // folder.
        assertTrue(new File(rerun, "_out__logging_corelogginghandler_trex_log_txt.txt").exists());

        // -ts: the failing set
        result = java(dir, TRex.class.getName(), config.getPath(), "-ts", "failing", "-o", out.getPath());
        log = read(new File(out, "trex-log.txt"));
        // A failing set gives exit code 1; the summary line reports FAILED_CHILD_FAILED.
        assertEquals(1, result[0]);
        assertTrue(log, log.contains("$( TestCaseStateChange: EXECUTING -> FAILED_VERIFICATION )$"));
        assertTrue(log, log.contains("FAILED  (FAILED_CHILD_FAILED)"));

        // -tc: only the named test case of the set
        result = java(dir, TRex.class.getName(), config.getPath(), "-tc", "PassingTest", "-o", out.getPath());
        log = read(new File(out, "trex-log.txt"));
        assertEquals(0, result[0]);
        assertTrue(log, log.contains("Example.Passing"));
        // With -tc PassingTest, the Example.Select case of the same set must not run at all.
        assertFalse(log, log.contains("$( TestCaseID: Example.Select )$"));

        // no arguments: usage and exit code 1
        result = java(dir, TRex.class.getName());
        assertEquals(1, result[0]);
        assertTrue(result[1].toString(), result[1].toString().contains("Usage: TRex"));
    }

    @Test
    public void runsTheExampleOnTheVopSocketCard() throws Exception {
        File dir = folder.newFolder();
        // Without -ts, the default test set of trex-vop.cfg runs.
        Object[] result = exampleOnTheVopSocketCard(dir);
        assertEquals(result[1].toString(), 0, result[0]);
        String log = read(new File(dir, "trex-log.txt"));
        assertTrue(log, log.contains(">==> APDU: SELECT"));
        assertTrue(log, log.contains("SW12: 9000"));
    }

    @Test
    public void guiModeRunsWithQuickViewAndDebugHandler() throws Exception {
        File dir = folder.newFolder();
        example(dir);
        File config = new File(dir, "trex-gui.cfg");
        // GUI mode leaves QuickView to the launching GUI; the command line shows it
        for (Class<?> main : new Class<?>[] { TRexFromGui.class, TRex.class }) {
            Object[] result = java(dir, main.getName(), config.getPath(), "-o", dir.getPath());
            assertEquals(result[1].toString(), 0, result[0]);
            // QuickView must be added when started through TRex and must not be added through
            // TRexFromGui, so the boolean comparison covers both classes in one assertion.
            assertEquals(result[1].toString(), main == TRex.class, result[1].toString().contains("addTestMonitor(QuickView)"));
            assertTrue(result[1].toString(), result[1].toString().contains("addTestMonitor(CoreDebugHandler)"));
        }
        // the step-debug dialog stops the run at its first sequence number, the card's connect
        File debug = new File(dir, "debug.cfg");
        // DebugTester comes first so that its watcher is already polling when the dialog opens for
        // demo.SelectTest. The .classpath=classes entry lets the compiled demo class be loaded.
        Files.write(debug.toPath(), ("#Include trex-gui.cfg\n[Logging/CoreDebugHandler]\nStopAtFirstSequenceNumber=true\nVisualization=SWING\n"
                + "[TestCases/debug]\n.classpath=classes\n" + DebugTester.class.getName() + "\ndemo.SelectTest\n").getBytes(StandardCharsets.UTF_8));
        Object[] result = java(dir, TRexFromGui.class.getName(), debug.getPath(), "-ts", "debug", "-o", dir.getPath());
        assertEquals(result[1].toString(), 0, result[0]);
        // This line is the one printed by the watcher thread, so it shows that the dialog opened
        // and was clicked.
        assertTrue(result[1].toString(), result[1].toString().contains("debug dialog: Continue Test"));
    }

    @Test
    public void notFoundFailingAndBadConfigLine() throws Exception {
        File dir = folder.newFolder();
        // a test case class that is not found ends in FAILED_NOT_FOUND, the run goes on to the next one and fails
        File config = new File(dir, "missing.cfg");
        // The missing class comes first, so the test can show that the run still reaches
        // FailingVerification after FAILED_NOT_FOUND.
        Files.write(config.toPath(), ("[TestCases]\ndemo.NoSuchTest\n" + FailingVerification.class.getName() + '\n').getBytes(StandardCharsets.UTF_8));
        Object[] result = java(dir, TRex.class.getName(), config.getPath());
        assertEquals(result[1].toString(), 1, result[0]);
        assertTrue(result[1].toString(), result[1].toString().contains("test element class demo.NoSuchTest not found"));
        assertTrue(result[1].toString(), result[1].toString().contains("FAILED_NOT_FOUND demo.NoSuchTest"));
        assertTrue(result[1].toString(), result[1].toString().contains("FAILED_VERIFICATION " + FailingVerification.class.getName().replace('$', '.')));

        // Run in-process, the same case makes the whole run end in FAILED_CHILD_FAILED.
        TestState state = TRexRuns.run(dir, "[TestCases]\n" + FailingVerification.class.getName() + '\n');
        String log = TRexRuns.log(dir);
        assertEquals(TestState.FAILED_CHILD_FAILED, state);
        assertTrue(log, log.contains("EXECUTING -> FAILED_VERIFICATION"));

        // an entry taken out again by #Remove_Entry
        state = TRexRuns.run(dir, "[Demo]\nKey=1\n#Remove_Entry Key=1\n[TestCases]\n" + WithoutKey.class.getName() + '\n');
        assertEquals(TRexRuns.log(dir), TestState.PASSED_OK, state);

        // an entry before any section
        config = new File(dir, "bad.cfg");
        Files.write(config.toPath(), "demo.PassingTest\n[TestCases]\n".getBytes(StandardCharsets.UTF_8));
        result = java(dir, TRex.class.getName(), config.getPath());
        assertEquals(1, result[0]);
        assertTrue(result[1].toString(), result[1].toString().contains("bad.cfg:1 error: entry cannot be outside a section: demo.PassingTest"));
    }
}
