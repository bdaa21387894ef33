/*
 * Answers NTLM challenges for OkHttp by rebuilding the failed request with an NTLM Authorization
 * header. The constructor builds the Type 1 message once from the domain and workstation. Each
 * call to authenticate then reads every WWW-Authenticate value of the response. A value of "NTLM"
 * followed by a challenge produces a Type 3 reply built from the stored credentials. A bare "NTLM"
 * value resends the Type 1 message. Any other response returns null, so OkHttp stops retrying.
 */
package com.valdador.plugin.datasource.rest.component.auth.authenticator;

import com.valdador.plugin.datasource.rest.component.auth.domain.NTLMAuthConfiguration;
import com.valdador.plugin.datasource.rest.util.authentication.NTLMEngineImpl;

import java.util.List;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NTLMAuthenticator implements Authenticator {

    private static final Logger log = LoggerFactory.getLogger(NTLMAuthenticator.class);
    /**
     * The scheme token is used three ways: matched whole, matched as a prefix with a space, and
     * written in front of each outgoing message.
     */
    private static final String NTLM_AUTH_HEADER_KEY = "NTLM";
    private static final String AUTH_HEADER = "Authorization";
    private static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";

    private final NTLMEngine ntlmEngine = new NTLMEngineImpl();
    private final String username;
    private final String password;
    private final String domain;
    private final String workstation;
    /**
     * Set once in the constructor and reused for every first step. If generation fails, the error
     * is only logged and the field stays unset.
     */
    private String ntlmType1Message;

    public NTLMAuthenticator(NTLMAuthConfiguration configuration) {
        this.username = configuration.getUsername();
        this.password = configuration.getPassword();
        this.domain = configuration.getDomain();
        this.workstation = configuration.getWorkstation();
        try {
            this.ntlmType1Message = ntlmEngine.generateType1Msg(domain, workstation);
        } catch (NTLMEngineException e) {
            log.error("Error creating NTLM Type 1 message: {}", e.getMessage());
        }
    }

    @Nullable
    @Override
    public Request authenticate(@Nullable Route route, @NotNull Response response) {
        boolean ntlmAuthenticationRequired = false;
        String ntlmChallenge = null;
        synchronized (this) {
            // Returns every header with this name, so a server offering several schemes is scanned
            // value by value.
            List<String> authentications = response.headers().values(WWW_AUTHENTICATE_HEADER);
            for (String auth : authentications) {
                // Whole-value match that ignores case, whereas the prefix test below is
                // case-sensitive.
                if (auth.equalsIgnoreCase(NTLM_AUTH_HEADER_KEY)) {
                    ntlmAuthenticationRequired = true;
                }
                // Example: "NTLM abc" yields the challenge "abc", since the substring starts at
                // index 4 + 1 = 5. If several values carry a challenge, the last one wins.
                if (auth.startsWith(NTLM_AUTH_HEADER_KEY + " ")) {
                    ntlmChallenge = auth.substring(NTLM_AUTH_HEADER_KEY.length() + 1);
                }
            }
            //Auth 2nd Step: answer the server challenge with a Type 3 message
            if (ntlmChallenge != null) {
                String ntlmType3Message = null;
                try {
                    ntlmType3Message = ntlmEngine.generateType3Msg(username, password, domain, workstation, ntlmChallenge);
                } catch (NTLMEngineException e) {
                    log.error("Error creating NTLM Type 3 message: {}", e.getMessage());
                }
                // header() replaces any Authorization value the original request carried, so a
                // stale Type 1 header is overwritten.
                return response.request().newBuilder()
                        .header(AUTH_HEADER, NTLM_AUTH_HEADER_KEY + " " + ntlmType3Message)
                        .build();
            }

            //Auth 1st Step: send the Type 1 message
            if (ntlmAuthenticationRequired) {
                return response.request().newBuilder()
                        .header(AUTH_HEADER, NTLM_AUTH_HEADER_KEY + " " + ntlmType1Message)
                        .build();
            }
            // Returning null tells OkHttp not to retry and to hand the failing response back to
            // the caller.
            return null;
        }
    }
}
