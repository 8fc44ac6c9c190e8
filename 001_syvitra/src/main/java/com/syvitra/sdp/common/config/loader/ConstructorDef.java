/*
 * Jackson-bound description of a constructor call: arg-types names the parameter types and
 * arguments supplies one PropertyDef per parameter, matched by position.
 */
package com.syvitra.sdp.common.config.loader;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ConstructorDef {

    private List<String> argTypes;

    private List<PropertyDef> arguments;

    public List<PropertyDef> getArguments() {
        return arguments;
    }
    public void setArguments(List<PropertyDef> arguments) {
        this.arguments = arguments;
    }

    /**
     * Binds the JSON key arg-types, which isn't a valid Java property name.
     */
    @JsonProperty("arg-types")
    public List<String> getArgTypes() {
        return argTypes;
    }
    public void setArgTypes(List<String> argTypes) {
        this.argTypes = argTypes;
    }
}
