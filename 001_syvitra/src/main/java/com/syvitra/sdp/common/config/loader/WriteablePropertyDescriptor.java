/*
 * Lists the properties of a bean type that can be written and sets their values through the setter
 * that java.beans introspection finds. A caller reads each property's name and its raw and generic
 * type, converts a value to fit, then calls setValue.
 */
package com.syvitra.sdp.common.config.loader;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A property of a bean type that has a setter.
 */
public class WriteablePropertyDescriptor {

    private String name;

    private Method writeMethod;

    private WriteablePropertyDescriptor(String name, Method writeMethod) {
        this.name = name;
        this.writeMethod = writeMethod;
    }

    public static List<WriteablePropertyDescriptor> loadProperties(Class<?> type) throws IntrospectionException {
        List<WriteablePropertyDescriptor> properties = new ArrayList<>();
        // Introspection also reports inherited properties. Read-only ones such as class have no
        // write method, so they are skipped here.
        for (PropertyDescriptor descriptor : Introspector.getBeanInfo(type).getPropertyDescriptors()) {
            if (descriptor.getWriteMethod() != null) {
                properties.add(new WriteablePropertyDescriptor(descriptor.getName(), descriptor.getWriteMethod()));
            }
        }
        return properties;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return writeMethod.getParameterTypes()[0];
    }

    /**
     * Unlike getType, this keeps type arguments, so a List<Address> setter still tells which
     * element type to build.
     */
    public Type getGenericType() {
        return writeMethod.getGenericParameterTypes()[0];
    }

    public void setValue(Object bean, Object value) throws Exception {
        writeMethod.invoke(bean, value);
    }
}
