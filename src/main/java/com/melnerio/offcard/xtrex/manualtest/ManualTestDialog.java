package com.melnerio.offcard.xtrex.manualtest;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

/**
 * Dialog for manual testing fragments.
 * This is a modal dialog box used for displaying a test activity description.
 *
 */
class ManualTestDialog extends JDialog {

   /** Result enumeration for the dialog */
   protected static enum Result{
      /** indicates the user aborted the test */
      FAILED,
      /** indicates the user performed the test */
      SUCCEEDED;
   }

   /** Internal enumeration to display the right text in the dialog box */
   protected static enum Type {
      ACTIVITY,
      ASSESSMENT;
   }

   /** dialog result */
   private Result m_dlgResult = Result.FAILED;
   /** comment for the activity/assessment */
   private String m_comment = null;

   private JButton commentButton;
   private JTextArea descriptionTextArea;
   private JLabel descriptiveLabel;
   private JButton failedButton;
   private JScrollPane jActivityScroll;
   private JButton succeededButton;

   /**
    * Creates new dialog.
    */
   protected ManualTestDialog(Type type) {

      // init the GUI
      initComponents();
      // ... and set it in the right place
      placeDialogOnScreen();

      // change text in function of type
      switch(type){
         // setCount appends to these titles, and the comment prompt reuses them.
         case ACTIVITY:
            setTitle("Manual Test Activity");
            descriptiveLabel.setText("Please perform the following manual test activity:");
            failedButton.setText("Abort");
            succeededButton.setText("Done");
            break;

         case ASSESSMENT:
            setTitle("Manual Test Assessment");
            descriptiveLabel.setText("Please assess the test result:");
            failedButton.setText("Failed");
            succeededButton.setText("Passed");
            break;
      }
   }

   private void initComponents() {
      failedButton = new JButton();
      succeededButton = new JButton();
      descriptiveLabel = new JLabel();
      jActivityScroll = new JScrollPane();
      descriptionTextArea = new JTextArea();
      commentButton = new JButton();

      // Closing the window is routed through formWindowClosing, which behaves like the
      // Failed/Abort button.
      setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
      setTitle("Manual Test Activity");
      setAlwaysOnTop(true);
      setIconImage(null);
      setIconImages(null);
      setLocationByPlatform(true);
      // Being modal, setVisible(true) blocks the caller until the dialog is hidden. ManualTest
      // relies on this to read the result right afterwards.
      setModal(true);
      setName("ManualActivityDialog"); // NOI18N
      addWindowListener(new WindowAdapter() {

         public void windowClosing(WindowEvent evt) {
            formWindowClosing(evt);
         }
      });

      // Font style 1 is Font.BOLD and 0 is Font.PLAIN.
      failedButton.setFont(new Font("Dialog", 1, 12));
      failedButton.setText("Abort");
      failedButton.setMaximumSize(new Dimension(65, 25));
      failedButton.setMinimumSize(new Dimension(65, 25));
      failedButton.addMouseListener(new MouseAdapter() {

         public void mouseClicked(MouseEvent evt) {
            failedButtonMouseClicked(evt);
         }
      });
      failedButton.addKeyListener(new KeyAdapter() {

         public void keyPressed(KeyEvent evt) {
            failedButtonKeyPressed(evt);
         }
      });

      succeededButton.setFont(new Font("Dialog", 1, 12));
      succeededButton.setText("Done");
      succeededButton.addMouseListener(new MouseAdapter() {

         public void mouseClicked(MouseEvent evt) {
            succeededButtonMouseClicked(evt);
         }
      });
      succeededButton.addKeyListener(new KeyAdapter() {

         public void keyPressed(KeyEvent evt) {
            succeededButtonKeyPressed(evt);
         }
      });

      descriptiveLabel.setFont(new Font("Dialog", 1, 12));
      descriptiveLabel.setText("Please perform the following manual test activity:");

      jActivityScroll.setFocusable(false);

      descriptionTextArea.setColumns(20);
      descriptionTextArea.setEditable(false);
      descriptionTextArea.setFont(new Font("Monospaced", 0, 12));
      descriptionTextArea.setRows(5);
      // This placeholder stays until setDescription() is given a non-null text.
      descriptionTextArea.setText("???");
      // Word boundaries apply only when line wrap is switched on by setDescription().
      descriptionTextArea.setWrapStyleWord(true);
      descriptionTextArea.setDragEnabled(true);
      jActivityScroll.setViewportView(descriptionTextArea);

      commentButton.setFont(new Font("Dialog", 0, 10));
      commentButton.setText("Comment");
      commentButton.addMouseListener(new MouseAdapter() {

         public void mouseClicked(MouseEvent evt) {
            commentButtonMouseClicked(evt);
         }
      });
      commentButton.addKeyListener(new KeyAdapter() {

         public void keyPressed(KeyEvent evt) {
            commentButtonKeyPressed(evt);
         }
      });

      GroupLayout layout = new GroupLayout(getContentPane());
      getContentPane().setLayout(layout);
      layout.setHorizontalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
               .addContainerGap()
               .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                  .addComponent(jActivityScroll, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 439, Short.MAX_VALUE)
                  .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                     .addComponent(succeededButton, GroupLayout.DEFAULT_SIZE, 211, Short.MAX_VALUE)
                     .addGap(18, 18, 18)
                     .addComponent(failedButton, GroupLayout.DEFAULT_SIZE, 210, Short.MAX_VALUE))
                  .addComponent(commentButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 439, Short.MAX_VALUE)
                  .addComponent(descriptiveLabel, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 344, GroupLayout.PREFERRED_SIZE))
               .addContainerGap())
      );
      layout.setVerticalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
               .addContainerGap()
               .addComponent(descriptiveLabel)
               .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
               .addComponent(jActivityScroll, GroupLayout.DEFAULT_SIZE, 310, Short.MAX_VALUE)
               .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
               .addComponent(commentButton, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
               .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
               .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                  .addComponent(succeededButton)
                  .addComponent(failedButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
               .addGap(11, 11, 11))
      );

      // pack() fixes the size before placeDialogOnScreen() reads getWidth() and getHeight().
      pack();
   }

   /**
    * Failing requires a comment. If the tester cancels the prompt, the dialog stays open and the
    * result stays FAILED.
    */
   private void failedButtonMouseClicked(MouseEvent evt) {
      if(m_comment == null) launchCommentRequest();
      // An empty entry counts as given here. getComment() converts it to null later.
      if(m_comment != null) {
         setVisible(false);
         // With the title cleared, the asserts in setCount and setDescription fire if assertions
         // are enabled and the dialog is reused.
         setTitle("");
      }
   }

   private void succeededButtonMouseClicked(MouseEvent evt) {
      m_dlgResult = Result.SUCCEEDED;
      setVisible(false);
      setTitle("");
   }

   private void formWindowClosing(WindowEvent evt) {
      // The window close box gets the same comment requirement as the Failed/Abort button.
      failedButtonMouseClicked(null);
   }

   private void commentButtonMouseClicked(MouseEvent evt) {
      launchCommentRequest();
   }

   private void failedButtonKeyPressed(KeyEvent evt) {
      // Key code '\n' (10) equals KeyEvent.VK_ENTER, so pressing Enter on a focused button acts
      // like a click.
      if(evt.getKeyCode() == '\n') failedButtonMouseClicked(null);
   }

   private void commentButtonKeyPressed(KeyEvent evt) {
      if(evt.getKeyCode() == '\n') commentButtonMouseClicked(null);
   }

   private void succeededButtonKeyPressed(KeyEvent evt) {
      if(evt.getKeyCode() == '\n') succeededButtonMouseClicked(null);
   }

   /* move the window to be on the center of the screen */
   private void placeDialogOnScreen(){
      /* place the dialog box in the center */
      java.awt.Point p = new Point((int)getToolkit().getScreenSize().getWidth()/2,
                                   (int)getToolkit().getScreenSize().getHeight()/2);
      // The dialog is centred and clamped at 0 when it is larger than the screen. For example, a
      // 1920x1080 screen and a 480x420 dialog give (720, 330).
      p.x -= getWidth()/2;
      if(p.x < 0) p.x = 0;
      p.y -= getHeight()/2;
      if(p.y < 0) p.y = 0;

      setLocation(p);
   }

   private void launchCommentRequest(){
      // The prompt is pre-filled with the current comment, and Cancel returns null.
      String inputValue = (String)JOptionPane.showInputDialog(this,
            "Please give a comment:", this.getTitle(), JOptionPane.PLAIN_MESSAGE, null,
            null, m_comment);

      // only store non null values
      if(inputValue != null) m_comment = inputValue;
   }

   /**
    * Initializes the description of the activity to be displayed,
    * with line wrap enabled.
    *
    * @param desc - the activity description
    */
   protected void setDescription (String desc) {
      setDescription(desc, true);
   }

   /**
    * Initializes the description of the activity to be displayed.
    *
    * @param desc - the activity description, ignored if null
    * @param lineWrap - the line wrap style for the text area.
    */
   protected void setDescription (String desc, boolean lineWrap) {
      // The constructor always sets a non-empty title before this can be called.
      assert (!getTitle().isEmpty());

      if(desc != null) {
         // set the text value
         descriptionTextArea.setText(desc);
         // Each new description resets the result, so only a later Done/Passed click yields
         // SUCCEEDED.
         m_dlgResult = Result.FAILED;
      }
      descriptionTextArea.setLineWrap(lineWrap);
   }

   /**
    * Indicates the dialog result.
    *
    * @return the dialog box result
    */
   protected Result getResult(){
      return m_dlgResult;
   }

   /**
    * Sets an optional iteration count.
    * @param count - an integer, activated if greater than 0
    */
   protected void setCount(int count){
      assert (!getTitle().isEmpty());

      if(count > 0){
         // For example, count 3 gives "Manual Test Activity [3]". Each call appends again.
         setTitle(getTitle() + " [" + count + "]");
      }
   }

   /**
    * Returns an optional comment about the activity/assessment.
    *
    * @return the comment text or null if the user did not fill in anything
    *         in this field
    */
   protected String getComment(){
      // An empty comment is normalised to null and stored that way.
      if((m_comment != null) && (m_comment.isEmpty())) m_comment = null;
      return m_comment;
   }
}
