/*
 * Immutable holder for the bearer-token settings: a token, a datasource id, datasource parameters
 * and a TokenSource. It mirrors the fields of BearerTokenConfiguration, without the id, name and
 * description.
 */
package com.valdador.plugin.datasource.rest.component.auth.config;

import com.valdador.plugin.datasource.rest.component.auth.enums.TokenSource;

import java.beans.ConstructorProperties;

public class BearerTokenConfig {

    private final String token;
    private final String datasourceId;
    private final String datasourceParameters;
    private final TokenSource tokenSource;


    /**
     * Lets libraries that read java.beans.ConstructorProperties, such as Jackson, bind named
     * properties to these parameters in this order.
     */
    @ConstructorProperties({"token", "datasourceId", "datasourceParameters", "tokenSource"})
    public BearerTokenConfig(String token, String datasourceId, String datasourceParameters, TokenSource tokenSource) {
        this.token = token;
        this.datasourceId = datasourceId;
        this.datasourceParameters = datasourceParameters;
        this.tokenSource = tokenSource;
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
}
