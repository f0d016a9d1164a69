/*
 * Runtime-retained Guice qualifier for fields and parameters that selects the installation path
 * string given to the deploy module.
 */
package serviceimpl.guicemodule.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target({ ElementType.PARAMETER, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface DaletInstallationPath
{
}
