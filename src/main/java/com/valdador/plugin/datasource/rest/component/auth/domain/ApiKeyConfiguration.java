/*
 * JPA entity that stores an API key authorization as a key, a value and an addTo setting in its
 * own table. The identifying fields are passed to the superclass, and the authorization type is
 * always fixed to API_KEY here.
 */
package com.valdador.plugin.datasource.rest.component.auth.domain;

import com.valdador.plugin.datasource.rest.component.auth.enums.AuthorizationType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Builder;

@Entity
@Table(name = "pm_ds_rest_api_key_config")
public class ApiKeyConfiguration extends AuthorizationConfiguration {

    /**
     * The Java field name differs from the column name, so renaming the field does not change the
     * schema.
     */
    @Column(name = "apikey")
    private String key;
    @Column
    private String value;
    @Column
    private String addTo;

    /**
     * Lombok generates a builder from this constructor. Type is not a parameter, so built
     * instances always carry API_KEY.
     */
    @Builder
    public ApiKeyConfiguration(String id, String name, String description, String key, String value, String addTo) {
        super(id, name, description, AuthorizationType.API_KEY);
        this.key = key;
        this.value = value;
        this.addTo = addTo;
    }

    /**
     * Used by JPA to create an instance before filling its fields from a row.
     */
    public ApiKeyConfiguration() {
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getAddTo() {
        return addTo;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setAddTo(String addTo) {
        this.addTo = addTo;
    }
}
