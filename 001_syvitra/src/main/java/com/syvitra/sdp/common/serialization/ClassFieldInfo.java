/*
 * Builds and caches, per class, a map from field key to reflective Field for that class and every
 * superclass below Object, leaving out static and transient fields. The key order is captured
 * once, so callers can keep values in arrays that run parallel to it.
 */
package com.syvitra.sdp.common.serialization;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ClassFieldInfo {
    private static Map<Class<?>, ClassFieldInfo> typeToInfo = new HashMap<>();

    private Map<String, Field> nameToField = new HashMap<>();
    private String[] fieldOrder;

    private static void buildInfoFor(ClassFieldInfo info, Class<?> clazz, boolean isParentLevel) {
        if (Object.class.equals(clazz)) return;

        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            //If field is static or transient ignore
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) continue;

            field.setAccessible(true);

            String name = field.getName();
            if (isParentLevel) {
                // Prefixing keeps shadowed fields apart. If B extends A and both declare x, the
                // keys are x and A's full class name followed by .x.
                name = clazz.getName() + "." + name;
            }

            info.nameToField.put(name, field);
        }

        buildInfoFor(info, clazz.getSuperclass(), true);
    }

    public static synchronized ClassFieldInfo getInfoFor(Class<?> cls) {
        ClassFieldInfo info = typeToInfo.get(cls);
        if (info != null ) return info;

        info = new ClassFieldInfo();
        buildInfoFor(info, cls, false);
        // The map is never changed after this, so iterating getFieldNames later yields keys in the
        // same order as this array.
        info.fieldOrder = info.nameToField.keySet().toArray(new String[0]);

        typeToInfo.put(cls, info);
        return info;
    }

    public Set<String> getFieldNames() {
        return nameToField.keySet();
    }
    public Field getField(String name) {
        return nameToField.get(name);
    }

    public String[] getFieldOrder() {
        return this.fieldOrder;
    }
}
