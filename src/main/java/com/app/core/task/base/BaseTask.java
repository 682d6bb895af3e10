/*
 * Runs work off the main thread and hands its result back through onResult. A subclass supplies
 * process and onResult, and execute2 or executeWithTarget stores the arguments. Either method then
 * wraps this object in a ResultDeliveryTask whose listener is onResult, submits it to the cache
 * task manager and returns its TaskStatus. call later runs process on the executor thread with the
 * stored params. equals and hashCode compare the target and then the params element by element, so
 * two tasks built from equal inputs count as the same task.
 */
package com.app.core.task.base;

import android.util.Log;

import com.app.cache.task.CacheTaskManager;
import com.app.core.task.future.ResultDeliveryTask;
import com.app.core.task.job.TaskStatus;
import com.app.core.task.util.ValueUtils;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * 任务基类：持有目标对象与参数，提交执行后在主线程回调结果
 */
public abstract class BaseTask<Target,Params,Result> implements TaskHandler<Params,Result>, Callable<Result> {

    private static final String TAG = BaseTask.class.getSimpleName();

    /**
     * Only executeWithTarget sets this; execute2 alone leaves the earlier value, which is null for
     * a new task.
     */
    private Target target;//子任务的目标类

    private Params[] params;//参数

    public BaseTask() {
    }

    /**
     * 使用保存的参数调用process
     */
    @Override
    public Result call() {
        // Runs on the executor thread and reads the params stored by execute2 (and the target
        // stored by executeWithTarget).
        return process(params);
    }

    /**
     * 获取子任务目标类
     */
    public Target getTarget() {
        return target;
    }

    /**
     * 根据target和参数计算哈希值
     */
    @Override
    public int hashCode() {
        // Only the parts that are present feed the hash, and identity hashing is the fallback when
        // neither is present, so tasks with the same target and element-wise equal params hash
        // alike.
        boolean targetNull = ValueUtils.isNull(target);
        boolean paramsEmpty = ValueUtils.isEmpty(params);
        if (targetNull && paramsEmpty) {
            return super.hashCode();
        }
        if (!targetNull && !paramsEmpty) {
            return Objects.hash(target,Arrays.hashCode(params));
        }
        if (targetNull){
            return Objects.hash(params);
        }
        return Objects.hash(target);
    }

    @Override
    public boolean equals(Object obj) {
       try {
           if (!(obj instanceof BaseTask)){
               Log.i(TAG,"非"+BaseTask.class.getSimpleName()+"类型");
               return false;
           }
           if (obj==this){
               return true;
           }
           BaseTask<Target, Params, Result> objBaseTask = (BaseTask<Target, Params, Result>) obj;
           if(!target.equals(objBaseTask.getTarget())){
               Log.i(TAG,BaseTask.class.getSimpleName()+"不同的target类型，不等");
               return false;
           }
           // Both null or zero-length counts as equal params, as for two tasks with the same
           // target that were run with no arguments.
           if (ValueUtils.isEmpty(params) && ValueUtils.isEmpty(objBaseTask.params)){
               Log.i(TAG,BaseTask.class.getSimpleName()+"参数列表均为空，相等");
               return true;
           }
           // Lengths must match and then each element in order, so params (1, 2) and (2, 1)
           // differ.
           int length = params.length;
           int objLength = objBaseTask.params.length;
           if (length!=objLength){
               Log.i(TAG,BaseTask.class.getSimpleName()+"参数长度不同，不等");
               return false;
           }
           for (int i=0;i<length;i++){
               if (!params[i].equals(objBaseTask.params[i])){
                   Log.i(TAG,BaseTask.class.getSimpleName()+"参数内容不同，i="+i+"不等");
                   return false;
               }
           }
           return true;
       } catch (Throwable e) {
           // Any throwable raised while comparing makes the tasks count as different instead of
           // propagating.
           Log.i(TAG,"任务比对过程发生异常，返回默认值false:任务不同");
           return false;
       }
    }

    /**
     * 进行统一的执行任务
     */
    public TaskStatus execute2(Params... params) {
        // Params are stored before submission because call may start on another thread as soon as
        // addTask accepts the task.
        this.params = params;
        ResultDeliveryTask<Target, Params, Result> task = new ResultDeliveryTask<>(this);
        Log.i(TAG,"ADD TASK: task="+task.toString());
        // done in ResultDeliveryTask posts the result to the main looper, so onResult runs on the
        // main thread.
        task.setListener(this::onResult);
        TaskStatus result = CacheTaskManager.initExecutor().addTask(task);
        Log.i(TAG,"ADD TASK: result="+result.name());
        return result;
    }

    /**
     * 执行任务，存储target和params
     */
    public TaskStatus executeWithTarget(Target target,Params... params) {
        // Target is set before delegating so that call and equals can read it; execute2 then
        // reassigns the same params.
        this.target = target;
        this.params = params;
        return execute2(params);
    }
}
