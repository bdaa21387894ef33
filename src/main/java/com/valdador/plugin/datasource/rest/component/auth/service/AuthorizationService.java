package com.valdador.plugin.datasource.rest.component.auth.service;

import com.valdador.plugin.datasource.rest.component.auth.domain.AuthorizationConfiguration;

public interface AuthorizationService {

    /**
     * The stored configuration with this id, detached, so changes to it are never stored. An
     * unknown id fails with IllegalArgumentException naming it.
     */
    AuthorizationConfiguration getConfiguration(String id);
}
