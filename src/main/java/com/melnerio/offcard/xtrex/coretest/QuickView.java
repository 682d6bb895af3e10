package com.melnerio.offcard.xtrex.coretest;

import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestAcceptor;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.core.logging.TRexHandler;
import com.melnerio.offcard.trex.core.logging.TRexLogRecord;
import com.melnerio.offcard.trex.core.monitor.TestController;
import com.melnerio.offcard.trex.core.monitor.TestMonitor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

public class QuickView extends TRexHandler implements TestController{
  
  private static final File WRAPPER_CLASS_DIR;
  private static final String TEST_SET_SCENARIO_NAME_PREFIX;
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EE, yyyy-MMM-dd ('KW' ww) HH:mm:ss.SSSZ (z)");
  private static final SimpleDateFormat DURATION_FORMAT             = new SimpleDateFormat("'Duration':   D 'days' H 'hours' m 'minutes' s 'seconds' S 'milliseconds'");
  private static final SimpleDateFormat ESTIMATION_FORMAT_DAYS      = new SimpleDateFormat("'estimated' D 'days' HH 'hours' mm 'minutes remaining'");
  private static final SimpleDateFormat ESTIMATION_FORMAT_HOURS     = new SimpleDateFormat("'estimated' H 'hours' mm 'minutes remaining'");
  private static final SimpleDateFormat ESTIMATION_FORMAT_MINUTES   = new SimpleDateFormat("'estimated' m 'minutes remaining'");
  static {
    WRAPPER_CLASS_DIR             = (File)          Reflector.getField(Reflector.getAccessibleField(LogWrapper.class,     "WRAPPER_CLASS_DIR"),             null);
    TEST_SET_SCENARIO_NAME_PREFIX = ((String) Reflector.getField(Reflector.getAccessibleField(                TRex.class, "TEST_SET_SCENARIO_NAME_PREFIX"), null))
                                            .replace('$', '.');
    DURATION_FORMAT.           setTimeZone(TimeZone.getTimeZone("GMT+0000"));
    ESTIMATION_FORMAT_DAYS.    setTimeZone(TimeZone.getTimeZone("GMT+0000"));
    ESTIMATION_FORMAT_HOURS.   setTimeZone(TimeZone.getTimeZone("GMT+0000"));
    ESTIMATION_FORMAT_MINUTES. setTimeZone(TimeZone.getTimeZone("GMT+0000"));
  }
  
  
  private volatile TestContext context = null;
  private volatile TestElementAnchor currentElement;
  private volatile Map<DisplayElement,String> currentDisplayNames = Collections.synchronizedMap(new EnumMap<DisplayElement,String>(DisplayElement.class));
  private volatile String currentTestSet = "";
  private volatile int totalTestElements = 1;
  private volatile int startedTestElements = 0;
  private volatile int finishedTestElements = 0;
  private volatile int percentage = 0;
  private volatile Map<TestElementAnchor,Boolean> elementTracker = Collections.synchronizedMap(new HashMap<TestElementAnchor,Boolean>());
  private volatile Date startTimeAndDate;
  private volatile Date endTimeAndDate;
  private          long nextEstimation;
  private volatile long pauseDuration = 0;  //milliseconds
  private volatile Throwable lastThrown;
  
  private volatile JFrame frame;
  private volatile JLabel currentTestCase;
  private volatile JProgressBar progress;
  private volatile JLabel remaining;
  private volatile TestElementStatistics testCaseStatistics;
  private volatile TestElementStatistics testScenarioStatistics;
  private volatile Options options;
  private volatile JTextArea messages;
  private volatile JButton pauseContinue;
  private ActionListener pauseContinueListener;
  private volatile boolean paused;
  private volatile JButton clearMessages;
  private volatile JButton cleanupAndExit;
  private ActionListener cleanupAndExitListener;
  private volatile JButton exit;
  private ActionListener exitListener;
  private volatile boolean closeRequested = false;
  private volatile boolean doExit = false;
  private volatile ImageIcon trexIcon;
  
  
  private LogRecordQueue queue = new LogRecordQueue();
  
  
  public QuickView() {
    try{
      SwingUtilities.invokeAndWait(new Runnable(){
        @Override
        @SuppressFBWarnings(value="DM_DEFAULT_ENCODING", justification="platform default character encoding is OK")
        public void run() {
          try{
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
          }catch(final Exception e){
          }
          
          final JPanel contentPane = new JPanel(new BorderLayout());
          final Box activity = new Box(BoxLayout.Y_AXIS);
          final Box currentTest = new Box(BoxLayout.X_AXIS);
          final Box controls = new Box(BoxLayout.Y_AXIS);
          frame = new JFrame("TRex Quick View");
          frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
          contentPane.setBorder(new EmptyBorder(16, 16, 16, 16));
          {// 'current test case' panel
            final JLabel label0 = new JLabel("Current Test Element: ", SwingConstants.LEFT);
            label0.setBorder(new EmptyBorder(2, 4, 2, 4));
            currentTest.add(label0);
            final JPanel ctcPane = new JPanel(new BorderLayout());
            ctcPane.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
            final Box ctcData = new Box(BoxLayout.X_AXIS);
            ctcData.add(Box.createHorizontalStrut(4));
            currentTestCase = new JLabel(" ", SwingConstants.LEFT);
            ctcData.add(currentTestCase);
            ctcData.add(Box.createHorizontalGlue());
            ctcPane.add(ctcData);
            currentTest.add(ctcPane);
          }
          activity.add(currentTest);
          activity.add(Box.createVerticalStrut(4));
          progress = new JProgressBar(JProgressBar.HORIZONTAL);
          {// 'remaining time' label
            activity.add(progress);
            activity.add(Box.createVerticalStrut(4));
            final Box timeEstimation = new Box(BoxLayout.X_AXIS);
            timeEstimation.add(Box.createHorizontalGlue());
            remaining = new JLabel(" ", SwingConstants.RIGHT);
            remaining.setBorder(new EmptyBorder(2, 4, 2, 4));
            timeEstimation.add(remaining);
            activity.add(timeEstimation);
          }
          activity.add(Box.createVerticalStrut(4));
          {// test statistics
            final Box testStatistics = new Box(BoxLayout.X_AXIS);
            testCaseStatistics = new TestElementStatistics("Test Cases");
            testStatistics.add(testCaseStatistics);
            testStatistics.add(Box.createHorizontalStrut(8));
            testScenarioStatistics = new TestElementStatistics("Test Scenarios");
            testStatistics.add(testScenarioStatistics);
            testStatistics.add(Box.createHorizontalStrut(8));
            options = new Options();
            options.displayTestElement.comboBox.addItemListener(new ItemListener(){
              @Override
              public void itemStateChanged(final ItemEvent evt){
                if(evt.getID()==ItemEvent.ITEM_STATE_CHANGED && evt.getStateChange()==ItemEvent.SELECTED && currentElement!=null){
                  currentTestCase.setText(currentDisplayNames.get(options.displayTestElement.comboBox.getSelectedItem()));
                }
              }
            });
            testStatistics.add(options);
            for(int i=0; i<64; i++)
              testStatistics.add(Box.createHorizontalGlue());
            activity.add(testStatistics);
          }
          activity.add(Box.createVerticalStrut(4));
          {// messages
            contentPane.add(activity, BorderLayout.NORTH);
            messages = new JTextArea(20, 100);
            messages.setEditable(false);
            final Font fontOrg = messages.getFont();
            final Font fontNew = new Font("Monospaced", fontOrg.getStyle(), fontOrg.getSize());
            messages.setFont(fontNew);
            final JScrollPane messagesPanel = new JScrollPane(messages);
            messagesPanel.setColumnHeaderView(new JLabel("  Messages",SwingConstants.LEFT));
            contentPane.add(messagesPanel, BorderLayout.CENTER);
          }
          {// control bar
            controls.add(Box.createVerticalStrut(4));
            final Box buttonBar = new Box(BoxLayout.X_AXIS);
            final JButton pauseContinue   = new JButton("Pause");
            final JButton continueButton  = new JButton("Continue");
            final JButton clearMessages   = new JButton("Clear Message Area");
            final JButton cleanupAndExit  = new JButton("Cleanup & Exit");
            final JButton exit            = new JButton("Exit");
            final Dimension size0 = pauseContinue.getPreferredSize();
            final Dimension size1 = new Dimension(Math.max(size0.width, continueButton.getPreferredSize().width), Math.max(size0.height, continueButton.getPreferredSize().height));
            final Dimension size2 = new Dimension(Math.max(size1.width, clearMessages.getPreferredSize().width), Math.max(size1.height, clearMessages.getPreferredSize().height));
            final Dimension size3 = new Dimension(Math.max(size2.width, cleanupAndExit.getPreferredSize().width), Math.max(size2.height, cleanupAndExit.getPreferredSize().height));
            final Dimension size4 = new Dimension(Math.max(size3.width, exit.getPreferredSize().width), Math.max(size3.height, exit.getPreferredSize().height));
            paused = false;
            QuickView.this.pauseContinue = pauseContinue;
            QuickView.this.pauseContinue.setPreferredSize(size4);
            QuickView.this.pauseContinue.addActionListener(pauseContinueListener=new ActionListener(){
              @Override
              public void actionPerformed(final ActionEvent evt){
                if(evt.getID()==ActionEvent.ACTION_PERFORMED){
                  synchronized(pauseContinue){
                    QuickView.this.pauseContinue.setText(paused?"Pause":"Continue");
                    QuickView.this.cleanupAndExit.setEnabled(!paused);
                    QuickView.this.exit.setEnabled(!paused);
                    paused = !paused;
                    if(!paused)
                      pauseContinue.notifyAll();
                  }
                }
              }
            });
            buttonBar.add(QuickView.this.pauseContinue);
            buttonBar.add(Box.createHorizontalStrut(8));
            QuickView.this.clearMessages = clearMessages;
            QuickView.this.clearMessages.setPreferredSize(size4);
            QuickView.this.clearMessages.addActionListener(new ActionListener(){
              @Override
              public void actionPerformed(final ActionEvent evt){
                if(evt.getID()==ActionEvent.ACTION_PERFORMED)
                  messages.setText("");
              }
            });
            buttonBar.add(QuickView.this.clearMessages);
            buttonBar.add(Box.createHorizontalGlue());
            QuickView.this.cleanupAndExit = cleanupAndExit;
            QuickView.this.cleanupAndExit.setPreferredSize(size4);
            QuickView.this.cleanupAndExit.setEnabled(false);
            QuickView.this.cleanupAndExit.addActionListener(cleanupAndExitListener=new ActionListener(){
              @Override
              public void actionPerformed(final ActionEvent evt){
                if(evt.getID()==ActionEvent.ACTION_PERFORMED){
                  closeRequested = doExit = true;
                  
                  if(paused)
                    pauseContinueListener.actionPerformed(evt);
                }
              }
            });
            buttonBar.add(QuickView.this.cleanupAndExit);
            buttonBar.add(Box.createHorizontalStrut(8));
            QuickView.this.exit = exit;
            QuickView.this.exit.setPreferredSize(size4);
            QuickView.this.exit.setEnabled(false);
            QuickView.this.exit.addActionListener(exitListener=new ActionListener(){
              @Override
              public void actionPerformed(final ActionEvent evt){
                if(evt.getID()==ActionEvent.ACTION_PERFORMED){
                  closeRequested = doExit = true;
                  
                  if(paused)
                    pauseContinueListener.actionPerformed(evt);
                  if(clearMessages.isEnabled()){
                    new Thread("QuickView terminator"){
                      @Override
                      public void run(){
                        getTestContext().terminateTestRun("QuickView", "user request", null);
                      }
                    }.start();
                  }
                }
              }
            });
            buttonBar.add(QuickView.this.exit);
            controls.add(buttonBar);
            contentPane.add(controls, BorderLayout.SOUTH);
          }
          
          QuickView.this.trexIcon = new ImageIcon(getClass().getResource("/img/trex_small.gif"));
          
          frame.add(contentPane);
          frame.pack();
          frame.setLocationRelativeTo(null);
          frame.addWindowListener(new WindowListener(){
            @Override
            public void windowActivated(final WindowEvent evt){
            }
            @Override
            public void windowClosed(final WindowEvent evt){
            }
            @Override
            public void windowClosing(final WindowEvent evt){
              final StringBuilder msg = new StringBuilder();
              msg.append("<html>Would you like to<ul><li>")
                 .append("Close the Quick View Window but Continue to Execute the Test,</li><li>")
                 .append("Finish the Current Test Element, then Cleanup &amp; Exit the Test,</li><li>")
                 .append("Exit the Test immediately?</li></ul></html>");
              final Object[] opt = new Object[]{"Close & Continue", "Cleanup & Exit", "Exit"};
              final int ret = JOptionPane.showOptionDialog(frame, new JLabel(msg.toString()), "TRex Quick View", JOptionPane.DEFAULT_OPTION,
                                                                JOptionPane.INFORMATION_MESSAGE, trexIcon, opt, null);
              switch(ret){
                case 0:  frame.setVisible(false); break;
                case 1:  cleanupAndExitListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Cleanup & Exit")); break;
                case 2:  exitListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Exit")); break;
                default: break;
              }
            }
            @Override
            public void windowDeactivated(final WindowEvent evt){
            }
            @Override
            public void windowDeiconified(final WindowEvent evt){
            }
            @Override
            public void windowIconified(final WindowEvent evt){
            }
            @Override
            public void windowOpened(final WindowEvent evt){
            }
          });
          
          {// default settings for quick view options
            testCaseStatistics.warning    .setChecked(true);
            testCaseStatistics.failed     .setChecked(true);
            options.exitWhenFinished      .setChecked(true);
            options.listConfiguration     .setChecked(true);
            options.listAcceptors         .setChecked(true);
            options.listExceptions        .setChecked(true);
          }
          {// persistent settings
            final Properties props = new Properties();
            {// load properties
              FileReader reader = null;
              try{
                props.load(reader = new FileReader(new File(WRAPPER_CLASS_DIR, ".QuickView")));
              }catch(final IllegalArgumentException iae){
                // ignore, incorrect encoding/Reader
              }catch(final IOException ioe){
                // ignore
              }finally{
                if(reader!=null)
                  try{
                    reader.close();
                  }catch(final IOException ioe){
                    // ignore
                  }
              }
            }
            testCaseStatistics.skipped .setChecked(Boolean.parseBoolean(props.getProperty("TestCase.ListSkipped",  "false")));
            testCaseStatistics.passed  .setChecked(Boolean.parseBoolean(props.getProperty("TestCase.ListPassed",   "false")));
            testCaseStatistics.warning .setChecked(Boolean.parseBoolean(props.getProperty("TestCase.ListWarning",  "true")));
            testCaseStatistics.failed  .setChecked(Boolean.parseBoolean(props.getProperty("TestCase.ListFailed",   "true")));
            
            testScenarioStatistics.skipped .setChecked(Boolean.parseBoolean(props.getProperty("TestSceanrio.ListSkipped",  "false")));
            testScenarioStatistics.passed  .setChecked(Boolean.parseBoolean(props.getProperty("TestSceanrio.ListPassed",   "false")));
            testScenarioStatistics.warning .setChecked(Boolean.parseBoolean(props.getProperty("TestSceanrio.ListWarning",  "false")));
            testScenarioStatistics.failed  .setChecked(Boolean.parseBoolean(props.getProperty("TestSceanrio.ListFailed",   "false")));
            
            options.exitWhenFinished  .setChecked(Boolean.parseBoolean(props.getProperty("Options.ExitWhenFinished",   "true")));
            options.listConfiguration .setChecked(Boolean.parseBoolean(props.getProperty("Options.ListConfiguration",  "true")));
            options.listAcceptors     .setChecked(Boolean.parseBoolean(props.getProperty("Options.ListAcceptors",      "true")));
            options.listExceptions    .setChecked(Boolean.parseBoolean(props.getProperty("Options.ListExceptions",     "true")));
            
            options.displayTestElement.setSelectedItem(DisplayElement.valueOf(props.getProperty("Options.DisplayTestElement", DisplayElement.SIMPLE_NAME.name())));
          }
        }
      });
    }catch(final InterruptedException ie){
      // ignore
    }catch(final InvocationTargetException ite){
      // This exception should be thrown by construction of frame and UI elements
      // -> handle exception by throwing an unchecked exception (that reveals the cause)
      final Throwable cause = ite.getCause();
      throw cause instanceof RuntimeException? (RuntimeException)cause : new IllegalStateException(cause);
    }
    
    //// start handler thread of QuickView //////////////////////////////////////////////////////////////////////////////
    new Thread("QuickView log record handler"){
      @Override
      public void run(){
        
        while(true){
          final TRexLogRecord record = queue.remove();
          if(record==null)  // null is queued by exit() to stop this thread
            break;
          
          try{
            final Throwable thrown = record.getThrown();
            
            SwingUtilities.invokeAndWait(new Runnable(){
              @Override
              public void run(){
                if(thrown!=null && options.listExceptions.isChecked() && lastThrown!=thrown){
                  lastThrown = thrown;
                  
                  if(!thrown.getClass().isAnnotationPresent(NotLogged.class)){
                    SwingUtilities.invokeLater(new Runnable(){
                      @Override
                      public void run(){
                        final StringWriter writer = new StringWriter();
                        final PrintWriter printer = new PrintWriter(writer);
                        lastThrown.printStackTrace(printer);
                        printer.close();
                        messages.append('\n'+writer.toString());
                      }
                    });
                  }
                }
              }
            });
          }catch(final InterruptedException ie){
            // ignore
          }catch(final InvocationTargetException ite){
            // This exception is not expected, because there exist no chance that the Runnable throws a checked exception.
            // -> handle exception by throwing an unchecked exception (that reveals the cause)
            final Throwable cause = ite.getCause();
            throw cause instanceof RuntimeException? (RuntimeException)cause : new IllegalStateException(cause);
          }
          
          updateTimeEstimation();
        }
      }
    }.start();
  }
  
  @Override
  public void publish(final TRexLogRecord record){
    if(context!=null)
      updateCurrentTestElement();
    
    if(record!=null)
      queue.add(record);
    
    synchronized(pauseContinue){
      while(paused){
        try{
          endTimeAndDate = new Date();
          pauseContinue.wait();
          pauseDuration += System.currentTimeMillis() - endTimeAndDate.getTime();
        }catch(final InterruptedException ie){
          // ignore
        }
      }
    }
  }
  
  @Override
  public void flush(){
    // ignore
  }
  
  @Override
  public void close(){
    // ignore, the frame is hidden by exit() at end of test run
  }
  
  
  @Override
  public void init(final TestElementAnchor topLevelTest, final String testRunName){
    final int[] counters = new int[]{0, 0};
    context = getTestContext();
    
    startTimeAndDate = new Date();
    nextEstimation = startTimeAndDate.getTime() + 120000;
    
    countTestElements(counters, topLevelTest);
    // each test element is counted once when started and once when finished
    totalTestElements       = (counters[0] + counters[1]) * 2;
    finishedTestElements    = 0;
    startedTestElements     = 0;
    
    try{
      SwingUtilities.invokeAndWait(new Runnable(){
        @Override
        public void run(){
          testCaseStatistics    .notExecuted.setCounter(counters[0]);
          testScenarioStatistics.notExecuted.setCounter(counters[1]);
          progress.setMaximum(totalTestElements);
          messages.append("Test Started: " + DATE_FORMAT.format(startTimeAndDate) + '\n');
          messages.append("Test Run ID:  " + context.getTestRunID() + '\n');
          
          frame.setVisible(true);
          
          if(options.listConfiguration.isChecked()){
            final StringBuilder msg = new StringBuilder();
            getConfiguration().dump(msg);
            messages.append("\n----  Test Configuration  ----\n" + msg.toString() + "----  End  Configuration  ----\n");
          }
        }
      });
    }catch(final InterruptedException ie){
      // ignore
    }catch(final InvocationTargetException ite){
      // This exception is not expected, because there exist no chance that the Runnable throws a checked exception.
      // -> handle exception by throwing an unchecked exception (that reveals the cause)
      final Throwable cause = ite.getCause();
      throw cause instanceof RuntimeException? (RuntimeException)cause : new IllegalStateException(cause);
    }
  }
  
  @Override
  public void exit(final TestElementAnchor topLevelTest){
    endTimeAndDate = new Date();
    
    SwingUtilities.invokeLater(new Runnable(){
      @Override
      public void run(){
        final String header     = "Test Ended: " + DATE_FORMAT.format(endTimeAndDate);
        final String duration   = shrink(DURATION_FORMAT.format(new Date(endTimeAndDate.getTime() - startTimeAndDate.getTime() + 364l*24l*60l*60l*1000l)).replace("365", "0"));
        
        currentTestCase.setText("  <<  " + header + "  >>  ");
        remaining      .setText(" ");
        pauseContinue  .setEnabled(false);
        clearMessages  .setEnabled(false);
        cleanupAndExit .setEnabled(false);
        exit           .setEnabled(true);
        
        messages.append('\n' + header + '\n');
        if(pauseDuration==0)
          messages.append(duration + '\n');
        else{
          messages.append(duration + " (including pauses)\n");
          messages.append(shrink(DURATION_FORMAT.format(new Date(endTimeAndDate.getTime() - startTimeAndDate.getTime() + 364l*24l*60l*60l*1000l - pauseDuration)).replace("365", "0") + " (excluding pauses)\n"));
        }
        
        if(options.exitWhenFinished.checkBox.isSelected())
          closeRequested = true;
      }
    });
    
    while(!closeRequested){
      try{
        Thread.sleep(10);
      }catch(final InterruptedException ie){
        // ignore
      }
    }
    
    try{
      SwingUtilities.invokeAndWait(new Runnable(){
        @Override
        @SuppressFBWarnings(value={"RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", "DM_DEFAULT_ENCODING"}, justification="failed directroy creation is only a problem of file creation later fails too (which causes an error); platform default character encoding is OK")
        public void run(){
          frame.setVisible(false);
          
          queue.add(null);
          
          final Properties props = new Properties();
          FileWriter writer = null;
          props.setProperty("TestCase.ListSkipped",         Boolean.toString(testCaseStatistics.skipped.isChecked()));
          props.setProperty("TestCase.ListPassed",          Boolean.toString(testCaseStatistics.passed.isChecked()));
          props.setProperty("TestCase.ListWarning",         Boolean.toString(testCaseStatistics.warning.isChecked()));
          props.setProperty("TestCase.ListFailed",          Boolean.toString(testCaseStatistics.failed.isChecked()));
          props.setProperty("TestSceanrio.ListSkipped",     Boolean.toString(testScenarioStatistics.skipped.isChecked()));
          props.setProperty("TestSceanrio.ListPassed",      Boolean.toString(testScenarioStatistics.passed.isChecked()));
          props.setProperty("TestSceanrio.ListWarning",     Boolean.toString(testScenarioStatistics.warning.isChecked()));
          props.setProperty("TestSceanrio.ListFailed",      Boolean.toString(testScenarioStatistics.failed.isChecked()));
          props.setProperty("Options.ExitWhenFinished",     Boolean.toString(options.exitWhenFinished.isChecked()));
          props.setProperty("Options.ListConfiguration",    Boolean.toString(options.listConfiguration.isChecked()));
          props.setProperty("Options.ListAcceptors",        Boolean.toString(options.listAcceptors.isChecked()));
          props.setProperty("Options.ListExceptions",       Boolean.toString(options.listExceptions.isChecked()));
          props.setProperty("Options.DisplayTestElement",   options.displayTestElement.getSelectedItem().name());
          try{
            if(!WRAPPER_CLASS_DIR.exists())
              WRAPPER_CLASS_DIR.mkdirs();
            
            writer = new FileWriter(new File(WRAPPER_CLASS_DIR, ".QuickView"), false);
            props.store(writer, " !!! DO NOT EDIT !!!");
          }catch(final IOException ioe){
            // ignore
          }finally{
            if(writer!=null)
              try{
                writer.close();
              }catch(final IOException ioe){
                // ignore
              }
          }
        }
      });
    }catch(final InterruptedException ie){
      // ignore
    }catch(final InvocationTargetException ite){
      // This exception is not expected, because there exist no chance that the Runnable throws a checked exception.
      // -> handle exception by throwing an unchecked exception (that reveals the cause)
      final Throwable cause = ite.getCause();
      throw cause instanceof RuntimeException? (RuntimeException)cause : new IllegalStateException(cause);
    }
  }
  
  @Override
  @SuppressFBWarnings(value="VO_VOLATILE_INCREMENT", justification="not an issue, monitor method invocations are synchronized by TestContext")
  public void starting(final TestElementAnchor testElement){
    if(!testElement.isSynthetic() && !testElement.isTestPreparation() && !elementTracker.containsKey(testElement)){
      elementTracker.put(testElement, false);
      startedTestElements++;
      updateProgressAndCounters(testElement, false);
    }
    updateCurrentTestElement();
    if(testElement.getElementName().startsWith(TEST_SET_SCENARIO_NAME_PREFIX)){
      currentTestSet = testElement.getElementName().substring(TEST_SET_SCENARIO_NAME_PREFIX.length()).replace('.', '/');
      updateFrameTitle();
    }
  }
  
  @SuppressFBWarnings(value="VO_VOLATILE_INCREMENT", justification="not an issue, monitor method invocations are synchronized by TestContext")
  @Override
  public void finished(final TestElementAnchor testElement){
    if(!testElement.isSynthetic() && !testElement.isTestPreparation() && !elementTracker.get(testElement)){
      elementTracker.put(testElement, true);
      finishedTestElements++;
      updateProgressAndCounters(testElement, true);
    }
  }
  
  @SuppressFBWarnings(value="VO_VOLATILE_INCREMENT", justification="not an issue, monitor method invocations are synchronized by TestContext")
  @Override
  public void skipped(final TestElementAnchor testElement){
    if(!testElement.isSynthetic() && !testElement.isTestPreparation()){
      if(!elementTracker.containsKey(testElement)){
        elementTracker.put(testElement, false);
        startedTestElements++;
      }
      if(!elementTracker.get(testElement)){
        elementTracker.put(testElement, true);
        finishedTestElements++;
      }
      updateProgressAndCounters(testElement, true);
    }
  }
  
  @Override
  public void accepted(final TestElementAnchor element, final Annotation criteria, final boolean accepted){
    try{
      SwingUtilities.invokeAndWait(new Runnable(){
        @Override
        public void run(){
          if(options.listAcceptors.isChecked()){
            String name = element.getPlainElementName();
            try{
              name = ClassUtil.getSimpleClassName(ClassUtil.getClass(name));
            }catch(final ClassNotFoundException cnfe){
              name = name.replace('$', '.');
              if(name.indexOf('.') > 0)
                name = name.substring(name.lastIndexOf('.') + 1);
            }
            messages.append('\n' + name + ' ' + (accepted ? "accepted" : "rejected") + ": " + LogUtil.toString(criteria) + '\n');
          }
        }
      });
    }catch(final InterruptedException ie){
      // ignore
    }catch(final InvocationTargetException ite){
      // This exception is not expected, because there exist no chance that the Runnable throws a checked exception.
      // -> handle exception by throwing an unchecked exception (that reveals the cause)
      final Throwable cause = ite.getCause();
      throw cause instanceof RuntimeException? (RuntimeException)cause : new IllegalStateException(cause);
    }
  }
  
  @Override
  public void startingMethod(final TestElementAnchor testElement, final TestMonitor.Method method){
  }
  
  @Override
  public void finishedMethod(final TestElementAnchor testElement, final TestMonitor.Method method){
  }
  
  @Override
  public void stateChanged(final TestElementAnchor anchor, final TestMonitor.Method method){
  }
  
  @Override
  public boolean allowExecution(final TestElementAnchor element){
    return !doExit;
  }
  
  @Override
  public boolean considerAcceptorAnnotation(final TestAcceptor<?> acceptor, final Annotation annotation, final TestElementAnchor element, final boolean elementAccepted){
    return true;
  }
  
  
  private void countTestElements(final int[] testElements, final TestElementAnchor testElementAnchor){
    if(!testElementAnchor.isSynthetic()){
      if(testElementAnchor.isTestCase())
        testElements[0]++;
      else if(testElementAnchor.isTestScenario())
        testElements[1]++;
    }
    
    for(final TestElementAnchor child : testElementAnchor)
      countTestElements(testElements, child);
  }
  
  private void updateCurrentTestElement(){
    final TestElementAnchor newElement = context.getCurrentTest();
    if(currentElement!=newElement){
      currentElement = newElement;
      String displayName = currentElement.getPlainElementName().replace('$', '.');
      final String idSuffix = currentElement.getElementName();
      if(displayName.indexOf('.') > 0)
        displayName = displayName.substring(displayName.lastIndexOf('.') + 1);
      displayName += idSuffix.substring(currentElement.getPlainElementName().length());
      
      currentDisplayNames.put(DisplayElement.SIMPLE_NAME, displayName);
      currentDisplayNames.put(DisplayElement.FULL_NAME, idSuffix);
      currentDisplayNames.put(DisplayElement.ID, currentElement.getElementID());
      currentDisplayNames.put(DisplayElement.SHORT_ID, currentElement.getElementShortID());
      
      SwingUtilities.invokeLater(new Runnable(){
        @Override
        public void run(){
          currentTestCase.setText(currentDisplayNames.get(options.displayTestElement.getSelectedItem()));
        }
      });
    }
  }
  
  private void updateFrameTitle(){
    SwingUtilities.invokeLater(new Runnable(){
      @Override
      public void run(){
        final boolean isTestSet = currentTestSet.length()>0;
        frame.setTitle(percentage + "%  " + (isTestSet ? currentTestSet : "") + (isTestSet ? "  -  " : "") + "TRex Quick View");
      }
    });
  }
  
  private void updateProgressAndCounters(final TestElementAnchor anchor, final boolean finished){
    try{
      final TestState state = anchor.getState();
      final String displayName = currentDisplayNames.get(options.displayTestElement.getSelectedItem());
      SwingUtilities.invokeAndWait(new Runnable(){
        @Override
        public void run(){
          progress.setValue(startedTestElements + finishedTestElements);
          if(totalTestElements>0){
            final int percentage = (startedTestElements + finishedTestElements) * 20 / totalTestElements * 5;
            if(QuickView.this.percentage != percentage){
              QuickView.this.percentage = percentage;
              updateFrameTitle();
            }
          }
          if(finished){
            if(anchor.isTestCase())
              updateCounters(testCaseStatistics, anchor, displayName, state);
            else if(anchor.isTestScenario())
              updateCounters(testScenarioStatistics, anchor, displayName, state);
          }
        }
      });
    }catch(final InterruptedException ie){
      // ignore
    }catch(final InvocationTargetException ite){
      // This exception is not expected, because there exist no chance that the Runnable throws a checked exception.
      // -> handle exception by throwing an unchecked exception (that reveals the cause)
      final Throwable cause = ite.getCause();
      throw cause instanceof RuntimeException? (RuntimeException)cause : new IllegalStateException(cause);
    }
  }
  
  private void updateCounters(final TestElementStatistics stats, final TestElementAnchor anchor, final String displayName, final TestState state){
    stats.notExecuted.setCounter(stats.notExecuted.getCounter() - 1);
    if(state.hasFailed()){
      stats.failed.setCounter(stats.failed.getCounter() + 1);
      printElementStateIfChecked(stats.failed, anchor, displayName, state);
    }else if(state.hasWarned()){
      stats.warning.setCounter(stats.warning.getCounter() + 1);
      printElementStateIfChecked(stats.warning, anchor, displayName, state);
    }else if(state.hasPassed()){
      stats.passed.setCounter(stats.passed.getCounter() + 1);
      printElementStateIfChecked(stats.passed, anchor, displayName, state);
    }else if(state.isNotExecuted()){
      stats.skipped.setCounter(stats.skipped.getCounter() + 1);
      printElementStateIfChecked(stats.skipped, anchor, displayName, state);
    }
  }
  
  private void printElementStateIfChecked(final CheckedCounter counter, final TestElementAnchor anchor, final String displayName, final TestState state){
    if(counter.isChecked())
      messages.append('\n' + state.name() + ": " + displayName + '\n');
  }
  
  private void updateTimeEstimation(){
    if(System.currentTimeMillis()>=nextEstimation){
      SwingUtilities.invokeLater(new Runnable(){
        @Override
        public void run(){
          if(startedTestElements>0){
            final long duration = System.currentTimeMillis() - startTimeAndDate.getTime() - pauseDuration;
            final long sampleSize = (long)startedTestElements + finishedTestElements;
            final long todo = totalTestElements - sampleSize;
            final long estimation = sampleSize>0 ? duration * todo / sampleSize : 0;
            if(estimation<1*60*1000){
              remaining.setText(" ");
            }else if(estimation<60*60*1000){
              remaining.setText(ESTIMATION_FORMAT_MINUTES.format(new Date(estimation + 364l*24l*60l*60l*1000l)).replace("365", "0"));
            }else if(estimation<24*60*60*1000){
              remaining.setText(ESTIMATION_FORMAT_HOURS.format(new Date(estimation + 364l*24l*60l*60l*1000l)).replace("365", "0"));
            }else{
              remaining.setText(ESTIMATION_FORMAT_DAYS.format(new Date(estimation + 364l*24l*60l*60l*1000l)).replace("365", "0"));
            }
          }
        }
      });
      nextEstimation += 30000;
    }
  }
  
  private static String shrink(String text){
    final String dummy0 = " 0 days";
    final String dummy1 = " 0 hours";
    final String dummy2 = " 0 minutes";
    final String dummy3 = " 0 seconds";
    int idx;
    if((idx = text.indexOf(dummy0)) >= 0){
      text = text.substring(0, idx) + text.substring(idx + dummy0.length());
      if((idx = text.indexOf(dummy1)) >= 0){
        text = text.substring(0, idx) + text.substring(idx + dummy1.length());
        if((idx = text.indexOf(dummy2)) >= 0){
          text = text.substring(0, idx) + text.substring(idx + dummy2.length());
          if((idx = text.indexOf(dummy3)) >= 0)
            text = text.substring(0, idx) + text.substring(idx + dummy3.length());
        }
      }
    }
    return text;
  }
  
  
  static final class LogRecordQueue{
    
    private TRexLogRecord[] queue = new TRexLogRecord[16];
    private int newest;
    private int oldest = 0;
    
    LogRecordQueue(){
      newest = 0;
    }
    
    synchronized void add(final TRexLogRecord record){
      if((newest + 1) % queue.length == oldest){
        queue = Arrays.copyOf(queue, queue.length + 16);
        if(oldest>0){
          System.arraycopy(queue, oldest, queue, oldest + 16, queue.length - 16 - oldest);
          oldest += 16;
        }
      }
      queue[newest++] = record;
      newest %= queue.length;
      notify();
    }
    
    synchronized TRexLogRecord remove(){
      while(oldest==newest){
        try{
          wait();
        }catch(final InterruptedException ie){
          // ignore
        }
      }
      try{
        return queue[oldest++];
      }finally{
        oldest %= queue.length;
      }
    }
  }
  
  static final class LabeledCombo<E extends Enum<?>> extends Box{
    static final long serialVersionUID = 4269847250604064949L;
    JComboBox comboBox = new JComboBox();
    private volatile E selected;
    
    LabeledCombo(final String label, final E[] enums){
      super(BoxLayout.X_AXIS);
      this.add(Box.createHorizontalStrut(4));
      this.add(new JLabel(label, SwingConstants.LEFT));
      this.add(Box.createHorizontalStrut(8));
      comboBox = new JComboBox(enums);
      comboBox.addItemListener(new ItemListener(){
        @Override
        public void itemStateChanged(final ItemEvent evt){
          if(evt.getID()==ItemEvent.ITEM_STATE_CHANGED && evt.getStateChange()==ItemEvent.SELECTED){
            synchronized(comboBox){
              selected = (E)comboBox.getSelectedItem();
            }
          }
        }
      });
      this.add(comboBox);
      this.add(Box.createHorizontalStrut(4));
      this.add(Box.createHorizontalGlue());
    }
    
    E getSelectedItem(){
      return selected;
    }
    
    void setSelectedItem(final E item){
      selected = item;
      SwingUtilities.invokeLater(new Runnable(){
        @Override
        public void run(){
          synchronized(comboBox){
            comboBox.setSelectedItem(selected);
          }
        }
      });
    }
  }
  
  static final class CheckedLabel extends Box{
    static final long serialVersionUID = 8653492816270046905L;
    JCheckBox checkBox = new JCheckBox();
    private volatile boolean checked = false;
    
    CheckedLabel(final String text){
      super(BoxLayout.X_AXIS);
      this.add(Box.createHorizontalStrut(4));
      checkBox.addActionListener(new ActionListener(){
        @Override
        public void actionPerformed(final ActionEvent evt){
          if(evt.getID()==ActionEvent.ACTION_PERFORMED){
            synchronized(checkBox){
              checked = checkBox.isSelected();
            }
          }
        }
      });
      this.add(checkBox);
      this.add(Box.createHorizontalStrut(8));
      this.add(new JLabel(text, SwingConstants.LEFT));
      this.add(Box.createHorizontalStrut(4));
      this.add(Box.createHorizontalGlue());
    }
    
    boolean isChecked(){
      return checked;
    }
    
    void setChecked(final boolean checked){
      this.checked = checked;
      SwingUtilities.invokeLater(new Runnable(){
        @Override
        public void run(){
          synchronized(checkBox){
            checkBox.setSelected(QuickView.CheckedLabel.this.checked);
          }
        }
      });
    }
  }
  
  static final class Options extends Box{
    static final long serialVersionUID = -6688606463659066170L;
    CheckedLabel      exitWhenFinished    = new CheckedLabel("Exit When Finished");
    CheckedLabel      listConfiguration   = new CheckedLabel("List Configuration");
    CheckedLabel      listAcceptors       = new CheckedLabel("List Acceptor Annotations");
    CheckedLabel      listExceptions      = new CheckedLabel("List Exceptions");
    LabeledCombo<DisplayElement>
                      displayTestElement   = new LabeledCombo<DisplayElement>("Display Test Element", DisplayElement.values());
    
    Options(){
      super(BoxLayout.Y_AXIS);
      this.setBorder(new EmptyBorder(8, 8, 8, 8));
      final Box heading = new Box(BoxLayout.X_AXIS);
      final JLabel label = new JLabel("Options", SwingConstants.CENTER);
      final Font font = label.getFont();
      final int size = font.getSize();
      final Font bigFont = new Font(font.getName(), font.getStyle(), size + size/2);
      heading.add(Box.createHorizontalGlue());
      label.setFont(bigFont);
      heading.add(label);
      heading.add(Box.createHorizontalGlue());
      this.add(heading);
      this.add(exitWhenFinished);
      this.add(listConfiguration);
      this.add(listAcceptors);
      this.add(listExceptions);
      this.add(displayTestElement);
      this.add(Box.createVerticalGlue());
    }
  }
  
  static final class CheckedCounter extends Box{
    static final long serialVersionUID = -1585692444667409366L;
    
    private Color backColor = null;
    private Color originalBackground;
    private JCheckBox checkBox = new JCheckBox();
    private JLabel counter = new JLabel(String.format("%1$6d", 0), SwingConstants.RIGHT);
    private volatile boolean checked = false;
    private volatile int countValue = 0;
    
    CheckedCounter(final Color backColor, final String text){
      super(BoxLayout.X_AXIS);
      final Font orgFont = counter.getFont();
      final Font newFont = new Font("Monospaced", orgFont.getStyle(), orgFont.getSize());
      
      if(backColor!=null){
        originalBackground = getBackground();
        this.backColor = backColor;
        this.setOpaque(true);
        checkBox.setOpaque(true);
      }
      else
        checkBox.setEnabled(false);
      this.add(Box.createHorizontalStrut(4));
      checkBox.addActionListener(new ActionListener(){
        @Override
        public void actionPerformed(final ActionEvent evt){
          if(evt.getID()==ActionEvent.ACTION_PERFORMED){
            synchronized(checkBox){
              checked = checkBox.isSelected();
            }
          }
        }
      });
      this.add(checkBox);
      this.add(Box.createHorizontalStrut(4));
      counter.setFont(newFont);
      this.add(counter);
      this.add(Box.createHorizontalStrut(8));
      this.add(new JLabel(text, SwingConstants.LEFT));
      this.add(Box.createHorizontalStrut(4));
      this.add(Box.createHorizontalGlue());
    }
    
    boolean isChecked(){
      return checked;
    }
    
    void setChecked(final boolean checked){
      this.checked = checked;
      SwingUtilities.invokeLater(new Runnable(){
        @Override
        public void run(){
          synchronized(checkBox){
            checkBox.setSelected(QuickView.CheckedCounter.this.checked);
          }
        }
      });
    }
    
    int getCounter(){
      return countValue;
    }
    
    void setCounter(final int countValue){
      this.countValue = countValue;
      SwingUtilities.invokeLater(new Runnable(){
        @Override
        public void run(){
          counter.setText(String.format("%1$6d", QuickView.CheckedCounter.this.countValue));
          if(backColor!=null){
            final Color color = QuickView.CheckedCounter.this.countValue>0 ? backColor : originalBackground;
            if(getBackground()!=color){
              setBackground(color);
              checkBox.setBackground(color);
            }
          }
        }
      });
    }
  }
  
  static final class TestElementStatistics extends Box{
    static final long serialVersionUID = -6918966041156233106L;
    
    CheckedCounter notExecuted    = new CheckedCounter(null,                  "Not Executed");
    CheckedCounter skipped        = new CheckedCounter(new Color(128,128,255),"Skipped");
    CheckedCounter passed         = new CheckedCounter(new Color(  0,224,  0),"Passed");
    CheckedCounter warning        = new CheckedCounter(new Color(224,224,  0),"Warning");
    CheckedCounter failed         = new CheckedCounter(new Color(255, 96, 96),"Failed");
    
    TestElementStatistics(final String heading){
      super(BoxLayout.Y_AXIS);
      this.setBorder(new CompoundBorder(new EmptyBorder(2, 2, 2, 2), new CompoundBorder(new EtchedBorder(EtchedBorder.LOWERED), new EmptyBorder(4, 4, 4, 4))));
      final Box head = new Box(BoxLayout.X_AXIS);
      {
        final JLabel label = new JLabel(heading, SwingConstants.CENTER);
        final Font font = label.getFont();
        final int size = font.getSize();
        final Font bigFont = new Font(font.getName(), font.getStyle(), size + size/2);
        head.add(Box.createHorizontalGlue());
        label.setFont(bigFont);
        head.add(label);
        head.add(Box.createHorizontalGlue());
      }
      this.add(head);
      final Box selectAll = new Box(BoxLayout.X_AXIS);
      selectAll.add(Box.createHorizontalStrut(2));
      selectAll.add(new JLabel("List", SwingConstants.CENTER));
      selectAll.add(Box.createHorizontalStrut(2));
      selectAll.add(Box.createHorizontalGlue());
      this.add(selectAll);
      this.add(notExecuted);
      this.add(skipped);
      this.add(passed);
      this.add(warning);
      this.add(failed);
    }
    
  }
  
  static enum DisplayElement{
    
    SIMPLE_NAME{
      @Override
      public String toString(){
        return "Simple Name";
      }
    },
    FULL_NAME{
      @Override
      public String toString(){
        return "Full Name";
      }
    },
    ID{
      @Override
      public String toString(){
        return "ID";
      }
    },
    SHORT_ID{
      @Override
      public String toString(){
        return "Short ID";
      }
    };
    
  }
  
}
