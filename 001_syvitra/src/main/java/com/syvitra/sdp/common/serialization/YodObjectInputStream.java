/*
 * Object stream that rewrites each object after it is read. DynamicObject entries are rebuilt into
 * live instances through one ObjectTracker kept for the stream's lifetime, so references across
 * several readObject calls resolve to the same instances. A few common java.lang values are
 * swapped for shared instances.
 */
package com.syvitra.sdp.common.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

public class YodObjectInputStream extends ObjectInputStream {
    private static Map<Object, Object> cachedObjects = new HashMap<>();
    static {
        //Frequently used Long values
        cachedObjects.put(-1L, -1L);
        cachedObjects.put(0L, 0L);
        cachedObjects.put(1L, 1L);
        cachedObjects.put(2L, 2L);

        //Frequently used Integer values
        cachedObjects.put(-1, -1);
        cachedObjects.put(0, 0);
        cachedObjects.put(1, 1);
        cachedObjects.put(2, 2);

        cachedObjects.put(true, true);
        cachedObjects.put(false, false);

        cachedObjects.put("", "");
    }

    private ObjectTracker objectTracker = new ObjectTracker();

    public YodObjectInputStream(InputStream is) throws IOException {
        super(is);
        super.enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        Class<?> type = obj.getClass();

        //java.lang objects are never treated as dynamic objects
        if (type.getName().startsWith("java.lang.")) {
            //Assumed immutable, so the cached instance is shared
            Object cacheObject = cachedObjects.get(obj);

            return cacheObject != null ? cacheObject : obj;
        } else if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).toStaticObject(objectTracker);
        } else {
            return obj;
        }
    }
}
