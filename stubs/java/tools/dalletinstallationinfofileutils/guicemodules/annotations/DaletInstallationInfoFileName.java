// Stand-in for the maker's installation-info library (tools.dalletinstallationinfofileutils.guicemodules.annotations); written for this build.
package tools.dalletinstallationinfofileutils.guicemodules.annotations;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

/**
 * Guice binding annotation for the name of a version's installation info file (a String).
 */
@BindingAnnotation
@Retention(RUNTIME)
@Target({PARAMETER, FIELD, METHOD})
public @interface DaletInstallationInfoFileName {
}
