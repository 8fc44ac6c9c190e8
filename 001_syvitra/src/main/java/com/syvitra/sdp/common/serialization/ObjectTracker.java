/*
 * Two-way registry between objects and integer ids for one stream. The identity map finds the id
 * of an exact instance, so equal but distinct objects stay apart, and the id map returns the
 * object for an id.
 */
package com.syvitra.sdp.common.serialization;

import java.util.HashMap;
import java.util.IdentityHashMap;

public class ObjectTracker {
    private IdentityHashMap<Object, Integer> objectToId = new IdentityHashMap<>();
    private HashMap<Integer, Object> idToObject = new HashMap<>();

    public void addObjectMapping(Object object, int id) {
        if (objectToId.containsKey(id)) {
            throw new IllegalStateException("An object with specified reference already exist: " + object);
        }

        objectToId.put(object, id);    
        idToObject.put(id, object);
    }

    public Integer fetchId(Object object) {
        return objectToId.get(object);    
    }


    public Object fetchObject(int id) {
        return idToObject.get(id);
    }
}
