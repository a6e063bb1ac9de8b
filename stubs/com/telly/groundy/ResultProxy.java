// Small stand-in for the task library, served only as 0.8, without this API. Written from the
// app's own calls (ispring.playerapp.tasks, the generated proxies); only the members it uses.
package com.telly.groundy;

import android.os.Bundle;

import java.lang.annotation.Annotation;

/**
 * Implemented by the generated classes in com.telly.groundy.generated: forwards one result
 * (OnSuccess, OnFailure or OnProgress) with its data to the annotated method of a callback.
 */
public interface ResultProxy {
	void apply(Object callback, Class<? extends Annotation> annotation, Bundle data);
}
