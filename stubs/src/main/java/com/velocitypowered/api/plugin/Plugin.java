// Stand-in for the Velocity API (no registry serves it).
package com.velocitypowered.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Plugin {
    /**
     * Velocity's annotation also has url and dependencies elements, which this one lacks.
     */
    String id();

    String name() default "";

    String version() default "";

    String description() default "";

    String[] authors() default {};
}
