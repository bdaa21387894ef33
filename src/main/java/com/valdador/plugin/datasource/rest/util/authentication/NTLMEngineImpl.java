package com.valdador.plugin.datasource.rest.util.authentication;

import org.apache.http.auth.AUTH;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.message.BasicHeader;

/**
 * Hands the NTLM messages to HttpClient's own NTLM code through its public NTLMScheme: the scheme
 * is led through the handshake and the message is taken from the Authorization header it makes.
 */
public class NTLMEngineImpl implements NTLMEngine {

    private static final String NTLM = "NTLM";

    @Override
    public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
        return respond(new NTLMScheme(), new NTCredentials("", "", workstation, domain), NTLM);
    }

    @Override
    public String generateType3Msg(String username, String password, String domain, String workstation,
                                   String challenge) throws NTLMEngineException {
        NTLMScheme scheme = new NTLMScheme();
        NTCredentials credentials = new NTCredentials(username, password, workstation, domain);
        // The scheme answers a server challenge only after it has made the Type 1 message.
        respond(scheme, credentials, NTLM);
        return respond(scheme, credentials, NTLM + " " + challenge);
    }

    private static String respond(NTLMScheme scheme, NTCredentials credentials, String challenge) throws NTLMEngineException {
        try {
            scheme.processChallenge(new BasicHeader(AUTH.WWW_AUTH, challenge));
            return scheme.authenticate(credentials, null).getValue().substring(NTLM.length() + 1);
        } catch (MalformedChallengeException | AuthenticationException e) {
            throw new NTLMEngineException(e.getMessage(), e);
        }
    }
}
