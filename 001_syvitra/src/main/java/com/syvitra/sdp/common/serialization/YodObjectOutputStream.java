/*
 * Object stream that replaces each object of a user class with a DynamicObject holding its class
 * name and field values. Collections, maps, YodSerializable implementors, arrays, enums and
 * classes whose names start with java are left to ordinary serialization.
 */
package com.syvitra.sdp.common.serialization;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

public class YodObjectOutputStream extends ObjectOutputStream {
    private ObjectTracker objectTracker = new ObjectTracker();

    public YodObjectOutputStream(OutputStream os) throws IOException {
        super(os);
        super.enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        if (obj instanceof DynamicObject) {
            throw new IllegalStateException("Dynamic object encountered as input object for serialization.");
        }

        if ((obj instanceof Collection) || (obj instanceof Map) || (obj instanceof YodSerializable)) { 
            
            return obj;
        } else if ((obj == null) || (obj.getClass().isPrimitive()) || obj.getClass().isArray()) {
            return obj;
        } else if (obj.getClass().getName().startsWith("java") || (obj instanceof Enum)) {
            //Library classes and enum constants are not treated as dynamic objects
            return obj;
        } else {
            DynamicObject dynamicObject = new DynamicObject(obj, objectTracker);
            // The mapping is added after the constructor has read the fields, so later objects
            // that point back to this one are written as ObjectRef entries carrying its id.
            objectTracker.addObjectMapping(obj, dynamicObject.getId());
            return dynamicObject;
        }
    }
}
