/*
 * Calls methods and reads fields by name through reflection, searching the target's class and then
 * its superclasses. invoke takes the first declared method whose name matches and whose parameter
 * types accept the arguments; matches checks this, boxing primitives through box.
 */
package com.cylara.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

// Reaches hidden framework members: a Class as target means a static member of that class.
public final class ReflectUtil
{
    private ReflectUtil()
    {
    }

    public static Class<?> findClass(String name) throws ClassNotFoundException
    {
        return Class.forName(name);
    }

    public static Object invoke(Object target, String name, Object... args) throws Exception
    {
        Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
        // A Class target means a static call, so the receiver is null; Method.invoke ignores the
        // receiver for static methods.
        Object receiver = target instanceof Class ? null : target;
        for (Class<?> c = cls; c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals(name) && matches(m.getParameterTypes(), args))
                {
                    m.setAccessible(true);
                    // The first match wins, so when two overloads both accept the arguments, the
                    // order from getDeclaredMethods decides, and Java does not define that order.
                    return m.invoke(receiver, args);
                }
            }
        }
        // Only the interfaces declared directly on cls are searched, through their public methods,
        // e.g. a default method that getDeclaredMethods above does not list.
        for (Class<?> i : cls.getInterfaces())
        {
            for (Method m : i.getMethods())
            {
                if (m.getName().equals(name) && matches(m.getParameterTypes(), args))
                    return m.invoke(receiver, args);
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }

    public static Object getFieldValue(Object target, String name) throws Exception
    {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // For a Class target, f.get receives the Class object, which Field.get ignores for
                // static fields.
                return f.get(target);
            } catch (NoSuchFieldException ignored)
            {
            }
        }
        throw new NoSuchFieldException(target.getClass().getName() + "." + name);
    }

    private static boolean matches(Class<?>[] types, Object[] args)
    {
        if (types.length != args.length)
            return false;
        for (int i = 0; i < types.length; i++)
        {
            // A null argument fits any reference parameter but no primitive one, since a primitive
            // can't be null.
            if (args[i] == null)
            {
                if (types[i].isPrimitive())
                    return false;
            } else if (!box(types[i]).isInstance(args[i]))
            {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type)
    {
        if (!type.isPrimitive())
            return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }
}
