/*
 * JPA entity that stores an OAuth2 authorization. Its settings are the grant type, the access
 * token URL, user and client credentials, scope, resource, the client authentication mode, where
 * to add the token, and the token itself. Every setting is a plain String, and this class neither
 * validates nor relates them. The constructor passes the id, name and description to the
 * superclass and always sets the type to OAUTH2.
 */
package com.valdador.plugin.datasource.rest.component.auth.domain;

import com.valdador.plugin.datasource.rest.component.auth.enums.AuthorizationType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Builder;

@Entity
@Table(name = "pm_ds_rest_oauth_config")
public class OAuthConfiguration extends AuthorizationConfiguration {

    /**
     * Kept as a free-form string, so this class does not restrict it to any set of grant types.
     */
    @Column
    private String grantType;
    @Column
    private String accessTokenUrl;
    @Column
    private String username;
    @Column
    private String password;
    @Column
    private String clientId;
    @Column
    private String clientSecret;
    @Column
    private String scope;
    /**
     * Mapped to a column name that differs from the field, so renaming the field leaves the schema
     * unchanged.
     */
    @Column(name = "oauthresource")
    private String resource;
    @Column
    private String clientAuthentication;
    @Column
    private String addTo;
    /**
     * Sized at 4000 characters instead of JPA's default 255 for String columns, so long token
     * values can be stored.
     */
    @Column(length = 4000)
    private String token;

    /**
     * Lombok builds a builder from this constructor, and builder callers set values by name.
     * Direct callers pass eleven String parameters by position, so the compiler cannot catch two
     * values swapped.
     */
    @Builder
    public OAuthConfiguration(String id, String name, String description, String grantType, String accessTokenUrl, String username,
                              String password, String clientId, String clientSecret, String scope, String resource,
                              String clientAuthentication, String addTo, String token) {
        super(id, name, description, AuthorizationType.OAUTH2);
        // Fields are assigned in a different order from the parameters. Each assignment is
        // independent, so the order has no effect.
        this.accessTokenUrl = accessTokenUrl;
        this.addTo = addTo;
        this.clientAuthentication = clientAuthentication;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.grantType = grantType;
        this.password = password;
        this.resource = resource;
        this.scope = scope;
        this.token = token;
        this.username = username;
    }

    public String getGrantType() {
        return grantType;
    }

    public String getAccessTokenUrl() {
        return accessTokenUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getScope() {
        return scope;
    }

    public String getResource() {
        return resource;
    }

    public String getClientAuthentication() {
        return clientAuthentication;
    }

    public String getAddTo() {
        return addTo;
    }

    public String getToken() {
        return token;
    }

    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }

    public void setAccessTokenUrl(String accessTokenUrl) {
        this.accessTokenUrl = accessTokenUrl;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public void setClientAuthentication(String clientAuthentication) {
        this.clientAuthentication = clientAuthentication;
    }

    public void setAddTo(String addTo) {
        this.addTo = addTo;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Required by JPA to instantiate the entity before setting its columns. It sets no type
     * itself.
     */
    public OAuthConfiguration() {
    }
}
