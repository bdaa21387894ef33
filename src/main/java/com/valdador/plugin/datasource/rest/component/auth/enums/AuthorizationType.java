package com.valdador.plugin.datasource.rest.component.auth.enums;

/**
 * Stored by constant name, one per configuration entity.
 */
public enum AuthorizationType {
    API_KEY,
    BEARER_TOKEN,
    NTLM,
    OAUTH2
}
