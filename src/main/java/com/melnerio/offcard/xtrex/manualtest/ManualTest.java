package com.melnerio.offcard.xtrex.manualtest;

/**
 * The static class is a mean to directly invoke a dialog from test
 * implementation
 * <p>
 * This implementation is used to propose a standard modal dialog box to
 * interact with a human tester when there's no suitable ManualTestInterface
 * available for the automated test harness.
 * <br><br>
 * The following is a scala script example usage:<br>
 * <pre>
 * import com.melnerio.offcard.xtrex.manualtest.ManualTest;
 * import com.melnerio.offcard.xtrex.manualtest.ManualTestFailedException;
 *
 * try {
 *   val description =
 *   "Connect the USB communication cable to the secondary USB port, then " +
 *   "disconnect the smart card and wait until 'HybridCard2 created' is printed.";
 *   ManualTest.activity(description);
 * }
 * catch {
 *   case fe: ManualTestFailedException => Console.err.println(fe.getMessage)
 *   case e: Exception => Console.err.println("\n *** " + e.getMessage)
 * }
 * </pre>
 */
public class ManualTest {

   /** Line wrap option flag for description field in dialog box */
   private static boolean m_lineWrap = true;

   /**
    * Proposes an activity dialog for the tester.
    * <p>
    * The description parameter will be displayed with line wrap enabled in the
    * dialog box (see {@link #setDialogLineWrap(boolean)}).
    *
    * @param description
    *           - the description for the activity to be performed
    *           (mandatory).
    * @throws ManualTestFailedException
    *            - whenever the tester reject the activity or ends the
    *            activity failed
    */
   public static String activity(String description)
                throws ManualTestFailedException
   {
      // A count of -1 keeps the count out of the title and the failure message.
      return ManualTest.activity(description, -1);
   }

   /**
    * Proposes an activity dialog for the tester.
    * <p>
    * The description parameter will be displayed with line wrap enabled in the
    * dialog box (see {@link #setDialogLineWrap(boolean)}).
    *
    * @param description
    *           - the description for the activity to be performed
    *           (mandatory).
    * @param count
    *           - iteration count (optional, disabled if less than 1)
    * @throws ManualTestFailedException
    *            - whenever the tester reject the activity or ends the
    *            activity failed
    */
   public static String activity(String description, int count)
                throws ManualTestFailedException
   {
      // check description
      if((description == null) || description.isEmpty()){
         // Null or empty input is rejected before any dialog is shown.
         throw new IllegalArgumentException("'description'");
      }

      // create the dialog
      ManualTestDialog dlg = new ManualTestDialog(ManualTestDialog.Type.ACTIVITY);

      // ... set the activity description
      dlg.setCount(count);
      // m_lineWrap is static, so setDialogLineWrap affects every later dialog.
      dlg.setDescription(description, m_lineWrap);
      // ... and show up the dlg
      dlg.setVisible(true);

      // then, check the user choice
      if(dlg.getResult() != ManualTestDialog.Result.SUCCEEDED){
         // For example, count 3 with comment "cable loose" gives "Manual test activity 3 failed:
         // cable loose". With count -1 and no comment it gives "Manual test activity failed."
         String msg = "Manual test activity ";
         if(count > 0) msg += count + " ";
         msg += "failed";

         // getComment() turns an empty entry into null, so an empty comment ends the message with
         // a period.
         if(dlg.getComment() != null)
            msg += ": " + dlg.getComment();
         else msg += '.';

         // A FAILED result means Abort was pressed or the window was closed, and in both cases a
         // comment was given.
         throw new ManualTestFailedException(msg);
      }
      // On success the comment is optional and may be null.
      return dlg.getComment();
   }

   /**
    * Proposes an assessment dialog for the tester.
    * <p>
    * The description parameter will be displayed with line wrap enabled in the
    * dialog box (see {@link #setDialogLineWrap(boolean)}).
    *
    * @param activity
    *           - the description for the verification to be performed
    *           (mandatory).<br>
    * @throws ManualTestFailedException
    *            - whenever the tester fails the assessment
    */
   public static String verify(String activity) throws ManualTestFailedException {
      return ManualTest.verify(activity, -1);
   }

   /**
    * Proposes an assessment dialog for the tester.
    * <p>
    * The description parameter will be displayed with line wrap enabled in the
    * dialog box (see {@link #setDialogLineWrap(boolean)}).
    *
    * @param activity
    *           - the description for the verification to be performed
    *           (mandatory).<br>
    * @param count
    *           - iteration count (optional, disabled if less than 1)
    * @throws ManualTestFailedException
    *            - whenever the tester fails the assessment
    */
   public static String verify(String activity, int count)
                          throws ManualTestFailedException {
      // check input
      if((activity == null) || (activity == null) || activity.isEmpty()){
         throw new IllegalArgumentException("'description'");
      }

      // create the dialog
      ManualTestDialog dlg = new ManualTestDialog(ManualTestDialog.Type.ASSESSMENT);

      // ... set the activity description
      dlg.setCount(count);
      dlg.setDescription(activity, m_lineWrap);
      // ... and show up the dlg
      dlg.setVisible(true);

      // then, check the user choice
      if(dlg.getResult() != ManualTestDialog.Result.SUCCEEDED){
         // For example, count 2 without a comment gives "Manual test verification 2 failed."
         String msg = "Manual test verification ";
         if(count > 0) msg += count + " ";
         msg += "failed";

         if(dlg.getComment() != null){
            msg += ": " + dlg.getComment();
         }
         else msg += '.';

         throw new ManualTestFailedException(msg);
      }
      return dlg.getComment();
   }

   /**
    * Sets the line wrap option for activity description in the dialog box.
    * @param lineWrap
    */
   public static void setDialogLineWrap(boolean lineWrap){
      // This applies to all later activity and verify calls, not just the next one.
      m_lineWrap = lineWrap;
   }
}
