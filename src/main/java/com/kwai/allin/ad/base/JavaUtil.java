/*
 * Builds an object by class name through its no-argument constructor, returning null when the
 * class is missing, inaccessible or not instantiable; a mismatch in type.cast is not caught.
 */
package com.kwai.allin.ad.base;

public class JavaUtil {
    public static <T> T getInstance(String className, Class<T> type) {

        try {
            Class<?> clazz = Class.forName(className);
            return type.cast(clazz.newInstance());
        } catch (ClassNotFoundException e) {
            Log.d("ClassNotFoundException", className);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;

    }

}
