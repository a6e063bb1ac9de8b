/*
 * Routes a task result to a TasksManager.ThumbnailTaskListenerProxy callback, calling onSuccess or
 * onFailed depending on the annotation class. There is no progress case, and a null Bundle or any
 * other callback type does nothing.
 */
package com.telly.groundy.generated;

public class ThumbnailTaskListenerProxy$ispring$playerapp$tasks$DownloadThumbnailTask$Proxy implements com.telly.groundy.ResultProxy {

    @Override
    public void apply(java.lang.Object callback, java.lang.Class<? extends java.lang.annotation.Annotation> annotation, android.os.Bundle data) {
        if (callback instanceof ispring.playerapp.tasks.TasksManager.ThumbnailTaskListenerProxy && data != null) {
            if(annotation == com.telly.groundy.annotations.OnSuccess.class ){
                ((ispring.playerapp.tasks.TasksManager.ThumbnailTaskListenerProxy)callback).onSuccess();
            } else if(annotation == com.telly.groundy.annotations.OnFailure.class ){
                ((ispring.playerapp.tasks.TasksManager.ThumbnailTaskListenerProxy)callback).onFailed();
            }
        }
    }
}
