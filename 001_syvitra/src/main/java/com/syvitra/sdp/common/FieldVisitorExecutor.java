package com.syvitra.sdp.common;

import java.lang.reflect.Field;

public class FieldVisitorExecutor {

    /**
     * Visits only fields declared directly on type, not inherited ones, whose marker lists
     * requiredFieldType. A visit returning false stops the whole walk.
     */
    public void iterateFields(Class<?> type, String requiredFieldType, IVisitor<Field> visitor) {

        Field[] fields = type.getDeclaredFields();

        FieldMarker marker = null;

        // For every field...
        for (Field field : fields) {

            // See whether the field type is marked and also
            // dependent on user provided required type
            if ((marker = field.getAnnotation(FieldMarker.class)) != null) {

                for (String fldType : marker.value()) {
                    // A marker listing the same category twice visits the field twice.
                    if (requiredFieldType.equals(fldType)) {
                        // Action provided by implementers
                        if (!visitor.visit(field)) {
                            return;
                        }
                    }
                }
            }
        }
    }

}
