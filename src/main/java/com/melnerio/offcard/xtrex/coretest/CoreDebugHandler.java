/*
 * Logging handler that also acts as a test controller, pausing a run at chosen sequence numbers.
 * publish reacts only to SEQUENCE_NUMBER log events. When step mode is on or the number is in the
 * configured set, it blocks the publishing thread on a dialog, either AWT or Swing, showing the
 * current element, method and sequence number. The user's choice updates doStep and doExit, and
 * allowExecution reads doExit to refuse later elements. The monitor callbacks starting and
 * startingMethod record the element and method that publish describes. configure must run before
 * publish or starting, because both read the stop set.
 */
package com.melnerio.offcard.xtrex.coretest;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TestAcceptor;
import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.logging.LogEvent;
import com.melnerio.offcard.trex.core.logging.TRexHandler;
import com.melnerio.offcard.trex.core.logging.TRexLogRecord;
import com.melnerio.offcard.trex.core.monitor.TestController;
import com.melnerio.offcard.trex.core.monitor.TestMonitor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This {@link TRexHandler} implementation can be used for logging and (advanced) debugging.
 *
 * <p> Once configured, it stops the test run before execution of the first test case or preparation
 * at the configured {@link Visualization}. The status where it has been stopped is displayed to the
 * user. Now, the user can either
 * <ul><li> let the test run continue,</li>
 * <li> cause to {@link AbstractTest#cleanup()} the current test, assuming all other test elements
 * have finished before, and finally exit the test run,</li>
 * <li> exit the test run without further cleanup of the current test,</li>
 * <li> let the logging continue until the next sequence number.</li>
 * </ul>
 */
public class CoreDebugHandler extends TRexHandler implements Configurable, TestController {

    /**
     * Options for alternative visualizations.
     */
    enum Visualization {

        /** Use AWT widgets for displaying the dialogs. */
        AWT,

        /** Use Java Swing  for displaying the dialogs. */
        SWING
    }

    /**
     * In AWT mode, the visualization is invoked (and synchronized) from the (calling) test method.
     * In any case, the synchronized method {@link #publish(TRexLogRecord)} ensures that only one
     * visualization call can be running, even in multi-thread execution of test cases.
     */
    private volatile boolean doStep;

    /**
     * Set by either exit choice and never reset, so once true every later allowExecution call
     * returns false.
     */
    private volatile boolean doExit = false;
    /**
     * Null until configure runs; holds the exact sequence number strings at which publish stops,
     * with duplicates collapsed by the set.
     */
    private Set<String> stopAtSequenceNumbers;
    /**
     * Set by the first init callback; starting removes this monitor only after this is true.
     */
    private boolean initialized = false;
    /**
     * Created on the Swing event thread in the constructor and read later from other threads,
     * hence volatile; both dialog styles draw it.
     */
    private volatile ImageIcon trexIcon;

    /**
     * Chosen once in configure, defaulting to AWT, and read in publish to pick the dialog style.
     */
    @SuppressFBWarnings(
            value = "IS2_INCONSISTENT_SYNC",
            justification = "value is written once before it is ever read")
    private Visualization visualization;

    /**
     * Written by the monitor callbacks and read by publish, which expects it to be set before a
     * matching sequence number is logged.
     */
    private volatile TestElementAnchor currentTest = null;
    /**
     * Method most recently started, shown in the dialog; it may lag behind currentTest because
     * starting does not clear it.
     */
    private volatile TestMonitor.Method currentMethod = null;
    /**
     * Index of the user's choice: -1 window closed, 0 step, 1 continue, 2 cleanup and exit, 3
     * exit. In Swing mode it is written on the event thread, hence volatile.
     */
    private volatile int action;

    /**
     * Default constructor. Make sure not to call from outside of TRex!
     */
    public CoreDebugHandler() {
        super();
        try {
            // invokeAndWait creates the icon on the Swing event thread and blocks until that is
            // done, so the icon exists before any dialog needs it.
            SwingUtilities.invokeAndWait(
                    new Runnable() {
                        @Override
                        public void run() {
                            trexIcon =
                                    new ImageIcon(getClass().getResource("/img/trex_small.gif"));
                        }
                    });
        } catch (InterruptedException e) {
            // ignore for now
        } catch (InvocationTargetException e) {
            // Unwraps the failure raised inside the runnable: runtime exceptions are rethrown as
            // they are, and any other cause is wrapped in IllegalStateException.
            final Throwable cause = e.getCause();
            throw (cause instanceof RuntimeException
                            ? (RuntimeException) cause
                            : new IllegalStateException(cause));
        }
    }

    @Override
    public void configure(ConfigSection configSection, Configuration configuration) {
        // A true value makes the very first sequence number event open the dialog, and stepping
        // continues from there.
        doStep = configSection.getValue("StopAtFirstSequenceNumber", false);
        // The configured strings are copied into a HashSet so publish can test each incoming
        // sequence number by exact match; without the setting the set is empty.
        stopAtSequenceNumbers =
                new HashSet<String>(
                        Arrays.asList(configSection.getValue("StopAtSequenceNumbers", new String[0],
                                new char[0])));
        // Falls back to the AWT dialog when no Visualization value is configured.
        visualization = configSection.getValue("Visualization", Visualization.AWT);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void publish(final TRexLogRecord record) {

        // only care for sequence number log events...
        if (record == null || record.getEvent() != LogEvent.SEQUENCE_NUMBER) {
            // Every other event, and a null record, passes through untouched, so ordinary logging
            // never blocks.
            return;
        }

        // Parameter 0 is taken as the sequence number string; parameter 1 is shown further down as
        // the method's action.
        final String seqNo = (String) record.getParameters()[0];

        // check if user wants to know about current seq no...
        if (doStep || stopAtSequenceNumbers.contains(seqNo)) {

            try {
                // Builds the first display line. For example, a test case in state S gives "Test
                // Case [S]"; a scenario gives "Test Scenario [S]"; anything else is labelled
                // Preparation.
                final String typeAndState =
                        "Test "
                                + (currentTest.isTestCase()
                                        ? "Case"
                                        : currentTest.isTestScenario() ? "Scenario" : "Preparation")
                                + " ["
                                + currentTest.getState()
                                + ']';
                final String id = currentTest.getElementID();
                final String shortId = currentTest.getElementShortID();
                final String name = currentTest.getElementName();
                // String concatenation prints "null" when no method has started yet, giving
                // "null() [...]".
                final String methodAndAction =
                        "" + currentMethod + "() [" + record.getParameters()[1] + ']';

                switch (visualization) {
                    case AWT:
                        {
                            // The AWT dialog is built and shown on the calling thread, and show()
                            // blocks that thread until a button is pressed or the window is
                            // closed.
                            action =
                                    new AWTDialog(typeAndState, id, shortId, name, methodAndAction,
                                            seqNo).show();
                        }
                        break;
                    case SWING:
                        {
                            // The Swing dialog must run on the event thread. invokeAndWait keeps
                            // the publishing thread blocked until the user has chosen, so action
                            // is set before the switch below reads it.
                            SwingUtilities.invokeAndWait(
                                    new Runnable() {
                                        @Override
                                        public void run() {

                                            String seqMarker = "";
                                            String seqSuffix = "";

                                            // restructure seqNo for better readability
                                            String seqPrefix = seqNo;
                                            StringBuilder sb = new StringBuilder();
                                            int idx;
                                            // Splits at the first '#' only when it is not the
                                            // first character. For example, "12#3" shows "12", "#"
                                            // and "3" in three colours, while "#3" or "12" is
                                            // shown whole as the prefix.
                                            if ((idx = seqPrefix.indexOf('#')) > 0) {
                                                seqMarker = "#";
                                                seqSuffix = seqPrefix.substring(idx + 1);
                                                seqPrefix = seqPrefix.substring(0, idx);
                                            }

                                            // JLabel renders this HTML table: a grey caption and a
                                            // value for each field, then a final blank row for
                                            // spacing.
                                            sb.append("<html><table border=0>")
                                                    .append(
                                                            "<tr><td align=right><font color=gray size=-2>Type [State]:</font></td><td>")
                                                    .append(typeAndState)
                                                    .append("</td></tr>")
                                                    .append(
                                                            "<tr><td align=right><font color=gray size=-2>ID:</font></td><td>")
                                                    .append(id)
                                                    .append("</td></tr>")
                                                    .append(
                                                            "<tr><td align=right><font color=gray size=-2>Short ID:</font></td><td>")
                                                    .append(shortId)
                                                    .append("</td></tr>")
                                                    .append(
                                                            "<tr><td align=right><font color=gray size=-2>Name:</font></td><td>")
                                                    .append(name)
                                                    .append("</td></tr>")
                                                    .append(
                                                            "<tr><td align=right><font color=gray size=-2>Method [Action]:</font></td><td>")
                                                    .append(methodAndAction)
                                                    .append("</td></tr>")
                                                    .append(
                                                            "<tr><td align=right><font color=gray size=-2>Stoppend at<br>Sequence Number:</font></td><td><font color=olive size=+2>")
                                                    .append(seqPrefix)
                                                    .append("</font><font color=navy size=+2>")
                                                    .append(seqMarker)
                                                    .append("</font><font color=blue size=+2>")
                                                    .append(seqSuffix)
                                                    .append("</font></td></tr>")
                                                    .append(
                                                            "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>")
                                                    .append("</table></html>");
                                            // The index returned follows the order of the options
                                            // array: 0 Step, 1 Continue, 2 Cleanup & Exit, 3 Exit.
                                            // Closing the window returns -1, which the switch
                                            // below treats like Continue.
                                            action =
                                                    JOptionPane
                                                            .showOptionDialog(
                                                                    null,
                                                                    new JLabel(sb.toString()),
                                                                    "TRex - "
                                                                            + CoreDebugHandler.class
                                                                                    .getSimpleName(),
                                                                    JOptionPane.DEFAULT_OPTION,
                                                                    JOptionPane.INFORMATION_MESSAGE,
                                                                    trexIcon,
                                                                    new Object[] {
                                                                            "<html>Step (&rarr; next Sequence Number)</html>",
                                                                            "Continue Test",
                                                                            "Cleanup & Exit Test",
                                                                            "Exit Test"},
                                                                    (Object) null);
                                        }

                                    });
                            break;
                        }
                }

                // Both exit choices set doExit so allowExecution refuses later elements. Choice 3
                // differs from 2 only in also asking the context to terminate the run. Any other
                // value leaves the flags unchanged.
                switch (action) {
                    case -1: // close / X
                    case 1: // continue
                        // With stepping off, the dialog appears again only for numbers in the stop
                        // set. If that set is empty, the next starting call removes this monitor.
                        doStep = false;
                        break;
                    case 0: // step to next seqno
                        doStep = true;
                        break;
                    case 2: // cleanup & exit
                        doStep = false;
                        doExit = true;
                        break;
                    case 3: // exit
                        doStep = false;
                        doExit = true;
                        getTestContext().terminateTestRun("CoreDebugHandler",
                                "user request", null);
                        break;
                    default:
                        break;
                }
            } catch (InterruptedException e) {
            } catch (InvocationTargetException e) {
                // Same unwrapping as in the constructor, here for failures raised while building
                // or showing the Swing dialog.
                final Throwable cause = e.getCause();
                throw (cause instanceof RuntimeException
                                ? (RuntimeException) cause
                                : new IllegalStateException(cause));
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void flush() {
        // nothing to do
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        // nothing to do
    }

    @Override
    public void init(TestElementAnchor testElement, String id) {
        // Marks that the run has begun initializing elements, which enables self-removal in
        // starting.
        initialized = true;
    }

    @Override
    public void exit(TestElementAnchor testElement) {
        // nothing to do
    }

    @Override
    public void starting(TestElementAnchor testElement) {
        // For example, with an empty stop set and stepping off, the first element started after an
        // init removes this monitor, and later sequence numbers no longer reach a dialog. The
        // current element is still recorded below.
        if (initialized && stopAtSequenceNumbers.size() == 0 && !doStep) {
            // disable this TestController, if there is no need to stop at specified sequence numbers
            getTestContext().removeTestMonitor(this);
        }
        // Remembered so that publish can describe the element that is running.
        currentTest = testElement;
    }

    @Override
    public void finished(TestElementAnchor testElement) {
        // nothing to do
    }

    @Override
    public void skipped(TestElementAnchor testElement) {
        // nothing to do
    }

    @Override
    public void accepted(TestElementAnchor testElement, Annotation acceptorAnnotation,
            boolean accepted) {
        // nothing to do
    }

    @Override
    public void startingMethod(TestElementAnchor testElement, TestMonitor.Method method) {
        // The element is updated here as well as in starting, so publish describes the element
        // whose method is currently running.
        currentTest = testElement;
        currentMethod = method;
    }

    @Override
    public void finishedMethod(TestElementAnchor testElement, TestMonitor.Method method) {
        // nothing to do
    }

    @Override
    public void stateChanged(TestElementAnchor testElement, TestMonitor.Method method) {
        // nothing to do
    }

    @Override
    public boolean allowExecution(TestElementAnchor testElement) {
        // Stays true until the user picks one of the exit options.
        return !doExit;
    }

    @Override
    public boolean considerAcceptorAnnotation(TestAcceptor<?> problemAcceptor,
            Annotation acceptorAnnotation, TestElementAnchor testElement, boolean element) {
        // Every acceptor annotation is taken into account; this controller never filters them out.
        return true;
    }

    /**
     * A simple AWT representation for TRex Step Mode.
     */
    class AWTDialog {

        /**
         * A fresh dialog is created for each stop and disposed in show().
         */
        private Dialog dialog;

        /**
         * -1 while waiting; set to 0–3 by the listeners on the AWT event thread while they hold
         * this object's monitor, and read in show().
         */
        private volatile int pressed;

        /**
         * AWTDialog constructor.
         */
        AWTDialog(String typeAndState, String id, String shortId, String name,
                String methodAndAction, String seqNo) {
            // The dialog has no owner frame and is not modal, so show() itself blocks the caller
            // through wait and notify.
            dialog = new Dialog((Frame) null, "TRex - " + CoreDebugHandler.class.getSimpleName());
            dialog.addWindowListener(new WindowListener() {
                @Override
                public void windowOpened(WindowEvent arg0) {
                    // do nothing
                }

                @Override
                public void windowIconified(WindowEvent arg0) {
                    // do nothing
                }

                @Override
                public void windowDeiconified(WindowEvent arg0) {
                    // do nothing
                }

                @Override
                public void windowDeactivated(WindowEvent arg0) {
                    // do nothing
                }

                @Override
                public void windowClosing(WindowEvent arg0) {
                    // Closing the window stores 1, the Continue index, so in AWT mode publish
                    // never receives -1. notify wakes the thread waiting in show().
                    synchronized (AWTDialog.this) {
                        pressed = 1; // treat X like Continue
                        AWTDialog.this.notify();
                    }
                }

                @Override
                public void windowClosed(WindowEvent arg0) {
                    // do nothing
                }

                @Override
                public void windowActivated(WindowEvent arg0) {
                    // do nothing
                }
            });

            Panel p = new Panel(new GridBagLayout());
            // The icon goes in column 0, spanning 7 rows and anchored to the top; the constraints
            // object is then reused and moved cell by cell for the fields.
            GridBagConstraints gbc =
                    new GridBagConstraints(0, 0, 1, 7, 0.0, 0.0, GridBagConstraints.NORTH,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

            final Color gray = new Color(128, 128, 128);
            Label l1 = new Label("Type [State]: ", Label.RIGHT);
            Label l2 = new Label("ID: ", Label.RIGHT);
            Label l3 = new Label("Short ID: ", Label.RIGHT);
            Label l4 = new Label("Name: ", Label.RIGHT);
            Label l5 = new Label("Method [Action]: ", Label.RIGHT);
            Label l6 = new Label("Stopped at  ", Label.RIGHT);
            Label l7 = new Label("Sequence Number: ", Label.RIGHT);
            Label l8 = new Label(seqNo, Label.LEFT);

            // Buttons are right-aligned with 8 px horizontal and 16 px vertical gaps.
            Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.RIGHT, 8, 16));
            Button b1 = new Button("Step (to next Sequence Number)");
            Button b2 = new Button("Continue Test");
            Button b3 = new Button("Cleanup & Exit Test");
            Button b4 = new Button("Exit Test");

            // The canvas is 8 px larger than the icon in each direction, and the icon is drawn at
            // offset (8, 8) from its top-left corner.
            Canvas imgPanel = new Canvas() {
                static final long serialVersionUID = -1L;

                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(
                            CoreDebugHandler.this.trexIcon.getIconWidth() + 8,
                            CoreDebugHandler.this.trexIcon.getIconHeight() + 8);
                }

                @Override
                public void paint(Graphics g) {
                    g.drawImage(CoreDebugHandler.this.trexIcon.getImage(), 8, 8,
                            CoreDebugHandler.this.trexIcon.getImageObserver());
                }
            };

            p.add(imgPanel, gbc);

            // Each of rows 0–4 puts a grey caption in column 1, aligned right on its baseline, and
            // the value in column 2, aligned left. The code then steps back to column 1 and down
            // one row.
            ++gbc.gridx;
            gbc.anchor = GridBagConstraints.BASELINE_TRAILING;
            gbc.gridheight = 1;
            l1.setForeground(gray);
            p.add(l1, gbc);
            ++gbc.gridx;
            gbc.anchor = GridBagConstraints.BASELINE_LEADING;
            p.add(new Label(typeAndState, Label.LEFT), gbc);
            --gbc.gridx;
            ++gbc.gridy;
            gbc.anchor = GridBagConstraints.BASELINE_TRAILING;
            l2.setForeground(gray);
            p.add(l2, gbc);
            ++gbc.gridx;
            gbc.anchor = GridBagConstraints.BASELINE_LEADING;
            p.add(new Label(id, Label.LEFT), gbc);
            --gbc.gridx;
            ++gbc.gridy;
            gbc.anchor = GridBagConstraints.BASELINE_TRAILING;
            l3.setForeground(gray);
            p.add(l3, gbc);
            ++gbc.gridx;
            gbc.anchor = GridBagConstraints.BASELINE_LEADING;
            p.add(new Label(shortId, Label.LEFT), gbc);
            --gbc.gridx;
            ++gbc.gridy;
            gbc.anchor = GridBagConstraints.BASELINE_TRAILING;
            l4.setForeground(gray);
            p.add(l4, gbc);
            ++gbc.gridx;
            gbc.anchor = GridBagConstraints.BASELINE_LEADING;
            p.add(new Label(name, Label.LEFT), gbc);
            --gbc.gridx;
            ++gbc.gridy;
            gbc.anchor = GridBagConstraints.BASELINE_TRAILING;
            l5.setForeground(gray);
            p.add(l5, gbc);
            ++gbc.gridx;
            gbc.anchor = GridBagConstraints.BASELINE_LEADING;
            p.add(new Label(methodAndAction, Label.LEFT), gbc);
            --gbc.gridx;
            // Rows 5 and 6 hold the two caption lines in column 1. The sequence number label goes
            // in column 2 at row 5 with gridheight raised to 2, so it spans both caption lines.
            ++gbc.gridy;
            gbc.anchor = GridBagConstraints.BASELINE_TRAILING;
            l6.setForeground(gray);
            p.add(l6, gbc);
            ++gbc.gridy;
            l7.setForeground(gray);
            p.add(l7, gbc);
            ++gbc.gridx;
            --gbc.gridy;
            ++gbc.gridheight;
            gbc.anchor = GridBagConstraints.BASELINE_LEADING;
            p.add(l8, gbc);
            --gbc.gridx;
            // Moves from row 5 to row 7 and adds a blank label as bottom spacing.
            gbc.gridy += 2;
            gbc.anchor = GridBagConstraints.BASELINE_TRAILING;
            p.add(new Label(" ", Label.RIGHT), gbc);
            dialog.add(p, BorderLayout.CENTER);

            b1.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // Each button stores its own index, in the same order as the Swing options,
                    // then wakes show() under the dialog's monitor.
                    if (evt.getID() == ActionEvent.ACTION_PERFORMED) {
                        synchronized (AWTDialog.this) {
                            pressed = 0;
                            AWTDialog.this.notify();
                        }
                    }
                }
            });
            buttonPanel.add(b1);
            b2.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    if (evt.getID() == ActionEvent.ACTION_PERFORMED) {
                        synchronized (AWTDialog.this) {
                            pressed = 1;
                            AWTDialog.this.notify();
                        }
                    }
                }
            });
            buttonPanel.add(b2);
            b3.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    if (evt.getID() == ActionEvent.ACTION_PERFORMED) {
                        synchronized (AWTDialog.this) {
                            pressed = 2;
                            AWTDialog.this.notify();
                        }
                    }
                }
            });
            buttonPanel.add(b3);
            b4.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    if (evt.getID() == ActionEvent.ACTION_PERFORMED) {
                        synchronized (AWTDialog.this) {
                            pressed = 3;
                            AWTDialog.this.notify();
                        }
                    }
                }
            });
            buttonPanel.add(b4);
            dialog.add(buttonPanel, BorderLayout.SOUTH);

            // The first pack lays out the components before l1's font is read as the base size.
            // The second pack resizes the dialog for the smaller captions (base − 2 pt) and the
            // larger sequence number (base + 10 pt).
            dialog.pack();

            Font f1 = l1.getFont();
            Font f2 = f1.deriveFont(f1.getSize2D() + 10.0f);
            Font f3 = f1.deriveFont(f1.getSize2D() - 2.0f);
            l1.setFont(f3);
            l2.setFont(f3);
            l3.setFont(f3);
            l4.setFont(f3);
            l5.setFont(f3);
            l6.setFont(f3);
            l7.setFont(f3);
            l8.setFont(f2);

            dialog.pack();
            Dimension dlgSize = dialog.getSize(), screenSize = Toolkit.getDefaultToolkit()
                    .getScreenSize();
            // Centres the dialog on screen, clamped to zero so a dialog larger than the screen is
            // not placed at negative coordinates. For example, a 600 px wide dialog on a 1920 px
            // screen gets x = 660.
            dialog.setLocation(Math.max(0, (screenSize.width - dlgSize.width) / 2),
                    Math.max(0, (screenSize.height - dlgSize.height) / 2));
        }

        /**
         * Shows Dialog and waits for user request.
         * @return Pressed button index.
         */
        synchronized int show() {
            // The value is reset to -1 before showing so the loop waits for a fresh choice. wait
            // releases the monitor so the listeners can store the choice. The loop also absorbs
            // spurious wakeups and interrupts.
            pressed = -1;
            dialog.setVisible(true);
            while (pressed == -1) {
                try {
                    this.wait();
                } catch (InterruptedException ignore) {
                }
            }
            // Hiding and disposing releases the window's native resources, since each stop builds
            // a new dialog.
            dialog.setVisible(false);
            dialog.dispose();
            return pressed;
        }
    }
}
