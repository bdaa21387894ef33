/*
 * Tests each kind of authorization configuration end to end, by saving the configuration on the
 * shared platform context and reading through a datasource instance pointed at the mock server.
 * The recorded requests are then checked in arrival order, so any token or handshake request comes
 * before the data request. The mock server answers strictly in the order responses are enqueued,
 * so a test that needs an extra answer enqueues it before calling query.
 */
package com.valdador.plugin.datasource.rest.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.plugin.datasource.rest.component.auth.domain.ApiKeyConfiguration;
import com.valdador.plugin.datasource.rest.component.auth.domain.BearerTokenConfiguration;
import com.valdador.plugin.datasource.rest.component.auth.domain.NTLMAuthConfiguration;
import com.valdador.plugin.datasource.rest.component.auth.domain.OAuthConfiguration;
import com.valdador.plugin.datasource.rest.component.auth.enums.TokenSource;
import com.valdador.plugin.datasource.rest.component.auth.service.AuthorizationService;

import example.RestQueryExample;

import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;

class AuthorizationTest extends PlatformTest {

    /**
     * Enqueues the empty JSON answer for the data call itself, then creates the instance with the
     * named authorization configuration and reads with the given input. Any answer needed before
     * the data call must already be in the queue, or the token or handshake request would take
     * this one.
     */
    private void query(String authorization, Map<String, String> input, Object... more) throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        Map<String, Object> parameters = parameters(more);
        parameters.put("url", url("/data"));
        parameters.put("authorization", authorization);
        instance(parameters).read(input);
    }

    @Test
    void apiKeyHeaderFillsAuthTokenWithoutChangingTheStoredRow() throws Exception {
        // The value holds a placeholder that the auth-typed input parameter secret fills. The
        // request header carries the filled value, while the configuration read back afterwards
        // still holds the placeholder, so the filling must not write back into the saved
        // configuration.
        RestQueryExample.save(PLATFORM, ApiKeyConfiguration.builder().id("api-header").key("X-Api-Key").value("key-{secret}").build());

        query("api-header", Collections.singletonMap("secret", "abc"), "queryParametersId", list("secret"),
                "queryParametersName", list("Secret"), "queryParametersType", list("auth"));

        assertEquals("key-abc", server.takeRequest().getHeader("X-Api-Key"));
        assertEquals("key-{secret}", ((ApiKeyConfiguration) PLATFORM.getBean(AuthorizationService.class)
                .getConfiguration("api-header")).getValue());
    }

    @Test
    void apiKeyAddedToQuery() throws Exception {
        // With addTo set to query, the key and value go into the query string instead of a header,
        // and the space in v 1 is percent-encoded as %20.
        RestQueryExample.save(PLATFORM, ApiKeyConfiguration.builder().id("api-query").key("k").value("v 1").addTo("query").build());
        query("api-query", Collections.emptyMap());
        assertEquals("/data?k=v%201", server.takeRequest().getPath());
    }

    @Test
    void bearerTokenStaticOrReadFromADataSource() throws Exception {
        RestQueryExample.save(PLATFORM, BearerTokenConfiguration.builder().id("bearer-static").token("t-0")
                .tokenSource(TokenSource.STATIC).build());
        query("bearer-static", Collections.emptyMap());
        assertEquals("Bearer t-0", server.takeRequest().getHeader("Authorization"));

        // With the DATASOURCE source, the token comes from a second read of the same REST
        // datasource, built from these JSON parameters, whose single column takes $.token from the
        // answer.
        RestQueryExample.save(PLATFORM, BearerTokenConfiguration.builder().id("bearer-datasource")
                .tokenSource(TokenSource.DATASOURCE).datasourceId(RestQueryExample.DATASOURCE_ID)
                .datasourceParameters("{\"httpMethod\": \"GET\", \"url\": \"" + url("/token") + "\", \"queryParametersId\": [],"
                        + " \"queryParametersName\": [], \"queryParametersType\": [], \"queryResultColumnsId\": [\"token\"],"
                        + " \"queryResultColumnsName\": [\"Token\"], \"queryResultColumnsPath\": [\"$.token\"],"
                        + " \"queryResultColumnsType\": [\"string\"]}").build());
        // Enqueued before query adds its own answer, so the token call to /token receives
        // {"token": "t-1"} and the data call receives {}. That gives two requests, checked in this
        // order.
        server.enqueue(new MockResponse().setBody("{\"token\": \"t-1\"}"));
        query("bearer-datasource", Collections.emptyMap());
        assertEquals("/token", server.takeRequest().getPath());
        assertEquals("Bearer t-1", server.takeRequest().getHeader("Authorization"));
    }

    @Test
    void ntlmHandshakeSendsType1ThenType3() throws Exception {
        RestQueryExample.save(PLATFORM, NTLMAuthConfiguration.builder().id("ntlm").username("user").password("pass")
                .domain("DOMAIN").workstation("HOST").build());
        byte[] type2 = new byte[48];
        System.arraycopy("NTLMSSP\0".getBytes("US-ASCII"), 0, type2, 0, 8);
        type2[8] = 2;
        type2[16] = 48;
        type2[20] = 0x01; // Unicode
        type2[21] = 0x02; // NTLM
        type2[24] = 7; // challenge
        type2[44] = 48;
        // Three answers are queued in total: a bare NTLM 401, a 401 carrying the challenge built
        // above, and the {} that query adds. The client therefore sends three requests: the first
        // with no Authorization header, then type 1 and then type 3, which the test recognises by
        // their encoded prefixes.
        server.enqueue(new MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "NTLM"));
        server.enqueue(new MockResponse().setResponseCode(401)
                .addHeader("WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(type2)));

        query("ntlm", Collections.emptyMap());

        assertEquals(null, server.takeRequest().getHeader("Authorization"));
        assertTrue(server.takeRequest().getHeader("Authorization").startsWith("NTLM TlRMTVNTUAAB"));
        assertTrue(server.takeRequest().getHeader("Authorization").startsWith("NTLM TlRMTVNTUAAD"));
    }

    @Test
    void oauthClientCredentialsInBasicHeaderAndTokenAsBearer() throws Exception {
        // With clientAuthentication set to header, the client id and secret go in a Basic header.
        // The form body carries only the grant type, scope and resource.
        RestQueryExample.save(PLATFORM, OAuthConfiguration.builder().id("oauth-header").grantType("client_credentials")
                .accessTokenUrl(url("/oauth")).clientId("id").clientSecret("secret").scope("read").resource("api")
                .clientAuthentication("header").build());
        server.enqueue(new MockResponse().setBody("{\"access_token\": \"a-1\"}"));

        query("oauth-header", Collections.emptyMap());

        RecordedRequest tokenRequest = server.takeRequest();
        assertEquals("Basic aWQ6c2VjcmV0", tokenRequest.getHeader("Authorization"));
        assertEquals("grant_type=client_credentials&scope=read&resource=api", tokenRequest.getBody().readUtf8());
        assertEquals("Bearer a-1", server.takeRequest().getHeader("Authorization"));
    }

    @Test
    void oauthPasswordGrantInBodyOrStoredTokenGoToQuery() throws Exception {
        // With clientAuthentication set to body, there is no Basic header, and the client id and
        // secret join the password-grant fields in the form body. With addTo set to query, the
        // token goes out as access_token in the query string.
        RestQueryExample.save(PLATFORM, OAuthConfiguration.builder().id("oauth-body").grantType("password")
                .accessTokenUrl(url("/oauth")).username("u").password("p").clientId("id").clientSecret("s")
                .clientAuthentication("body").addTo("query").build());
        server.enqueue(new MockResponse().setBody("{\"access_token\": \"a-2\"}"));
        query("oauth-body", Collections.emptyMap());
        RecordedRequest tokenRequest = server.takeRequest();
        assertEquals(null, tokenRequest.getHeader("Authorization"));
        assertEquals("grant_type=password&username=u&password=p&client_id=id&client_secret=s", tokenRequest.getBody().readUtf8());
        assertEquals("/data?access_token=a-2", server.takeRequest().getPath());

        // A configuration that already holds a token makes no token request. Only the {} answer is
        // queued, and the single recorded request is the data call carrying a-3.
        RestQueryExample.save(PLATFORM, OAuthConfiguration.builder().id("oauth-stored").token("a-3").addTo("query").build());
        query("oauth-stored", Collections.emptyMap());
        assertEquals("/data?access_token=a-3", server.takeRequest().getPath());
    }

    @Test
    void unknownConfigurationIsNamed() {
        // query enqueues its answer before the instance refuses the unknown id, so the refusal
        // comes with no request made. The message names the missing configuration id.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> query("nope", Collections.emptyMap()));
        assertEquals("Authorization configuration not found: nope", refused.getMessage());
    }
}
