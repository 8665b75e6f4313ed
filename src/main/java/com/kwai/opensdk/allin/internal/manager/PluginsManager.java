/*
 * Resolves implementations by class name at run time and caches them. The channel's ISdk, IUser
 * and IPay each map to one class, created once per interface; the result is cached even when it is
 * null. The plug-in list is built once from a fixed set of names and keeps only the objects that
 * are IPlugin. Each object comes from a static factory or the no-arg constructor, and a class
 * missing from the build just yields nothing.
 */
package com.kwai.opensdk.allin.internal.manager;

import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPay;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPlugin;
import com.kwai.opensdk.allin.internal.plugins.interfaces.ISdk;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUser;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the channel's and the plug-ins' classes by name; a class that is not in the build is
 * skipped.
 */
public class PluginsManager {
    private static final String TAG = "PluginsManager";
    private static final PluginsManager instance = new PluginsManager();
    /**
     * Maps each channel interface to the class name that implements it. An interface not listed
     * here always resolves to null.
     */
    private static final Map<Class<?>, String> CHANNEL_IMPL = new HashMap<>();
    /**
     * The order here is the order of the list getPlugins returns.
     */
    private static final String[] PLUGIN_IMPL = {"com.kwai.allin.sdk.ad.AdImpl", "com.kwai.allin.box.KBox"};

    static {
        CHANNEL_IMPL.put(ISdk.class, "com.kwai.sdk.OpSDK");
        CHANNEL_IMPL.put(IUser.class, "com.kwai.sdk.OpUser");
        CHANNEL_IMPL.put(IPay.class, "com.kwai.sdk.OpPay");
    }

    /**
     * Caches every lookup, null results included, keyed by interface.
     */
    private final Map<Class<?>, Object> instances = new HashMap<>();
    private List<IPlugin> plugins;

    public static PluginsManager getInstance() {
        return instance;
    }

    /**
     * @return the channel's implementation of the interface, one per interface, null when none
     */
    public synchronized <T> T getPluginInstance(Class<T> pluginInterface) {
        // containsKey rather than a null check, so a failed lookup is not retried on later calls.
        if (!instances.containsKey(pluginInterface)) {
            Object plugin = create(CHANNEL_IMPL.get(pluginInterface));
            // An object that does not implement the asked interface is stored as null instead of
            // failing the cast below.
            instances.put(pluginInterface, pluginInterface.isInstance(plugin) ? plugin : null);
        }
        // Casting null is allowed, so the method returns null when there is no implementation.
        return pluginInterface.cast(instances.get(pluginInterface));
    }

    /**
     * @return the plug-ins (ads, box) in the build
     */
    public synchronized List<IPlugin> getPlugins() {
        // Built on the first call only; classes added later are not picked up.
        if (plugins == null) {
            List<IPlugin> list = new ArrayList<>();
            for (String name : PLUGIN_IMPL) {
                Object plugin = create(name);
                // An object that does not implement IPlugin is dropped without a log.
                if (plugin instanceof IPlugin) {
                    list.add((IPlugin) plugin);
                }
            }
            // Callers get a read-only list and cannot change the shared copy.
            plugins = Collections.unmodifiableList(list);
        }
        return plugins;
    }

    /**
     * By a static factory (getSdk, getInstance, newInstance) or the no-arg constructor.
     */
    private static Object create(String className) {
        if (className == null) {
            return null;
        }
        try {
            Class<?> clazz = Class.forName(className);
            // The factories are tried in this order. The first public no-argument method with one
            // of these names is used only if it is static, and a non-static one makes the loop
            // move on to the next name.
            for (String factory : new String[]{"getSdk", "getInstance", "newInstance"}) {
                try {
                    Method method = clazz.getMethod(factory);
                    if (Modifier.isStatic(method.getModifiers())) {
                        // Whatever the factory returns is taken as is, null included, without
                        // trying the next name.
                        return method.invoke(null);
                    }
                } catch (NoSuchMethodException e) {
                    // try the next way
                }
            }
            // Needs an accessible no-argument constructor; otherwise the exception is caught
            // below.
            return clazz.newInstance();
        } catch (ClassNotFoundException e) {
            Flog.i(TAG, className + " is not in the build");
        } catch (Throwable e) {
            Flog.e(TAG, "cannot create " + className);
            Flog.logException(e);
        }
        return null;
    }
}
