// Stand-in for Active Objects' com.atlassian.activeobjects.tx.Transactional: marks a service method
// that runs in one transaction (see galravio.calendar.util.TransactionalInterceptor).
package com.atlassian.activeobjects.tx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Transactional {
}
