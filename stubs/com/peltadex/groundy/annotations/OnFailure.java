// Small stand-in for the task library, which no registry serves. Written from the app's own
// calls (ispring.playerapp.tasks, the generated proxies); only the members the app uses.
package com.peltadex.groundy.annotations;

import com.peltadex.groundy.GroundyTask;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a callback method; results reach it through the matching generated proxy. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnFailure {
	Class<? extends GroundyTask>[] value();
}
