// Stand-in for Active Objects' net.java.ao.schema.StringLength: the length of a text column.
package net.java.ao.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StringLength {
    /** Marks a long text column. */
    int UNLIMITED = -1;

    int value();
}
