/*
 * Loads a stored authorization configuration by id through JPA with a short-lived entity manager.
 * An unknown id throws rather than returning null. The caller gets the concrete subclass and can
 * switch on its type to cast it.
 */
package com.valdador.plugin.datasource.rest.component.auth.service;

import com.valdador.plugin.datasource.rest.component.auth.domain.AuthorizationConfiguration;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Component scanning registers this class as the AuthorizationService bean that the data source is
 * given.
 */
@Service
public class AuthorizationServiceImpl implements AuthorizationService {

    /**
     * Given by the platform.
     */
    @Autowired
    private EntityManagerFactory entityManagerFactory;

    @Override
    public AuthorizationConfiguration getConfiguration(String id) {
        // The entity manager is closed before returning, which detaches the loaded entity.
        EntityManager entityManager = entityManagerFactory.createEntityManager();
        try {
            // find on the abstract base class returns an instance of whichever concrete subclass
            // holds the id.
            AuthorizationConfiguration configuration = entityManager.find(AuthorizationConfiguration.class, id);
            if (configuration == null) {
                throw new IllegalArgumentException("Authorization configuration not found: " + id);
            }
            return configuration;
        } finally {
            entityManager.close();
        }
    }
}
