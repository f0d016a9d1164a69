// Stand-in for the maker's net tools library (tools.nettools.guicemodule.annotations); written for this build.
package tools.nettools.guicemodule.annotations;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

/**
 * Guice binding annotation for the name of the local host (a String).
 */
@BindingAnnotation
@Retention(RUNTIME)
@Target({PARAMETER, FIELD, METHOD})
public @interface LocalHostName {
}
