package com.melnerio.offcard.xtrex.manualtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TRexTest;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.smartcard.TRexRuns;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The manual-test dialogs in a TRex run (on the display of DISPLAY): a tester thread answers them
 * the way a person clicks.
 */
public class ManualTestTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Clicks the button with the given text in the first visible dialog that has one. */
    static void click(String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                final JButton button = window.isShowing() ? find(window, JButton.class, text) : null;
                if (button != null) {
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // the dialog's buttons listen for mouse clicks, the option pane's for actions
                            button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
                            if (!(button.getTopLevelAncestor() instanceof ManualTestDialog)) {
                                button.doClick();
                            }
                        }
                    });
                    Thread.sleep(300);
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("no button " + text);
    }

    static <C extends Component> C find(Container container, Class<C> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && (text == null || text.equals(((JButton) component).getText()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                C found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static class ManualSteps extends TestCase {
        @Override
        public Result focus() {
            Thread tester = new Thread() {
                @Override
                public void run() {
                    try {
                        click("Done");
                        click("Failed");
                        // the comment prompt that failing asks for
                        for (Window window : Window.getWindows()) {
                            if (window.isShowing() && window instanceof JDialog && !(window instanceof ManualTestDialog)) {
                                find(window, JTextField.class, null).setText("cable loose");
                            }
                        }
                        click("OK");
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            };
            tester.start();
            try {
                logInfo("activity: " + ManualTest.activity("Insert the card.", 1));
            } catch (ManualTestFailedException e) {
                throw new IllegalStateException(e);
            }
            try {
                ManualTest.verify("Does the reader show a green light?", 2);
                assert false : "verification passed";
            } catch (ManualTestFailedException e) {
                logInfo("verify: " + e.getMessage());
            }
            return Result.OK;
        }
    }

    @Test
    public void activityAndVerifyDialogs() throws Exception {
        File dir = folder.newFolder();
        File config = new File(dir, "manual.cfg");
        Files.write(config.toPath(), ("[Logging/Handlers]\ncom.melnerio.offcard.xtrex.coretest.CoreLoggingHandler\n"
                + "[Logging/CoreLoggingHandler]\nOutputConsole=false\nOutputFile=log.txt\n"
                + "[TestCases]\n" + ManualSteps.class.getName() + '\n').getBytes(StandardCharsets.UTF_8));
        Object[] result = TRexTest.java(dir, TRex.class.getName(), config.getPath());
        String log = TRexRuns.log(dir);
        assertEquals(log, 0, result[0]);
        assertTrue(log, log.contains("INFO: activity: null"));
        assertTrue(log, log.contains("INFO: verify: Manual test verification 2 failed: cable loose"));
    }
}
