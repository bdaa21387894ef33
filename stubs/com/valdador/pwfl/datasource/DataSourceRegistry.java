package com.valdador.pwfl.datasource;

import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.datasource.annotation.DataSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's data source registry: finds the @DataSource beans, calls their
 * define method once, and creates instances by data source id from plain parameter values.
 */
@Component
public class DataSourceRegistry {

    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("messages");

    private final Map<String, Object> components = new LinkedHashMap<>();
    private final Map<String, DataSourceDefinitionBuilder> definitions = new LinkedHashMap<>();

    public DataSourceRegistry(ApplicationContext context) throws ReflectiveOperationException {
        for (Object component : context.getBeansWithAnnotation(DataSource.class).values()) {
            DataSourceDefinitionBuilder definition = new DataSourceDefinitionBuilder();
            for (Method method : component.getClass().getMethods()) {
                if (method.isAnnotationPresent(Define.class)) {
                    method.invoke(component, definition);
                }
            }
            components.put(definition.getId(), component);
            definitions.put(definition.getId(), definition);
        }
    }

    public Collection<DataSourceDefinitionBuilder> getDefinitions() {
        return definitions.values();
    }

    /** The text of a name or description key. */
    public String message(String key) {
        return key == null ? null : MESSAGES.getString(key);
    }

    public DataSourceInstance create(String id, Map<String, ?> values) throws Exception {
        Object component = components.get(id);
        if (component == null) {
            throw new IllegalArgumentException("Unknown data source: " + id);
        }
        Parameters parameters = new Parameters(definitions.get(id).getParameters(), values);
        try {
            return (DataSourceInstance) component.getClass().getMethod("datasource", Parameters.class).invoke(component, parameters);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }
}
