/*
 * Fills the Configurable-annotated fields of a bean from a Properties object, converting each
 * string value to the field's type through ConvertUtils. Only fields declared directly on the
 * bean's class are scanned, so inherited fields are left untouched.
 */
package com.syvitra.sdp.common.config;

import com.syvitra.sdp.common.ConvertUtils;

import java.lang.reflect.Field;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationBeanFactory {

    /**
     * Needs an accessible no-argument constructor; the other overload then populates the fresh
     * instance.
     */
    public <T> T loadConfigurationBean(Class<T> type, Properties properties)
            throws InstantiationException, IllegalAccessException {

        T bean = type.newInstance();
        return loadConfigurationBean(bean, properties);
    }

    public <T> T loadConfigurationBean(T bean, Properties properties) {

        // Load all fields
        Field[] fields = bean.getClass().getDeclaredFields();

        Configurable configurable = null;
        String propValue = null;

        // For each field marked as Configurable
        for (Field field : fields) {
            if ((configurable = field.getAnnotation(Configurable.class)) != null) {
                // Get value
                propValue = properties.getProperty(configurable.value());
                // A missing key and a blank value are treated the same; an optional field keeps
                // whatever value it was initialised with.
                if (StringUtils.isBlank(propValue)) {
                    if (configurable.required()) {
                        throw new ConfigurationException(
                                "No value provided for mandatory configuration - " + configurable.value());
                    } // not available but not required so keep intact
                } else {
                    // Lets private fields be written.
                    field.setAccessible(true);
                    try {
                        // convert the String value to incoming field value type
                        field.set(bean, ConvertUtils.convert(propValue, field.getType()));
                    } catch (Exception ex) {
                        // Conversion and assignment failures are both reported with the raw value
                        // and the property key, and the original exception is kept as the cause.
                        throw new ConfigurationException(String.format(
                                "Invalid/incompatible value '%s' provided for configuration property - %s", propValue,
                                configurable.value()), ex);
                    }
                }
            }
        }

        return bean;
    }
}
