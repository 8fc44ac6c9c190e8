/*
 * Builds an object graph from JSON that Jackson maps into ConfigurationData. Each BeanDef is
 * created through a constructor or a static factory method and then has its listed properties
 * written through WriteablePropertyDescriptor. load registers every definition by id before
 * building any. loadBean then creates and caches each bean, so every valueRef to an id resolves to
 * one shared instance, whatever order the definitions appear in. Inline valueBean and valueBeans
 * definitions are built fresh at each use and never cached. Both maps outlive a load call, so
 * beans from an earlier file can be referenced by later ones.
 */
package com.syvitra.sdp.common.config.loader;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvitra.sdp.common.ConvertUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class BeanConfigurationLoader {

    /**
     * Maps the primitive names allowed in arg-types to their Class objects, because Class.forName
     * cannot load primitives such as int.
     */
    private static Map<String, Class<?>> primitiveMap = new HashMap<>();

    /**
     * Finished beans by id; loadBean writes it and getBean reads it.
     */
    private Map<String, Object> idToBean = new HashMap<>();

    /**
     * Every definition seen by any load call, by id; a later definition with the same id replaces
     * an earlier one.
     */
    private Map<String, BeanDef> idToBeanDef = new HashMap<>();

    static {
        primitiveMap.put("boolean", Boolean.TYPE);

        // byte, character, short, integer, long, float, double
        primitiveMap.put("byte", Byte.TYPE);
        primitiveMap.put("char", Character.TYPE);
        primitiveMap.put("short", Short.TYPE);
        primitiveMap.put("int", Integer.TYPE);
        primitiveMap.put("long", Long.TYPE);
        primitiveMap.put("float", Float.TYPE);
        primitiveMap.put("double", Double.TYPE);
    }

    /**
     * Returns null for an unknown id or one not built yet.
     */
    public Object getBean(String id) {
        return idToBean.get(id);
    }

    /**
     * The stream is closed whether loading succeeds or throws.
     */
    public void load(String file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            load(fis);
        } catch (IOException ex) {
            // I/O failures, such as a missing file, surface as IllegalStateException naming the
            // file.
            throw new IllegalStateException("An error occurred while loading configuration file: " + file, ex);
        }
    }

    public void load(InputStream is) {
        ObjectMapper mapper = new ObjectMapper();
        ConfigurationData configData = null;

        try {
            // Any parse or mapping failure becomes an IllegalArgumentException that keeps the
            // Jackson exception as its cause.
            configData = mapper.readValue(is, ConfigurationData.class);
        } catch (Exception ex) {
            throw new IllegalArgumentException("An error occurred while loading configuration", ex);
        }

        // register all bean definition
        for (BeanDef beanDef : configData.getBeans()) {
            // Registering every definition before building any lets a bean use valueRef to point
            // at one defined further down the same file.
            idToBeanDef.put(beanDef.getId(), beanDef);
        }

        // for every bean, start loading
        for (BeanDef beanDef : configData.getBeans()) {
            // if not already loaded
            if (idToBean.containsKey(beanDef.getId())) {
                // Skips beans already built as dependencies of an earlier bean in this loop, or
                // built by a previous load call.
                continue;
            }
            loadBean(beanDef.getId());
        }
    }

    /**
     * Returns the cached bean, or builds and caches it. The bean is cached only after createBean
     * returns, so valueRef chains must not loop: if A references B and B references A, loadBean
     * recurses without end.
     */
    private Object loadBean(String id) {
        // if bean is already loaded then return it
        Object bean = idToBean.get(id);
        if (bean != null) {
            return bean;
        }
        // if not loaded, create one
        BeanDef beanDef = idToBeanDef.get(id);
        if (beanDef == null) {
            // An id with no registered definition, e.g. a misspelt valueRef, fails here.
            throw new IllegalStateException("Invalid bean id specified for loading: " + id);
        }
        try {
            // Failures, including those in nested beans, are wrapped with this id, so an error
            // deep in the graph comes back as a chain of causes naming each bean on the path.
            bean = createBean(beanDef);
        } catch (Exception ex) {
            throw new IllegalStateException("An error occurred while loading bean with id: " + id, ex);
        }
        // register bean to idToBean map
        idToBean.put(id, bean);
        // return the loaded bean
        return bean;
    }

    /**
     * Creates the instance, then sets each listed property by matching its name against the
     * writable properties that WriteablePropertyDescriptor finds on the bean's runtime class.
     */
    private Object createBean(BeanDef beanDef) throws Exception {
        Class<?> beanType = null;
        Object bean = null;
        // With a factory the type field is not read, and the factory's result must be non-null
        // because its runtime class drives the property lookup below.
        if (beanDef.getFactory() != null) {
            bean = invokeFactory(beanDef.getFactory());
            beanType = bean.getClass();
        } else {
            // Is constructor provided?
            ConstructorDef constructorDef = beanDef.getConstructor();

            // Load the bean type and create the instance
            beanType = Class.forName(beanDef.getType());
            bean = invokeConstructor(beanType, constructorDef);
        }

        // Prepare writable property list
        List<WriteablePropertyDescriptor> propertyDescriptors = WriteablePropertyDescriptor.loadProperties(beanType);

        Map<String, WriteablePropertyDescriptor> nameToProp = new HashMap<>();
        // Prepare nameToProp  Map
        for (WriteablePropertyDescriptor propDesc : propertyDescriptors) {
            nameToProp.put(propDesc.getName(), propDesc);
        }

        Object propValue = null;
        WriteablePropertyDescriptor propDesc = null;

        // A definition without a properties list returns the bean straight after construction.
        if (beanDef.getProperties() == null) {  // No properties defined, return as is.
            return bean;
        }

        // For every property
        for (PropertyDef propertyDef : beanDef.getProperties()) {
            // Find correesponsing WriteablePropertyDescriptor
            propDesc = nameToProp.get(propertyDef.getName());

            // A property name that has no writable counterpart on the class is a configuration
            // error.
            if (propDesc == null) {
                throw new IllegalStateException(String.format("No property found with name '%s' in bean - %s",
                        propertyDef.getName(), beanType.getName()));
            }

            try {
                // Get the property value
                propValue = getPropertyValue(propertyDef.getName(), propertyDef,
                        propDesc.getType(), propDesc.getGenericType());
                // Set value to property of bean
                propDesc.setValue(bean, propValue);
            } catch (Exception ex) {
                // Wraps conversion, reference and setter failures with the property name; loadBean
                // adds the bean id on top.
                throw new IllegalStateException("An error occurred while loading property with name: " + propertyDef.getName(), ex);
            }
        }

        return bean;
    }

    /**
     * With no constructor definition, the accessible no-argument constructor is used. Otherwise
     * arg-types selects a public constructor by exact parameter types, and each argument is
     * resolved like a property, named by its index.
     */
    private Object invokeConstructor(Class<?> beanClass, ConstructorDef constructorDef) throws Exception {
        if (constructorDef == null) {
            return beanClass.newInstance();
        }

        // Get parameter types
        List<Class<?>> argTypes = new ArrayList<>();

        for (String argType : constructorDef.getArgTypes()) {
            // Primitive names such as int come from primitiveMap; any other entry must be a fully
            // qualified class name.
            if (primitiveMap.containsKey(argType)) {
                argTypes.add(primitiveMap.get(argType));
                continue;
            } else {
                argTypes.add(Class.forName(argType));
            }
        }

        // Obtain constructor object
        Constructor<?> constructor = beanClass.getConstructor(argTypes.toArray(new Class[0]));

        Object[] params = new Object[argTypes.size()];
        List<PropertyDef> paramDefs = constructorDef.getArguments();
        Type[] genericParamTypes = constructor.getGenericParameterTypes();

        for (int i = 0; i < argTypes.size(); i++) {
            // Arguments are matched to arg-types by position, so arguments needs at least as many
            // entries as arg-types. The index string, e.g. "0", serves as the name in error
            // messages.
            params[i] = getPropertyValue(""+i, paramDefs.get(i), argTypes.get(i), genericParamTypes[i]);
        }

        return constructor.newInstance(params);
    }

    /**
     * Finds a public method on the factory class by name and exact parameter types and builds its
     * arguments the same way as constructor arguments. It invokes the method with a null target,
     * so the method must be static.
     */
    private Object invokeFactory(FactoryDef factoryDef) throws Exception {
        // Prepare factory method's parameter types
        List<Class<?>> argTypes = new ArrayList<>();

        for (String argType : factoryDef.getArgTypes()) {
            if (primitiveMap.containsKey(argType)) {
                argTypes.add(primitiveMap.get(argType));
                continue;
            } else {
                argTypes.add(Class.forName(argType));
            }
        }
        // Load factory class
        Class<?> factoryCls = Class.forName(factoryDef.getType());
        // Get factory method from the factory class
        Method factoryMethod = factoryCls.getMethod(factoryDef.getMethod(), argTypes.toArray(new Class[0]));
        // Prepare method arguments
        Object[] params = new Object[argTypes.size()];
        List<PropertyDef> paramDefs = factoryDef.getArguments();
        Type[] genericParamTypes = factoryMethod.getGenericParameterTypes();

        for (int i = 0; i < argTypes.size(); i++) {
            params[i] = getPropertyValue(""+i, paramDefs.get(i), argTypes.get(i), genericParamTypes[i]);
        }
        // call factory method and return loaded object
        return factoryMethod.invoke(null, params);
    }

    /**
     * Takes the value from the first field set in the PropertyDef, checked in order: valueRef,
     * value, valueBean, valueBeans, values. If none is set it fails naming the property or
     * argument index.
     */
    private Object getPropertyValue(String name, PropertyDef propertyDef, Class<?> expectedType, Type genericType)
            throws Exception {

        Object value = null;

        // If single valued and from ref
        if (propertyDef.getValueRef() != null) {
            // Load/Fetch bean with given id
            value = loadBean(propertyDef.getValueRef());

            // Referenced beans are shared, so the referenced object's class must be assignable to
            // the declared type.
            if (!expectedType.isAssignableFrom(value.getClass())) {
                throw new IllegalStateException("Expected type '" + expectedType.getName() +
                        "' and actual type '" + value.getClass().getName() + "' are not matching.");
            }

            return value;
        }

        // If single valued and from const string
        if (propertyDef.getValue() != null) {
            value = propertyDef.getValue();
            // The string is handed to ConvertUtils to produce an object of expectedType.
            return ConvertUtils.convert(value, expectedType);

        } else if (propertyDef.getValueBean() != null) {   // If single bean value
            // Inline definitions go straight to createBean and bypass the id cache, so each use
            // gets a new instance.
            value = createBean(propertyDef.getValueBean());

            if (!expectedType.isAssignableFrom(value.getClass())) {
                throw new IllegalStateException("Expected type '" + expectedType.getName() +
                        "' and actual type '" + value.getClass().getName() + "' are not matching.");
            }

            return value;

        } else if (propertyDef.getValueBeans() != null) {   // If multi bean values
            Class<?> elementType = null;
            if (expectedType.isArray()) { // Array?
                elementType = expectedType.getComponentType();
                // The array length equals the number of definitions, and each slot holds a newly
                // created bean.
                value = Array.newInstance(elementType, propertyDef.getValueBeans().size());
                int index = 0;
                for (BeanDef beanDef : propertyDef.getValueBeans()) {
                    // set the bean at array
                    Array.set(value, index, createBean(beanDef));
                    index++;
                }

                return value;

            } else if (Collection.class.isAssignableFrom(expectedType)) { // Collection?
                // Get generic type of collection
                elementType = (Class<?>) ((ParameterizedType)genericType).getActualTypeArguments()[0];
                Collection<Object> res = null;
                // The generic type above must be a ParameterizedType whose first argument is a
                // plain class, so a raw List fails with a ClassCastException. A declared List,
                // Collection or ArrayList gets an ArrayList and a Set gets a HashSet; any other
                // collection type must be instantiable through a no-argument constructor.
                if (expectedType.isAssignableFrom(ArrayList.class)) {
                    res = new ArrayList<>();
                } else if (expectedType.isAssignableFrom(HashSet.class)) {
                    res = new HashSet<>();
                } else {
                    res = (Collection<Object>)expectedType.newInstance();
                }

                for (BeanDef beanDef : propertyDef.getValueBeans()) {
                    res.add(createBean(beanDef));
                }

                return res;

            } else {
                // A valueBeans list only fits array or collection targets.
                throw new IllegalStateException(
                        "Multi value-beanss specified when non array/non-collection property expected. Name/index: " + name);
            }
        } else if (propertyDef.getValues() != null) {   // If multi values
            Class<?> elementType = null;
            if (expectedType.isArray()) { // Array?
                elementType = expectedType.getComponentType();
                value = Array.newInstance(elementType, propertyDef.getValues().size());
                int index = 0;
                for (String elemValue : propertyDef.getValues()) {
                    // set element value at array
                    Array.set(value, index, ConvertUtils.convert(elemValue, elementType));
                    index++;
                }

                return value;

            } else if (Collection.class.isAssignableFrom(expectedType)) { // Collection?
                // Get generic type of collection
                elementType = (Class<?>) ((ParameterizedType)genericType).getActualTypeArguments()[0];
                Collection<Object> res = null;
                if (expectedType.isAssignableFrom(ArrayList.class)) {
                    res = new ArrayList<>();
                } else if (expectedType.isAssignableFrom(HashSet.class)) {
                    res = new HashSet<>();
                } else {
                    res = (Collection<Object>)expectedType.newInstance();
                }

                for (String elemValue : propertyDef.getValues()) {
                    // Each string is converted to the collection's generic argument, e.g. Integer
                    // for Set<Integer>, which is why the declared type must be parameterized with
                    // a plain class.
                    res.add(ConvertUtils.convert(elemValue, elementType));
                }

                return res;

            } else {
                // A values list only fits array or collection targets.
                throw new IllegalStateException(
                        "Multi values specified when non array/non-collection property expected. Name/index: " + name);
            }
        }
        // Reached when none of the value fields in the PropertyDef is set.
        throw new IllegalStateException("No value specified for property/argument. Name/index: " + name);
    }
}
