/*
 * Builds a dynamic proxy of ActivityLifecycleListener whose handler forwards every interface call
 * to each listener PCSDK holds, so no per-callback override is needed. Sdk.proxyListener returns
 * this proxy and GameActivity uses it as its delegate.
 */
package com.beltador.gamelib.sdk;

import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.callback.ActivityLifecycleListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

public class ActivityLifecycleInvocationHandler implements InvocationHandler {
    public static final Class<ActivityLifecycleListener> INTERFACE = ActivityLifecycleListener.class;
    /**
     * The proxy is defined in the class loader of the interface it implements.
     */
    public static final ClassLoader CLASS_LOADER = INTERFACE.getClassLoader();

    public static Collection<ActivityLifecycleListener> listeners() {
        return PCSDK.getInstance().getActivityLifeCycleListener();
    }

    public static ActivityLifecycleListener proxyInstance() {
        return (ActivityLifecycleListener) Proxy.newProxyInstance(CLASS_LOADER,
                new Class[]{INTERFACE},
                new ActivityLifecycleInvocationHandler());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        try {
            // The method is looked up again on the interface by name and parameter types before it
            // is invoked on each listener.
            Method interfaceMethod = INTERFACE.getMethod(method.getName(), method.getParameterTypes());
            for (ActivityLifecycleListener listener : listeners()) {
                // A listener's exception arrives wrapped in InvocationTargetException, which is
                // caught below together with lookup errors.
                interfaceMethod.invoke(listener, args);
            }
        } catch (Throwable t) {
            // The caught throwable is rethrown unchanged, without wrapping, even when it is a
            // checked exception.
            throw sneakyThrow(t);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
