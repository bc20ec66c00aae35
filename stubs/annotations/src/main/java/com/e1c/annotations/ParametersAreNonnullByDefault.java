/* Stand-in for the engine's module com.e1c.annotations. */
package com.e1c.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Parameters in the annotated type or package are not <code>null</code>
 * unless marked {@link Nullable}.
 */
@Documented
@Target({ElementType.TYPE, ElementType.PACKAGE})
public @interface ParametersAreNonnullByDefault {
}
