/*
 * JPA entity that stores a bearer-token authorization: a literal token, a datasource id and
 * parameters, and a TokenSource. The constructor passes the id, name and description to the
 * superclass and fixes the type to BEARER_TOKEN. It carries the same four values as
 * BearerTokenConfig, but this class adds setters and persistence mappings.
 */
package com.valdador.plugin.datasource.rest.component.auth.domain;

import com.valdador.plugin.datasource.rest.component.auth.enums.AuthorizationType;
import com.valdador.plugin.datasource.rest.component.auth.enums.TokenSource;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Builder;

@Entity
@Table(name = "pm_ds_rest_bearer_token_config")
public class BearerTokenConfiguration extends AuthorizationConfiguration {

    @Column
    private String token;
    @Column
    private String datasourceId;
    /**
     * Widened to 4000 characters, where JPA's default String column length is 255, so longer
     * parameter text fits without truncation or a database error.
     */
    @Column(length = 4000)
    private String datasourceParameters;
    /**
     * Stored by constant name rather than ordinal. Renaming a TokenSource constant breaks existing
     * rows, while reordering the constants does not.
     */
    @Column
    @Enumerated(EnumType.STRING)
    private TokenSource tokenSource;

    /**
     * Lombok builder over this constructor. It never takes a type, so every built instance is
     * BEARER_TOKEN.
     */
    @Builder
    public BearerTokenConfiguration(String id, String name, String description, String token, String datasourceId,
                                    String datasourceParameters, TokenSource tokenSource) {
        super(id, name, description, AuthorizationType.BEARER_TOKEN);
        this.token = token;
        this.datasourceId = datasourceId;
        this.datasourceParameters = datasourceParameters;
        this.tokenSource = tokenSource;
    }

    /**
     * Needed by JPA to instantiate the entity before setting its columns.
     */
    public BearerTokenConfiguration() {
    }

    public String getToken() {
        return token;
    }

    public String getDatasourceId() {
        return datasourceId;
    }

    public String getDatasourceParameters() {
        return datasourceParameters;
    }

    public TokenSource getTokenSource() {
        return tokenSource;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setDatasourceId(String datasourceId) {
        this.datasourceId = datasourceId;
    }

    public void setDatasourceParameters(String datasourceParameters) {
        this.datasourceParameters = datasourceParameters;
    }

    public void setTokenSource(TokenSource tokenSource) {
        this.tokenSource = tokenSource;
    }
}
