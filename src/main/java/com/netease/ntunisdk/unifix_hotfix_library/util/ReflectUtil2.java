/*
 * Thin reflection helpers that load a class by its fully qualified name, look up a field or method
 * on it, and read, write or invoke that member. Every helper catches the checked reflection
 * exceptions, prints the stack trace, and then returns null or does nothing. A null result
 * therefore cannot be told apart from a member that really holds or returns null. Unchecked
 * exceptions such as NullPointerException or IllegalArgumentException are not caught and reach the
 * caller.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtil2 {
    /**
     * 获取实例成员变量的值
     */
    public static Object getFieldValue(String clazz, Object instance, String field) {
        try {
            // getDeclaredField searches only the named class, not its superclasses, so an
            // inherited field causes NoSuchFieldException and a null result.
            Field f = Class.forName(clazz).getDeclaredField(field);
            f.setAccessible(true);
            // For a non-static field, instance must be non-null and of that class; otherwise the
            // uncaught exception propagates.
            return f.get(instance);
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 获取静态成员变量的值
     */
    public static Object getStaticFieldValue(String clazz, String field) {
        try {
            Field f = Class.forName(clazz).getDeclaredField(field);
            f.setAccessible(true);
            // Passing null as the target works only for static fields; for an instance field this
            // throws an uncaught NullPointerException.
            return f.get(null);
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Object invokeMethod(String clazz, String method, Object instance, Class[] parameterClazz, Object[] par) {
        try {
            // parameterClazz must match the declared parameter types exactly; for example,
            // int.class and Integer.class are not interchangeable.
            Method m = Class.forName(clazz).getDeclaredMethod(method, parameterClazz);
            m.setAccessible(true);
            // An exception thrown by the target method arrives wrapped in
            // InvocationTargetException and is swallowed, so the caller sees null, the same as for
            // a void method.
            return m.invoke(instance, par);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 调用 public 静态方法
     **/
    public static Object invokeStaticMethod(String clazz, String method, Class[] parameterClazz, Object[] par) {
        try {
            // getMethod finds only public methods, including inherited ones, which is why no
            // setAccessible call is needed here.
            Method m = Class.forName(clazz).getMethod(method, parameterClazz);
            return m.invoke(null, par);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setFieldValue(String classStr, String fieldName, Object instance, Object setValue) {
        try {
            Field field = Class.forName(classStr).getDeclaredField(fieldName);
            field.setAccessible(true);
            // The value is unboxed for primitive fields; a value of the wrong type throws an
            // uncaught IllegalArgumentException.
            field.set(instance, setValue);
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * Because setValue is a String, only fields whose type accepts a String can be set through
     * this method.
     */
    public static void setStaticFieldValue(String classStr, String fieldName, String setValue) {
        try {
            Field field = Class.forName(classStr).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, setValue);
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }
    }
}
