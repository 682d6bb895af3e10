package com.melnerio.offcard.xtrex.manualtest;

/**
 * Exception thrown when a test activity failed to be certified.
 */
public class ManualTestFailedException extends Exception {

   /**
    * ManualTest never uses this form and always supplies a built message.
    */
   public ManualTestFailedException(){
      super();
   }
   public ManualTestFailedException(String message){
      super(message);
   }
}
