package com.syvitra.sdp.common.serialization;

/**
 * Stands in the stream for an object already written, by its id and type name.
 */
public class ObjectRef implements YodSerializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String type;

    /**
     * Carries only the id and type name, not the object's fields.
     */
    public ObjectRef(int id, String type) {
        this.id = id;
        this.type = type;
    }

    public int getId() { return id; }
    public String getType() { return type; }
}
