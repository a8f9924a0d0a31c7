// Stand-in for Jira's API.
package org.ofbiz.core.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GenericDelegator {

    private final List<GenericValue> values = new CopyOnWriteArrayList<GenericValue>();

    public GenericValue create(String entityName, Map<String, ?> fields) {
        GenericValue value = new GenericValue(this, entityName, fields);
        values.add(value);
        return value;
    }

    public List<GenericValue> findByAnd(String entityName, Map<String, ?> fields) {
        List<GenericValue> result = new ArrayList<GenericValue>();
        for (GenericValue value : values) {
            boolean matches = value.getEntityName().equals(entityName);
            for (Map.Entry<String, ?> field : fields.entrySet()) {
                // A null value in the fields map throws NullPointerException here, whereas OfBiz
                // findByAnd matches a null value as IS NULL.
                matches = matches && field.getValue().equals(value.get(field.getKey()));
            }
            if (matches) {
                result.add(value);
            }
        }
        return result;
    }
}
