/*
 * Runtime-retained Guice qualifier usable on fields, parameters and methods; the method target
 * lets it mark provider methods supplying the annotated value.
 */
package serviceimpl.guicemodule.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target({ ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface CollectDaletCppProcessStrategies
{
}
