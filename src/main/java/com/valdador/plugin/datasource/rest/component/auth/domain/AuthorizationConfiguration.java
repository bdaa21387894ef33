package com.valdador.plugin.datasource.rest.component.auth.domain;

import com.valdador.plugin.datasource.rest.component.auth.enums.AuthorizationType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * What every stored authorization configuration has. Each concrete type lives in its own table,
 * and a lookup by id searches them all.
 */
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public abstract class AuthorizationConfiguration {

    @Id
    private String id;
    @Column
    private String name;
    @Column
    private String description;
    @Column
    @Enumerated(EnumType.STRING)
    private AuthorizationType type;

    protected AuthorizationConfiguration(String id, String name, String description, AuthorizationType type) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
    }

    /**
     * JPA needs this no-argument constructor to instantiate loaded rows.
     */
    protected AuthorizationConfiguration() {
    }

    public AuthorizationType getType() {
        return type;
    }
}
