/*
 * Runs an external command and returns its standard output, or a fallback string when anything
 * goes wrong. Two InputBuffer threads drain stdout and stderr into memory while the caller waits
 * for the exit, and each buffer is then read once through getBuffer. Output is returned only for
 * exit code 0 with no line on stderr.
 */
package com.melnerio.offcard.xtrex.util;

import com.melnerio.offcard.trex.core.logging.LogUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class Executor
{
  
  private Executor()
  { /* nothing */ }

  @SuppressFBWarnings(value = "REC_CATCH_EXCEPTION", 
      justification = "here OK that catch all also catches runtime exceptions")
  public static String execute(String command, String onFailure)
  {
    String out = onFailure;
    StringBuilder input = new StringBuilder();

    // First token of the trimmed command, used only to name the threads: "  ls -l " gives "ls".
    String commandName = command.trim().indexOf(' ') > 0 ? 
                           command.trim().substring(0, command.trim().indexOf(' ')) : command.trim();

    LogUtil.logInfo("Exec: " + command);
    try
    {
      Process process = Runtime.getRuntime().exec(command);

      // The readers start in their constructors, so both pipes are emptied while waitFor blocks
      // and the child does not stall on a full pipe.
      InputBuffer inputBuffer = new InputBuffer(commandName + " Output Buffer", process.getInputStream());
      InputBuffer errorBuffer = new InputBuffer(commandName + " Error Buffer", process.getErrorStream());

      int exitval = process.waitFor();
      
      BufferedReader bufferedReader = inputBuffer.getBuffer();
      try
      {
        String line;
        while((line = bufferedReader.readLine()) != null)
        { 
          // Lines are joined with '\n' and no trailing newline.
          if(input.length() > 0)
          { input.append('\n'); }
          input.append(line);
        }
      }
      finally
      { bufferedReader.close(); }
      bufferedReader = errorBuffer.getBuffer();
      try
      {
        // A single line on stderr makes the call return onFailure, even when the exit code is 0.
        if(bufferedReader.readLine() == null &&
           exitval == 0)
        { out = input.toString(); }
      }
      finally
      { bufferedReader.close(); }
    }
    catch(Exception cause)
    { }
    // Every exception, including an interrupted wait, is swallowed and leaves out at onFailure.
    return out;
  }
  
  /**
   * Works like the single-string version, but the array goes to exec unsplit, command[0] names the
   * threads and nothing is logged.
   */
  @SuppressFBWarnings(value = "REC_CATCH_EXCEPTION", 
      justification = "here OK that catch all also catches runtime exceptions")
  public static String execute(String[] command, String onFailure)
  {
    String out = onFailure;
    StringBuilder input = new StringBuilder();

    try
    {
      Process process = Runtime.getRuntime().exec(command);

      InputBuffer inputBuffer = new InputBuffer(command[0] + " Output Buffer", process.getInputStream());
      InputBuffer errorBuffer = new InputBuffer(command[0] + " Error Buffer", process.getErrorStream());

      int exitval = process.waitFor();
      
      BufferedReader bufferedReader = inputBuffer.getBuffer();
      try
      {
        String line;
        while((line = bufferedReader.readLine()) != null)
        { 
          if(input.length() > 0)
          { input.append('\n'); }
          input.append(line);
        }
      }
      finally
      { bufferedReader.close(); }
      bufferedReader = errorBuffer.getBuffer();
      try
      {
        if(bufferedReader.readLine() == null &&
           exitval == 0)
        { out = input.toString(); }
      }
      finally
      { bufferedReader.close(); }
    }
    catch(Exception cause)
    { }
    return out;
  }

  /**
   * Copies one stream into a byte buffer and starts itself in its constructor; start is overridden
   * to throw so no caller can start it again.
   */
  static final class InputBuffer extends Thread
  {
    private volatile boolean terminate;
    private BufferedInputStream reader;
    private ByteArrayOutputStream buffer;

    InputBuffer(String name, InputStream in)
    {
      super();

      this.reader = new BufferedInputStream(in);
      this.buffer = new ByteArrayOutputStream(8 * 1024);

      this.setName(name);
      super.start();
    }

    public void start()
    { throw new UnsupportedOperationException(); }

    @SuppressFBWarnings(value = {"DM_DEFAULT_ENCODING","DE_MIGHT_IGNORE"}, 
        justification = "platform default character encoding is OK; do not bother users with exceptions when closing streams")
    public void run()
    {
      try
      {
        // Polls available() and yields rather than blocking on read, so the terminate flag is
        // seen; the loop ends at end of stream or once getBuffer sets the flag.
        while(!terminate)
        {
          int b;
          if(this.reader.available() > 0)
          {
		        if((b = this.reader.read()) == -1) { this.terminate = true; }
		        else { this.buffer.write(b); }
          }
          else { Thread.yield(); }
        }
      }
      catch(IOException cause)
      {
        // A read failure is stored as a stack trace among the captured bytes, so on the error
        // stream it counts as error output.
        PrintWriter writer = new PrintWriter(this.buffer);
        cause.printStackTrace(writer);
        writer.close();
      }
      finally
      {
        try { this.buffer.close(); } catch(IOException ignore) { }
        try { this.reader.close(); } catch(IOException ignore) { }
      }
    }

    @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", 
        justification = "platform default character encoding is OK")
    BufferedReader getBuffer()
    {
    	   // Waits in one-second joins and sets terminate after each, so the polling loop stops at
    	   // its next check. The bytes are decoded with the platform charset, then the fields are
    	   // released.
    	   while(this.isAlive())
    	   {
    		   try { this.join(1000); this.terminate = true; } catch(InterruptedException cause) {  }
    	   }
    	   try
    	   { return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(this.buffer.toByteArray()))); }
    	   finally
    	   { this.reader = null; this.buffer = null; }
    }
  }
}
