/*
 * Captures an object as its class name plus parallel arrays of field keys and values, and later
 * rebuilds a live instance from them. When capturing, a field value already registered in the
 * ObjectTracker becomes an ObjectRef holding its id and class name, so shared and cyclic
 * references travel as ids. When rebuilding, each id maps to one instance. A ref to an object not
 * yet restored gets a bare instance, which is filled in when its own DynamicObject is resolved.
 */
package com.syvitra.sdp.common.serialization;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.reflect.ReflectionFactory;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private static Logger logger = LogManager.getLogger(DynamicObject.class);

    //Used to create instances of classes which have no default constructor
    private static ReflectionFactory reflectionFactory = ReflectionFactory.getReflectionFactory();

    private static AtomicInteger idTracker = new AtomicInteger(1);

    /**
     * addAndGet runs before its result is used, so the first instance gets id 2. The counter is
     * static, so ids keep rising across all streams.
     */
    private int id = idTracker.addAndGet(1);
    private String className;
    private String[] fieldOrder;
    private Object[] values;
    //The object restored from this one, so a reference back to it is not filled again
    private transient Object restoredObject;

    public DynamicObject(Object object, ObjectTracker objectTracker) {
        this.className = object.getClass().getName();
        if (this.className == null) {
            throw new NullPointerException("Class name found to be null for object: " + object); 
        }

        setFieldData(object, object.getClass(), objectTracker);
    }

    public int getId() { return id; }

    /**
     * Returns the class's own no-argument constructor when it declares one. Otherwise it recurses
     * to the nearest ancestor that has one, which Object always does. It then asks
     * ReflectionFactory for a constructor that allocates the requested type but runs only that
     * ancestor's constructor, so the subclass's own initializers do not run.
     */
    private Constructor<?> getDefaultConstructor(Class<?> type) {
            try {
                return type.getDeclaredConstructor();
            } catch (NoSuchMethodException e) {
                Class<?> parentType = type.getSuperclass();
                Constructor<?> parentConstructor = getDefaultConstructor(parentType);
                return reflectionFactory.newConstructorForSerialization(type, parentConstructor);
            }
    }

    /**
     * Creates a object of specified type using default constructor
     * @param type Type of the object to create
     * @return The created object
     */
    private Object newInstance(Class<?> type) throws NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {
        //Following is not necessary, but we do this as sanity check.
        if (DynamicObject.class.equals(type)) {
            throw new IllegalStateException("Trying to creating instance of dynamic object using reflection.");
        }

        Constructor<?> constructor = getDefaultConstructor(type);
        //The no-argument constructor may be private
        constructor.setAccessible(true);
        return type.cast(constructor.newInstance());
    }

    /**
     * Converts the ObjectRef instance to static object
     * @param ref Reference to convert
     * @param tracker Holds the object references
     * @return The referenced object
     * @throws IOException If the object could not be created
     */
    private Object toStaticObject(ObjectRef ref, ObjectTracker tracker) throws IOException {
        Object value = tracker.fetchObject(ref.getId());
        if (value != null) return value;

        try {
            Class<?> type = Class.forName(ref.getType());
            value = newInstance(type);
        } catch (Exception ex) {
            throw new IOException("An error occurred while creating object of type: " + className, ex);
        }

        // Mapping the bare instance under the ref's id lets the later toStaticObject for that id
        // find it and fill its fields, instead of creating a second object.
        tracker.addObjectMapping(value, ref.getId());
        return value;
    }

    /**
     * Every field of dynamic object is restored
     * @param tracker Holds the object references
     */
    public Object toStaticObject(ObjectTracker tracker) throws IOException {
        if (restoredObject != null) return restoredObject;
        Object staticObj = tracker.fetchObject(id);

        Class<?> staticType = null;
        try {
            staticType = Class.forName(className);

            //We might have already encountered this dynamic object
            if (staticObj == null) {
                staticObj = newInstance(staticType);
                tracker.addObjectMapping(staticObj, id);
            }
        } catch (Exception ex) {
            throw new IOException("An error occurred while creating object of type: " + className, ex);
        }
        restoredObject = staticObj;

        Field field = null;
        Object value = null;

        // Fields are matched by saved key, not by position, so a reading class with a different
        // field order still lines up. A key that is missing from the current class is logged and
        // skipped.
        ClassFieldInfo classFieldInfo = ClassFieldInfo.getInfoFor(staticType);
        
        for (int i = 0; i < fieldOrder.length; i++) {
            value = values[i];
            //This field was null when saved. So ignore.
            if (value == null) continue;

            field = classFieldInfo.getField(fieldOrder[i]);
            if (field == null) {
                logger.debug("In class {} failed to find field '{}'.", className, fieldOrder[i]);
                continue;
            }

            try {
                // A value that is still a DynamicObject is restored recursively with the same
                // tracker. An ObjectRef resolves to the instance mapped to its id. Field.set
                // unboxes wrapper values into primitive fields.
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).toStaticObject(tracker);
                } else if (value instanceof ObjectRef) {
                    value = toStaticObject((ObjectRef) value, tracker);
                }
                field.set(staticObj, value);
            } catch (Exception ex) {
                throw new IllegalStateException(String.format("An error occurred while setting value of type '%s' for field %s.%s",
                        value.getClass().getName(), staticType.getName(), fieldOrder[i]), ex);
            }
        }

        return staticObj;
    }

    /**
     * Only fromClass's ClassFieldInfo is read, and it already includes inherited fields, so
     * nothing here walks up the hierarchy. fieldOrder is the cached array itself, not a copy.
     */
    private void setFieldData(Object object, Class<?> fromClass, ObjectTracker tracker) {
        if (Object.class.equals(fromClass)) return;

        ClassFieldInfo classFieldInfo = ClassFieldInfo.getInfoFor(fromClass);

        this.fieldOrder = classFieldInfo.getFieldOrder();
        this.values = new Object[fieldOrder.length];

        int idx = 0;
        Object value = null;
        Integer id = null;
        // getFieldNames iterates the same unchanged map that produced fieldOrder, which keeps
        // values[idx] aligned with fieldOrder[idx].
        for (String fieldName : classFieldInfo.getFieldNames()) {
            Field field = classFieldInfo.getField(fieldName); 
            try {
                value = field.get(object);

                // A value already converted earlier in this stream is saved as an ObjectRef.
                // Anything else, including null, is stored raw, and the output stream replaces it
                // when it writes the values array.
                id = tracker.fetchId(value);
                if (id != null) {
                    values[idx] = new ObjectRef(id, value.getClass().getName());
                } else {
                    values[idx] = value;
                }
                idx ++;
            } catch (Exception ex) {
                throw new IllegalStateException(String.format("An error occurred while fetching value of field '%s' from object of type %s", field.getName(),
                        fromClass.getName()), ex);
            }
        }
    }

    public String getClassName() {
        return this.className;
    }

    public String[] getFieldOrder() {
        return this.fieldOrder;
    }

    public Object[] getValues() {
        return this.values;
    }
}
