/*
 * Spring component that configures the inherited post-processor with TransactionalInterceptor's
 * annotation class and a new TransactionalInterceptor.
 */
package galravio.calendar.util;

import org.springframework.stereotype.Component;

@Component
public final class TransactionalAnnotationProcessor extends ProxiedBeanPostProcessor {
    public TransactionalAnnotationProcessor() {
        super(TransactionalInterceptor.ANNOTATION_CLASS, new TransactionalInterceptor());
    }
}
