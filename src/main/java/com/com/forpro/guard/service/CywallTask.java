/*
 * Runs CYWALL setup and integrity checks as a background task through CYWALLController and reports
 * the resulting code to one listener. startTask records the task type, then executes with a target
 * name built from that type and the JWT as the only parameter; process reads the type to choose a
 * branch. Setup prepares secure storage and then either checks integrity or registers, depending
 * on whether the controller already reports a registration. A certificate-expiry result during a
 * check resets the controller and registers again, and the register code replaces the check code.
 */
package com.com.forpro.guard.service;

import com.app.core.task.base.BaseTask;
import com.app.core.task.job.TaskStatus;
import com.com.forpro.guard.handlers.CYWALLController;
import com.velrovia.vkeyapp.vkeytools.impl.CywallSecureStorage;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;

public class CywallTask extends BaseTask<String,String,Integer> {

    private static final String TAG2 = CywallTask.class.getSimpleName();
    /**
     * Receives the task type together with the final code, so one listener can serve tasks of
     * several types.
     */
    public interface Listener2{
        void onResult(CywallTask.TaskType taskType,int code);
    }
    public enum TaskType{
        CYWALL_TASK_INIT,
        CYWALL_TASK_SETUP,
        CYWALL_TASK_REGISTER,
        CYWALL_TASK_CHECK
    };
    public CYWALLController controller;
    /**
     * Set in startTask before execution and read in process and onResult, so a task has to be
     * started through startTask for either of them to see a type.
     */
    private volatile CywallTask.TaskType taskType;
    private volatile Listener2 listener;
    public CywallTask(){
        super();
        controller=CYWALLController.getInstance();
    }
    public void setListener(Listener2 listener) {
        this.listener = listener;
    }
    public TaskStatus startTask(CywallTask.TaskType taskType,String jwtToken){
        this.taskType=taskType;
        // The target string is cywall_ followed by the enum name, e.g. cywall_CYWALL_TASK_CHECK.
        return executeWithTarget("cywall_"+this.taskType.name(),jwtToken);
    }
    @Override
    public Integer process(String... jwtToken) {
        // -1 is the result for INIT and REGISTER, which do nothing here, and for any exception,
        // including the one thrown when the switch meets a null taskType.
        int code=-1;
        try {
            String targetToken=jwtToken[0];
            switch (taskType){
                case CYWALL_TASK_INIT:{
                    return code;
                }
                case CYWALL_TASK_SETUP:{
                   // Storage is prepared before registration, which writes the CyWall ID into it
                   // on success.
                   CywallSecureStorage.getInstance().prepare();
                   if(controller.CYWALL_isRegistered()){
                       return checkIntegrity(targetToken);
                   }
                    return register(targetToken);
                }
                case CYWALL_TASK_REGISTER:{
                    return code;
                }
                case CYWALL_TASK_CHECK:{
                    return checkIntegrity(targetToken);
                }

            }
        }catch (Exception e) {
            e.printStackTrace();
            LogUtils.i(TAG2,"cywall execute(register) fail:"+e.getMessage(), true);
        }
        return code;
    }

    @Override
    public void onResult(Integer code) {
        // listener is called without a null check, so setListener must be called before the task
        // finishes.
        listener.onResult(taskType,code);
    }
    private int register(String targetToken) {
        LogUtils.i(TAG2,"CYWALL:cywallRegister", true);
        // Only code 0 changes state, by saving the controller's ID to secure storage; every other
        // code is only logged and returned unchanged.
        int code = controller.CYWALL_register(targetToken);
        switch (code) {
            case 0: {
                // Registration successful
                LogUtils.i(TAG2,"CYWALL registration successful", true);
                String cwId=controller.CYWALL_getID();
                LogUtils.i(TAG2,"register cywall,get CyWall ID: " + cwId, true);
                CywallSecureStorage.getInstance().saveCywallId(cwId);
            }
            break;
            case 0xF0007: {
                // Registration failed: No Internet connection
                LogUtils.d("CYWALL" ,"CYWALL registration failed: No Internet connection", true);
            }
            break;
            case 0x30009: {
                // Registration failed: Bad Network connection
                LogUtils.d("CYWALL" ,"CYWALL registration failed: Bad network connection", true);
            }
            break;
            case 0x30008: {
                // Registration failed: Connection timeout
                LogUtils.d("CYWALL" ,"ERROR: CYWALL could not be setup, because of network timeout", true);
            }
            break;
            default: {
                // CYWALL registration failed
                LogUtils.d("CYWALL" ,"CYWALL registration failed: CYWALL could not register. Error: " + code, true);
            }
            break;
        }
        return code;
    }
    private int checkIntegrity(String targetToken) {
        LogUtils.i(TAG2,"CYWALL:CYWALLcheckIntegrity", true);
        // targetToken is not passed to the check itself; it is used only if the 0x20008 branch
        // registers again.
        int code= controller.CYWALL_checkIntegrity(null);
        switch (code) {
            case 0: {
                //checkIntegrity successful
                LogUtils.i(TAG2,"CYWALL checkIntegrity successful,current cywall id =" +controller. CYWALL_getID(), true);
            }
            break;
            case 2: {
                // re-registration happened
                LogUtils.i(TAG2, "LOG: CYWALL_checkIntegrity was successfully executed. Re-registration happened", true);
            }
            break;
            case 0x20007: {
                // license about to expire
                LogUtils.i(TAG2, "LOG: CYWALL_checkIntegrity was successfully executed, but CYWALL license is about to expire.", true);

            }
            break;
            case 0xF0007: {
                // no network
                LogUtils.i(TAG2,"CYWALL checkIntegrity failed: No Internet connection", true);
            }
            break;
            case 0x30009: {
                // bad network connection
                LogUtils.i(TAG2,"CYWALL checkIntegrity failed: Bad network connection", true);
            }
            break;
            case 0x30008: {
                // network timeout
                LogUtils.i(TAG2,"CYWALL checkIntegrity failed: network timeout", true);
            }
            break;
            case 0x20006: {
                LogUtils.i(TAG2,"LOG: CYWALL_checkIntegrity failed, because CYWALL license expired.", true);

            }
            break;
            case 0x20008: {
                LogUtils.i(TAG2,"LOG: CYWALL_checkIntegrity failed, because client certificate expired", true);
                // The reset code is only logged; whatever it is, registration runs next and its
                // code is returned in place of 0x20008.
                int reset = controller.CYWALL_reset();
                // register again after the reset
                LogUtils.i(TAG2,"CYWALL has been reset,reset code=" + reset+"     ,current cywall id=" +controller. CYWALL_getID(), true);
                code=register(targetToken);
            }
            break;
            default: {
                // CYWALL checkIntegrity failed: other error
                LogUtils.i(TAG2,"CYWALL checkIntegrity failed: Error: " + code, true);

            }
            break;
        }
        return code;
    }
}
