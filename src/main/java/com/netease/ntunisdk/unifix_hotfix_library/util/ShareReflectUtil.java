/*
 * Finds declared fields and methods by walking from a class up through its superclasses, and grows
 * or shrinks an array field in place. This lets callers reach framework fields whose declaring
 * class differs from the runtime class of the object they hold. A lookup returns the first match
 * from the most specific class and throws once the chain is exhausted.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Reflection on hidden members: lookups walk the class hierarchy and make the member accessible.
 */
public class ShareReflectUtil {

    public static Field findField(Object instance, String name) throws NoSuchFieldException {
        // The lookup starts from the runtime class, so a field declared on a superclass of the
        // object is still found.
        return findField(instance.getClass(), name);
    }

    public static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
        for (Class<?> clazz = cls; clazz != null; clazz = clazz.getSuperclass()) {
            try {
                // getDeclaredField sees only a class's own members, hence the walk; a field of the
                // same name in a subclass hides one higher up.
                Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // next superclass
            }
        }
        throw new NoSuchFieldException("Field " + name + " not found in " + cls);
    }

    public static Method findMethod(Object instance, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                // Parameter types must match exactly, and the first class in the chain that
                // declares such a method wins.
                Method method = clazz.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                // next superclass
            }
        }
        throw new NoSuchMethodException("Method " + name + " with parameters " + Arrays.toString(parameterTypes)
                + " not found in " + instance.getClass());
    }

    /**
     * Replaces the array field with extraElements followed by its old elements, so the added ones
     * are found first.
     */
    public static void expandFieldArray(Object instance, String fieldName, Object[] extraElements)
            throws NoSuchFieldException, IllegalAccessException {
        Field field = findField(instance, fieldName);
        Object[] original = (Object[]) field.get(instance);
        // The new array uses the old array's component type, so the typed field still accepts it.
        // For example, 3 old and 2 extra elements give [e0, e1, o0, o1, o2].
        Object[] combined = (Object[]) Array.newInstance(original.getClass().getComponentType(), original.length + extraElements.length);
        System.arraycopy(extraElements, 0, combined, 0, extraElements.length);
        System.arraycopy(original, 0, combined, extraElements.length, original.length);
        field.set(instance, combined);
    }

    /**
     * Removes the first reduceSize elements of the array field, undoing expandFieldArray.
     */
    public static void reduceFieldArray(Object instance, String fieldName, int reduceSize)
            throws NoSuchFieldException, IllegalAccessException {
        Field field = findField(instance, fieldName);
        Object[] original = (Object[]) field.get(instance);
        // The length is clamped at zero: reducing a 2-element array by 5 leaves an empty array
        // instead of a negative size.
        int finalLength = Math.max(original.length - reduceSize, 0);
        Object[] reduced = (Object[]) Array.newInstance(original.getClass().getComponentType(), finalLength);
        // Copying starts at original.length - finalLength, which keeps the tail: [a, b, c, d]
        // reduced by 1 gives [b, c, d].
        System.arraycopy(original, original.length - finalLength, reduced, 0, finalLength);
        field.set(instance, reduced);
    }
}
