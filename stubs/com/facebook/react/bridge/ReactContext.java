// Stand-in for React Native (a host that cannot run on a JVM): Java-only bridge types.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {

    /** Stand-in only: each call made on a JS module, in order: {method name, arguments...}. */
    public final List<Object[]> jsCalls;
    private final List<NativeModule> mNativeModules;
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        this(base, new CopyOnWriteArrayList<Object[]>(), new ArrayList<NativeModule>());
    }

    /** A context over another base that shares the JS side and the modules of this one. */
    protected ReactContext(Context base, ReactContext shared) {
        this(base, shared.jsCalls, shared.mNativeModules);
    }

    private ReactContext(Context base, List<Object[]> jsCalls, List<NativeModule> nativeModules) {
        super(base);
        this.jsCalls = jsCalls;
        mNativeModules = nativeModules;
    }

    /** What JS would receive: each call is recorded in {@link #jsCalls}. */
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getDeclaringClass() == Object.class) {
                            return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : jsInterface.getName();
                        }
                        Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                        call[0] = method.getName();
                        if (args != null) {
                            System.arraycopy(args, 0, call, 1, args.length);
                        }
                        jsCalls.add(call);
                        return null;
                    }
                });
    }

    public void initializeWithInstance(List<NativeModule> nativeModules) {
        mNativeModules.addAll(nativeModules);
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : mNativeModules) {
            if (nativeModuleInterface.isInstance(module)) {
                return (T) module;
            }
        }
        return null;
    }

    /** The module that JS reaches under this name. */
    public NativeModule getNativeModule(String moduleName) {
        for (NativeModule module : mNativeModules) {
            if (module.getName().equals(moduleName)) {
                return module;
            }
        }
        return null;
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
    }

    public void onHostDestroy() {
        mCurrentActivity = null;
    }

    public boolean hasCurrentActivity() {
        return mCurrentActivity != null;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }
}
