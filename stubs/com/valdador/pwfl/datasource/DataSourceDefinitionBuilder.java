package com.valdador.pwfl.datasource;

import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.core.type.Types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

/**
 * Stand-in for the platform's definition builder: collects what a data source's define method
 * declares. Names and descriptions are message keys.
 */
@Getter
public class DataSourceDefinitionBuilder {

    private String id;
    private String name;
    private String description;
    private Category category;
    private List<DataSourceOperation> operations;
    private final List<ParameterBuilder> parameters = new ArrayList<>();

    public DataSourceDefinitionBuilder id(String id) {
        this.id = id;
        return this;
    }

    public DataSourceDefinitionBuilder name(String name) {
        this.name = name;
        return this;
    }

    public DataSourceDefinitionBuilder description(String description) {
        this.description = description;
        return this;
    }

    public DataSourceDefinitionBuilder category(Category category) {
        this.category = category;
        return this;
    }

    public DataSourceDefinitionBuilder operations(DataSourceOperation... operations) {
        this.operations = Arrays.asList(operations);
        return this;
    }

    public ParameterBuilder parameter() {
        return new ParameterBuilder();
    }

    /** One declared parameter; create() adds it to the definition. */
    @Getter
    public class ParameterBuilder {

        private String id;
        private String name;
        private String description;
        private Types type;
        private boolean optional;
        private Object defaultValue;

        public ParameterBuilder id(String id) {
            this.id = id;
            return this;
        }

        public ParameterBuilder name(String name) {
            this.name = name;
            return this;
        }

        public ParameterBuilder description(String description) {
            this.description = description;
            return this;
        }

        public ParameterBuilder type(Types type) {
            this.type = type;
            return this;
        }

        public ParameterBuilder optional() {
            this.optional = true;
            return this;
        }

        public ParameterBuilder defaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public DataSourceDefinitionBuilder create() {
            parameters.add(this);
            return DataSourceDefinitionBuilder.this;
        }
    }
}
