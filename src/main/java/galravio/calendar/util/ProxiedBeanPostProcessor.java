package galravio.calendar.util;

import java.lang.annotation.Annotation;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.Advisor;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Wraps each bean that has a method carrying the annotation (on its class or one of its
 * interfaces) in a Spring AOP proxy (on the bean's interfaces) that sends the calls of those
 * methods through the interceptor. Other beans are left as they are. The bean factory is handed
 * on to the interceptor when it wants it.
 */
public class ProxiedBeanPostProcessor implements BeanPostProcessor, BeanFactoryAware {
    private final MethodInterceptor interceptor;
    private final Advisor advisor;

    public ProxiedBeanPostProcessor(Class<? extends Annotation> annotationClass, MethodInterceptor interceptor) {
        this.interceptor = interceptor;
        this.advisor = new DefaultPointcutAdvisor(new AnnotationMatchingPointcut(null, annotationClass, true), interceptor);
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        if (interceptor instanceof BeanFactoryAware) {
            ((BeanFactoryAware) interceptor).setBeanFactory(beanFactory);
        }
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (!AopUtils.canApply(advisor, AopUtils.getTargetClass(bean))) {
            return bean;
        }
        ProxyFactory factory = new ProxyFactory(bean);
        factory.addAdvisor(advisor);
        return factory.getProxy(bean.getClass().getClassLoader());
    }
}
