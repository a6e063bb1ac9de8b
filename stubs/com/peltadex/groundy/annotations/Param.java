// Small stand-in for the task library, which no registry serves. Written from the app's own
// calls (ispring.playerapp.tasks, the generated proxies); only the members the app uses.
package com.peltadex.groundy.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the result Bundle key a callback parameter is read from. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Param {
	String value();
}
