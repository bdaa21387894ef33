/*
 * JPA entity that holds the NTLM username, password, domain and workstation. NTLMAuthenticator
 * reads these once, in its constructor. The constructor here passes the id, name and description
 * to the superclass and fixes the type to NTLM. The setters change only this entity, so an
 * authenticator that has already been built keeps the values it copied.
 */
package com.valdador.plugin.datasource.rest.component.auth.domain;

import com.valdador.plugin.datasource.rest.component.auth.enums.AuthorizationType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Builder;

@Entity
@Table(name = "pm_ds_rest_ntlm_auth_config")
public class NTLMAuthConfiguration extends AuthorizationConfiguration {

    @Column
    private String username;
    @Column
    private String password;
    @Column
    private String domain;
    /**
     * The domain and workstation feed both the Type 1 and the Type 3 messages; the username and
     * password feed only the Type 3.
     */
    @Column
    private String workstation;


    /**
     * Lombok builder over this constructor. Type is not a parameter, so built instances are always
     * NTLM.
     */
    @Builder
    public NTLMAuthConfiguration(String id, String name, String description, String username, String password, String domain, String workstation) {
        super(id, name, description, AuthorizationType.NTLM);
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.workstation = workstation;
    }

    /**
     * Used by JPA to create an empty instance before loading the columns.
     */
    public NTLMAuthConfiguration() {
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    public String getWorkstation() {
        return workstation;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setWorkstation(String workstation) {
        this.workstation = workstation;
    }
}
