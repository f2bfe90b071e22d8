/*
 * Creates one Guice injector when the class loads and hands out instances from it. Two
 * interceptors are bound for any class: @Repeat retries a method on its expected exception, and
 * @Popupable reports success or failure to the user. Interception applies only to objects the
 * injector creates, so an instance built with new gets neither behaviour.
 */
package com.galsarex.service.common;

import com.galsarex.aop.Popupable;
import com.galsarex.ui.utils.UIText;
import com.galsarex.ui.utils.UITools;
import com.galsarex.utils.common.Tools;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.matcher.Matchers;
import com.kber.aop.Repeat;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one injector of the program, with the method interceptors of @Repeat and @Popupable.
 */
public class ApplicationContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationContext.class);

    private static final Injector INJECTOR = Guice.createInjector(new AbstractModule() {
        @Override
        protected void configure() {
            bindInterceptor(Matchers.any(), Matchers.annotatedWith(Repeat.class), new RepeatInterceptor());
            bindInterceptor(Matchers.any(), Matchers.annotatedWith(Popupable.class), new PopupInterceptor());
        }
    });

    public static <T> T getBean(Class<T> clazz) {
        return INJECTOR.getInstance(clazz);
    }

    /**
     * Calls the method again while it throws the expected exception, up to the given times; rethrows the last.
     */
    static class RepeatInterceptor implements MethodInterceptor {
        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            Repeat repeat = invocation.getMethod().getAnnotation(Repeat.class);
            // Example: with times 3, a method that fails every time runs three times, logs two
            // warnings and rethrows the third exception; an exception of another type is rethrown
            // at once.
            for (int i = 1; ; i++) {
                try {
                    return invocation.proceed();
                } catch (Throwable e) {
                    if (i >= repeat.times() || !repeat.expectedException().isInstance(e)) throw e;
                    LOGGER.warn("Try {} of {} failed, trying again: {}", i, invocation.getMethod().getName(), Tools.getExceptionMsg(e));
                }
            }
        }
    }

    /**
     * Tells the user that the action succeeded, or shows its error.
     */
    static class PopupInterceptor implements MethodInterceptor {
        @Override
        public Object invoke(MethodInvocation invocation) {
            // The label key comes from the method name, so a method named save looks up
            // "action.save".
            String action = UIText.label("action." + invocation.getMethod().getName());
            try {
                Object result = invocation.proceed();
                UITools.info(UIText.message("message.action.success", action));
                return result;
            } catch (Throwable e) {
                LOGGER.error("{} failed:", action, e);
                UITools.error(UIText.message("message.exception.action", action, Tools.getExceptionMsg(e)));
                // The exception ends here after the error message, and the caller gets null
                // instead.
                return null;
            }
        }
    }
}
