package galravio.calendar.util;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;

import java.lang.annotation.Annotation;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * Runs a @Transactional method in one Active Objects transaction: committed when the method
 * returns, rolled back when it throws (checked exceptions included). The ActiveObjects bean that
 * runs the transaction is looked up at each call in the bean factory that
 * ProxiedBeanPostProcessor hands on.
 */
public class TransactionalInterceptor implements MethodInterceptor, BeanFactoryAware {
    public static final Class<? extends Annotation> ANNOTATION_CLASS = Transactional.class;

    private BeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        try {
            return beanFactory.getBean(ActiveObjects.class).executeInTransaction(() -> {
                try {
                    return invocation.proceed();
                } catch (RuntimeException | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new CheckedException(t);
                }
            });
        } catch (CheckedException e) {
            throw e.getCause();
        }
    }

    /** Carries a checked exception out of the transaction, which rolls back on it. */
    private static final class CheckedException extends RuntimeException {
        CheckedException(Throwable cause) {
            super(cause);
        }
    }
}
