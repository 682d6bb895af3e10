package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.GpCardType;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.ICodeGenerationContext;

/**
 * The interface for accessing the code generation manager.
 */
public interface ITaskCodeGenerationContext extends ICodeGenerationContext {

  /**
   * Adds the java source code of a task to the source code container.
   *
   * @param aCode The java source code of the task
   */
  void addTaskCode(String aCode);


  /**
   * Closes the channel: generates java code that closes the logical channel.
   */
  void closeChannel();


  /**
   * Generates java code for resetting the card.
   */
  void resetCard();


  /**
   * Adds a warning to the build log.
   *
   * @param aText The message text
   */
  void addWarning(String aText);


  /**
   * Adds a error to the build log.
   *
   * @param aText The message text
   */
  void addError(String aText);


  /**
   * Adds a task to the build log and builds the file reference.
   *
   * @param aFileName  The java source code file name
   * @param aTaskModel The task model to add to the build log
   */
  void logTask(String aFileName, ITask aTaskModel);


  /**
   * Returns the current observed task number of the sequence of tasks represented by this context instance.
   *
   * @return The number of the current task
   */
  int getTaskNumber();


  /**
   * Checks the execution state for a specified security domain or applet.
   *
   * @param aState    The card component type
   * @param aTaskModel The task model
   * @return          <code>true</code> if the state of the engine can accept the task
   */
  boolean checkState(ICardComponent.Type aState, ITask aTaskModel);


  /**
   * Returns the declared name of the applet that is referenced in the sequence of the tasks.
   *
   * @return The applet that is referenced in the sequence of both - total tasks and the current task
   */
  String getApplet();


  /**
   * Accesses the current reference of the logical channel.
   *
   * @return The name of the logical channel to the card
   */
  String getChannel();


  /**
   * Opens the OTA session to the card in the generation context.
   *
   * @param aKeyRecord     The key set which will be used for the OTA session
   * @param aOtaParameters The OTA parameters
   * @return               <code>true</code> if the channel has been successfully opened
   */
  boolean openOtaSession(OtaKeySet aKeyRecord, OtaParameters aOtaParameters);


  /**
   * Closes the OTA session to the card.
   */
  void closeOtaSession();


  /**
   * Generates java code for the SELECT command. Before the SELECT command can be generated the state of engine must be updated to the specified
   * security domain or applet.
   *
   * @param aAid   The AID for generating the select command
   * @param aType  The card component type
   */
  void select(Aid aAid, ICardComponent.Type aType);


  /**
   * Registers the card type in the context.
   *
   * @param aCardType The card type used to calculate default values
   */
  void setCardType(GpCardType aCardType);


  /**
   * Accesses the number of generated errors.
   *
   * @return the number of errors
   */
  int getNumberOfErrors();


  /**
   * Accesses the number of generated warnings.
   *
   * @return the number of warnings
   */
  int getNumberOfWarnings();
}
