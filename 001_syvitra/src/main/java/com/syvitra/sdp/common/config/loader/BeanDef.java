package com.syvitra.sdp.common.config.loader;

import java.util.List;

/**
 * A bean made from its type, through a constructor or through a static factory method, with the
 * properties set on it afterwards.
 */
public class BeanDef {

    /**
     * Key by which getBean and the value-ref entries of other definitions find this bean.
     */
    private String id;

    /**
     * Fully qualified class name, as returned by Class.getName().
     */
    private String type;

    private ConstructorDef constructor;

    /**
     * Alternative to the constructor: the bean is the value the factory method returns.
     */
    private FactoryDef factory;

    private List<PropertyDef> properties;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public ConstructorDef getConstructor() {
        return constructor;
    }
    public void setConstructor(ConstructorDef constructor) {
        this.constructor = constructor;
    }

    public FactoryDef getFactory() {
        return factory;
    }
    public void setFactory(FactoryDef factory) {
        this.factory = factory;
    }

    public List<PropertyDef> getProperties() {
        return properties;
    }
    public void setProperties(List<PropertyDef> properties) {
        this.properties = properties;
    }
}
