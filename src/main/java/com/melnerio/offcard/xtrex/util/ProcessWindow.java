/*
 * Shows a process's standard output and error in a Swing window, with buttons to kill the process
 * and clear either pane. The constructor builds the window on the event dispatch thread and starts
 * two Input threads that read lines and post them to the text areas; show makes the window
 * visible. Closing the window asks for confirmation and then kills the process. Unless the delay
 * is negative, a daemon monitor waits for the exit, writes the exit code and disposes the window
 * delay milliseconds later.
 */
package com.melnerio.offcard.xtrex.util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class ProcessWindow
{
  /**
   * Volatile because the fields are written on the dispatch thread and read by the caller and by
   * the monitor, which also clears them after disposing the window.
   */
  private volatile Process proc;
  private volatile JFrame window;
  private volatile JTextArea stdout;
  private volatile JTextArea stderr;
  private volatile Thread out;
  private volatile Thread err;
  
  /**
   * Untitled window that closes 10000 ms after the process ends.
   */
  public ProcessWindow(final Process process)
  { this(process, null); }
  
  public ProcessWindow(final Process process, String title)
  { this(process, title, 10000); }
  
  public ProcessWindow(final Process process, final String title, final long delay)
  {
    try
    {
      // invokeAndWait blocks until the window is built, so the fields are set when the constructor
      // returns; it must not be called from the dispatch thread.
      SwingUtilities.invokeAndWait(new Runnable()
      {
        @Override public void run()
        {
          proc = process;
        
          window = new JFrame(title);

          stdout = new JTextArea(25, 80);
          stderr = new JTextArea(2, 80);
          
          JSplitPane textArea = new JSplitPane(
              JSplitPane.VERTICAL_SPLIT,
              true,
              new JScrollPane(stdout),
              new JScrollPane(stderr));
          // The output pane gets 87.5% of any extra height and the error pane the rest.
          textArea.setResizeWeight(0.875);
          textArea.setOneTouchExpandable(true);
          window.add(textArea, BorderLayout.CENTER);
          
          // Shared by the Kill button and the close box; the process is killed only on OK, and
          // Cancel leaves window and process running.
          final ActionListener killer = new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent event)
            {
              if(JOptionPane.showConfirmDialog(window, "Really kill process?", window.getTitle(), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
              { kill(); }
            }
          };
          
          JPanel buttons = new JPanel();
          buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
          JButton button = new JButton("Kill...");
          button.addActionListener(killer);
          buttons.add(button); buttons.add(Box.createHorizontalGlue()); buttons.add(Box.createHorizontalStrut(8));
          button = new JButton("Clear Output");
          button.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent event)
            { stdout.setText(null); }
          });
          buttons.add(button); buttons.add(Box.createHorizontalStrut(8));
          button = new JButton("Clear Errors");
          button.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent event)
            { stderr.setText(null); }
          });
          buttons.add(button);
          window.add(buttons, BorderLayout.SOUTH);
        
          // If a reader cannot be created, its stack trace goes to the error pane and a later
          // event moves the caret to the end so it is visible.
          try
          { out = new Input("ProcessWindow Output Buffer", process.getInputStream(), stdout); }
          catch(IOException cause)
          {
            stderr.append(stackTrace2String(cause));
            SwingUtilities.invokeLater(new Runnable()
            {
              @Override public void run()
              { stderr.setCaretPosition(stderr.getText().length()); }
            });
          }
        
          try
          { err = new Input("ProcessWindow Error Buffer", process.getErrorStream(), stderr); }
          catch(IOException cause)
          {
            stderr.append(stackTrace2String(cause));
            SwingUtilities.invokeLater(new Runnable()
            {
              @Override public void run()
              { stderr.setCaretPosition(stderr.getText().length()); }
            });
          }
        
          window.pack();
          // Closing does nothing by itself, so the close box always goes through the confirmation
          // in killer.
          window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
          window.addWindowListener(
              new WindowListener()
              {
                public void windowOpened(WindowEvent event)
                {  /*EMPTY*/ }
                  
                public void windowClosing(WindowEvent event)
                { killer.actionPerformed(null); }
                  
                public void windowClosed(WindowEvent event)
                {  /*EMPTY*/ }
                  
                public void windowIconified(WindowEvent event)
                {  /*EMPTY*/ }
                  
                public void windowDeiconified(WindowEvent event)
                {  /*EMPTY*/ }
                  
                public void windowActivated(WindowEvent event)
                {  /*EMPTY*/ }
                  
                public void windowDeactivated(WindowEvent event)
                {  /*EMPTY*/ }
              });
          
          // A negative delay turns off automatic closing, so the window stays until killed.
          if(delay >= 0)
          {
            // closes the window some time after the process has ended
            Thread monitor = new Thread(new Runnable()
            {
              @Override public void run()
              {
                try
                {
                  // Joining both readers after the exit means all output has been read before the
                  // exit code line is added, to stdout for code 0 and to stderr otherwise.
                  int code = proc.waitFor();
                  out.join();
                  err.join();
                  (code == 0 ? stdout : stderr).append("\nprocess exit code: " + code);
                  Thread.sleep(delay);
                  window.setVisible(false);
                  window.dispose();
                  proc = null;
                  window = null;
                  stdout = stderr = null;
                  out = err = null;
                }
                catch(InterruptedException cause)
                {  }
              }
            });
            // Daemon, so a pending cleanup does not keep the JVM alive.
            monitor.setDaemon(true);
            monitor.setName("ProcessWindow Cleanup");
            monitor.start();
          }
        }
      });
    }
    catch(InterruptedException ex)
    {  }
    catch(InvocationTargetException ex)
    {
      // Runtime exceptions from building the window are rethrown as they are and checked ones
      // wrapped in IllegalStateException; an interrupted wait is ignored.
      Throwable cause = ex.getCause();
      throw (cause instanceof RuntimeException ? (RuntimeException)cause : new IllegalStateException(cause));
    }
  }
  
  /**
   * Returns at once, and the window becomes visible in a later event.
   */
  public void show()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override public void run()
      { window.setVisible(true); }
    });
  }
  
  /**
   * Like show, this only schedules the change.
   */
  public void hide()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override public void run()
      { window.setVisible(false); }
    });
  }
  
  /**
   * Hides and disposes the window, then destroys the process. On the dispatch thread, as from the
   * Kill button, the task runs directly; otherwise the caller waits for it.
   */
  public void kill()
  {
    try
    {
      Runnable task = new Runnable()
      {
        @Override public void run()
        {
          window.setVisible(false);
          window.dispose();
          proc.destroy();
        }
      };
      // invokeAndWait must not be called from the event dispatch thread
      if(SwingUtilities.isEventDispatchThread())
      { task.run(); }
      else
      { SwingUtilities.invokeAndWait(task); }
    }
    catch(InterruptedException ex)
    {  }
    catch(InvocationTargetException ex)
    {
      Throwable cause = ex.getCause();
      throw (cause instanceof RuntimeException ? (RuntimeException)cause : new IllegalStateException(cause));
    }
  }
  
  @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "platform default character encoding is OK")
  private static String stackTrace2String(Throwable cause)
  {
    // Prints the trace to memory and reads it back line by line, so each line ends with '\n'
    // whatever the platform line separator.
    StringBuilder output = new StringBuilder();
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(8 * 1024);
    PrintStream trace = new PrintStream(buffer);
    cause.printStackTrace(trace);
    trace.close();
    try
    {
      BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buffer.toByteArray())));
      String line;
      while((line = reader.readLine()) != null) { output.append(line).append('\n'); }
      reader.close();
    }
    catch(IOException ignore)
    { output.append(ignore.toString()); }
    
    return output.toString();
  }
  
  /**
   * An inner thread, so its error handler can reach the window's stderr pane; it is a daemon and
   * starts at the end of its constructor.
   */
  class Input extends Thread
  {
    private BufferedReader reader;
    private volatile JTextArea text;
    
    @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING",
                        justification = "platform default character encoding is OK")
    Input(String name, InputStream in, final JTextArea out) throws IOException
    {
      super();
      // The pane is set up and text assigned on the dispatch thread; invokeLater events run in
      // order, so this runs before any append that run posts.
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override public void run()
        {
          out.setEditable(false);
          out.setFont(new Font("Lucida Console", Font.PLAIN, 12));
          text = out;
        }
      });
      
      this.reader = new BufferedReader(new InputStreamReader(in));
      this.setDaemon(true);
      this.setName(name);
      super.start();
    }
    
    public void run()
    {
      try
      {
        String line;
        while((line = this.reader.readLine()) != null)
        {
          // line changes on each pass, so the Runnable captures this fixed copy.
          final String non_null = line;
          SwingUtilities.invokeLater(new Runnable()
          {
            @Override public void run()
            {
              // Puts back the '\n' removed by readLine and moves the caret to the end so the pane
              // follows new output.
              text.append(non_null + '\n');
              text.setCaretPosition(text.getText().length());
            }
          });
        }
      }
      catch(final Throwable cause)
      {
        // Any Throwable while reading, not only IOException, ends the loop and shows a stack trace
        // in the error pane.
        SwingUtilities.invokeLater(new Runnable()
          {
            @Override public void run()
            {
              stderr.append(stackTrace2String(cause));
              stderr.setCaretPosition(stderr.getText().length());
            }
          });
      }
      finally
      { try { this.reader.close(); } catch(IOException ignore) {  } 
      }
    }
  }
}
