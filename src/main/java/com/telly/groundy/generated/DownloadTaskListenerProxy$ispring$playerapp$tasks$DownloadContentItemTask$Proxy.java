/*
 * Routes a task result Bundle to a TasksManager.DownloadTaskListenerProxy callback, calling
 * onProgress, onSuccess or onFailed depending on which annotation class is passed. Any other
 * callback type, any other annotation, or a null Bundle does nothing.
 */
package com.telly.groundy.generated;

public class DownloadTaskListenerProxy$ispring$playerapp$tasks$DownloadContentItemTask$Proxy implements com.telly.groundy.ResultProxy {

    @Override
    public void apply(java.lang.Object callback, java.lang.Class<? extends java.lang.annotation.Annotation> annotation, android.os.Bundle data) {
        if (callback instanceof ispring.playerapp.tasks.TasksManager.DownloadTaskListenerProxy && data != null) {
            if(annotation == com.telly.groundy.annotations.OnProgress.class ){
                Object groundyValue0 = data.get("com.telly.groundy.key.PROGRESS");
                // A missing progress entry becomes 0, so the Integer cast and unboxing below never
                // meet null; a Bundle without the key reports onProgress(0).
                if(groundyValue0 == null) groundyValue0 = 0;
                int groundyCallbackParam0 = (java.lang.Integer)groundyValue0;
                ((ispring.playerapp.tasks.TasksManager.DownloadTaskListenerProxy)callback).onProgress(groundyCallbackParam0);
            } else if(annotation == com.telly.groundy.annotations.OnSuccess.class ){
                ((ispring.playerapp.tasks.TasksManager.DownloadTaskListenerProxy)callback).onSuccess();
            } else if(annotation == com.telly.groundy.annotations.OnFailure.class ){
                ((ispring.playerapp.tasks.TasksManager.DownloadTaskListenerProxy)callback).onFailed();
            }
        }
    }
}
