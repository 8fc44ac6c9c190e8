package com.syvitra.sdp.common.config.loader;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Static factory method of a bean: the factory type, the method name, its parameter types in order
 * and a value for each position.
 */
public class FactoryDef {

    private String type;

    private String method;

    /**
     * Read from the JSON key "arg-types"; class names that select the method overload, in argument
     * order.
     */
    private List<String> argTypes;

    /**
     * One entry per argTypes position, each giving its value the same way a property does.
     */
    private List<PropertyDef> arguments;

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public String getMethod() {
        return method;
    }
    public void setMethod(String method) {
        this.method = method;
    }

    @JsonProperty("arg-types")
    public List<String> getArgTypes() {
        return argTypes;
    }
    public void setArgTypes(List<String> argTypes) {
        this.argTypes = argTypes;
    }

    public List<PropertyDef> getArguments() {
        return arguments;
    }
    public void setArguments(List<PropertyDef> arguments) {
        this.arguments = arguments;
    }
}
