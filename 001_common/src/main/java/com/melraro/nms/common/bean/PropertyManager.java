/*
 * Sets, adds or removes a property value on any object by reflection, asking ClassUtil for the
 * target method on first use and caching it. Three caches, for setters, adders and removers, each
 * map a runtime class to a map from property name to Method. Every public call ends in invoke,
 * which chooses the lookup by which cache it was given. Exceptions inside invoke are printed and
 * swallowed, so callers get neither an exception nor a result.
 */
package com.melraro.nms.common.bean;

import com.melraro.nms.common.MapUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class PropertyManager {

    @SuppressWarnings("rawtypes")
    private Map<Class, Map<String, Method>> setters = new HashMap<>();

    @SuppressWarnings("rawtypes")
    private Map<Class, Map<String, Method>> adders = new HashMap<>();

    @SuppressWarnings("rawtypes")
    private Map<Class, Map<String, Method>> removers = new HashMap<>();

    public <T, V> void set(T instance, String property, V value,
            Class<V> valueType) {
        invoke(setters, instance, property, value, valueType);
    }

    /**
     * Takes the value type from value.getClass(), so a null value throws NullPointerException
     * here, before invoke's catch is reached.
     */
    public <T, V> void set(T instance, String property, V value) {
        set(instance, property, value, (Class<V>) value.getClass());
    }

    public <T, V> void add(T instance, String property, V value,
            Class<V> valueType) {
        invoke(adders, instance, property, value, valueType);
    }

    public <T, V> void add(T instance, String property, V value) {
        add(instance, property, value, (Class<V>) value.getClass());
    }

    public <T, V> void remove(T instance, String property, V value,
            Class<V> valueType) {
        invoke(removers, instance, property, value, valueType);
    }

    public <T, V> void remove(T instance, String property, V value) {
        remove(instance, property, value, (Class<V>) value.getClass());
    }

    @SuppressWarnings("unchecked")
    private <T, V> void invoke(Map<Class, Map<String, Method>> methods,
            T instance, String property, V value, Class<V> valueType) {
        try {
            Class<T> type = (Class<T>) instance.getClass();
            MapUtil.checkKey(methods, type, HashMap.class);
            Map<String, Method> properties = methods.get(type);
            // The cache key leaves out valueType, so the method found on the first call for a
            // class and property is reused by later calls whatever value type they pass.
            Method method = properties.get(property);
            if (method == null) {
                // An identity comparison of the map tells which kind of method to look up.
                if (methods == setters) {
                    method = ClassUtil.getSetter(type, property, valueType);
                } else if (methods == adders) {
                    method = ClassUtil.getAdder(type, property, valueType);
                } else if (methods == removers) {
                    method = ClassUtil.getRemover(type, property, valueType);
                }
                properties.put(property, method);
            }
            method.invoke(instance, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
