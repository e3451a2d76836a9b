package com.beltador.gamelib.utils;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class Functional {
    public final static ClassLoader LOADER = Functional.class.getClassLoader();

    /**
     * Proxy only accepts interface types. A null or empty list is rejected before any proxy is
     * built.
     */
    public static void checkInterfaces(Class<?>... classes) {
        if (classes == null || classes.length == 0) {
            throw new RuntimeException("interfaces must not null");
        }
        for (Class<?> cls : classes) {
            if (!cls.isInterface()) {
                throw new RuntimeException(cls + " is not a interface Type");
            }
        }
    }

    /**
     * Every call but equals, hashCode and toString is posted to the main looper and returns at
     * once with the return type's default value. This is only meaningful for methods whose result
     * is not needed. A null impl is replaced by a no-op proxy.
     */
    public static <T> T main(T impl, Class<?>... classes) {
        checkInterfaces(classes);
        Object target = noNPE(impl, classes);
        return proxy(new MainThreadInvocation(target), classes);
    }

    /**
     * A non-null impl is returned unchanged, without checking the interfaces.
     */
    public static <T> T noNPE(T impl, Class<?>... classes) {
        if (impl != null) {
            return impl;
        }
        checkInterfaces(classes);
        return proxy(new DefaultImpl(), classes);
    }


    public static <T> T proxy(InvocationHandler h, Class<?>... classes) {
        return (T) Proxy.newProxyInstance(LOADER, classes, h);
    }

    public static class MainThreadInvocation extends DefaultImpl {
        public final static Handler handler = new Handler(Looper.getMainLooper());
        public final Object obj;

        public MainThreadInvocation(Object obj) {
            this.obj = obj;
        }

        private void invokeMethod(Method method, Object[] args) {
            try {
                method.invoke(obj, args);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Object invoke(Object o, Method method, Object[] objects) {
            // equals, hashCode and toString answer for the proxy itself, at once.
            if (method.getDeclaringClass() != Object.class)
                handler.post(() -> invokeMethod(method, objects));
            return super.invoke(o, method, objects);
        }
    }

    public static class DefaultImpl implements InvocationHandler {
        @Override
        public Object invoke(Object o, Method method, Object[] objects) {
            // A proxy equals only itself, so a registry can find and remove it by reference.
            if (method.getDeclaringClass() == Object.class) {
                if ("equals".equals(method.getName())) return o == objects[0];
                if ("hashCode".equals(method.getName())) return System.identityHashCode(o);
                return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
            }
            return ReflectUtil.defaultValue(method.getReturnType());
        }
    }
}
