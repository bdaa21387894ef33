/*
 * Tests the read operation against the mock server, from the registered definition through request
 * building to turning JSON or XML answers into rows of typed values. Each test enqueues one
 * answer, creates an instance through the registry as the platform does, and checks the returned
 * rows or the recorded request. Input parameters fill placeholders according to their type (url,
 * header or body). Body parameters fill either a JSON schema template or a form body, depending on
 * the content type.
 */
package com.valdador.plugin.datasource.rest.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.valdador.pwfl.datasource.DataSourceDefinitionBuilder;
import com.valdador.pwfl.datasource.DataSourceOperation;
import com.valdador.pwfl.datasource.DataSourceRegistry;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;

class ReadOperationTest extends PlatformTest {

    @Test
    void definitionIsRegisteredWithEnglishNames() {
        DataSourceRegistry registry = PLATFORM.getBean(DataSourceRegistry.class);
        // Takes the first registered definition. It checks the id, the category, the two
        // operations and a count of 34 parameters, then asks the registry for every parameter's
        // message; only the url name is compared by value.
        DataSourceDefinitionBuilder definition = registry.getDefinitions().iterator().next();
        assertEquals("restQueryDatasource", definition.getId());
        assertEquals("REST", String.valueOf(definition.getCategory()));
        assertEquals(Arrays.asList(DataSourceOperation.READ, DataSourceOperation.FILE), definition.getOperations());
        assertEquals(34, definition.getParameters().size());
        definition.getParameters().forEach(parameter -> registry.message(parameter.getName()));
        assertEquals("URL", registry.message("restDatasource.parameter.url.name"));
    }

    @Test
    void readsRowsFromJsonAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"people\": [{\"name\": \"Ann\", \"age\": 31, \"score\": 1.5},"
                + " {\"name\": \"Bob\", \"age\": 42, \"score\": 2}], \"active\": \"true\"}"));

        // The name column takes each element of $.people[*] and reads its name child. The other
        // columns read values directly from their paths. Each column contributes one value per row
        // in order.
        List<Map<String, Object>> rows = instance(parameters("url", url("/people"),
                "queryResultColumnsId", list("name", "age", "score", "active"),
                "queryResultColumnsName", list("Name", "Age", "Score", "Active"),
                "queryResultColumnsPath", list("$.people[*]", "$.people[*].age", "$.people[*].score", "$.active"),
                "queryResultColumnsType", list("string", "integer", "float", "boolean"),
                "queryResultColumnsChildNodeName", list("name", "", "", ""))).read(Collections.emptyMap());

        // Types convert the raw values: integer gives Long (31L) and float gives Double, so a JSON
        // 2 becomes 2.0. $.active yields a single value, so only the first row gets true and the
        // second gets null.
        assertEquals(Arrays.asList(row("name", "Ann", "age", 31L, "score", 1.5, "active", true),
                row("name", "Bob", "age", 42L, "score", 2.0, "active", null)), rows);
        assertEquals("GET", server.takeRequest().getMethod());
    }

    @Test
    void schemaTemplateFillsStringPrimitiveAndArraySlots() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        Map<String, String> input = new HashMap<>();
        input.put("name", "Ann \"A\"");
        input.put("age", "31");
        input.put("id", "1;2");
        input.put("label", "a;b");

        // A quoted slot receives the string with its quotes escaped, and an unquoted slot receives
        // the raw value, so age becomes the number 31. Parameters with an array element path are
        // split on ";" by default, so "1;2" and "a;b" produce two items: id 1 with label a, and id
        // 2 with label b.
        instance(parameters("httpMethod", "POST", "url", url("/"),
                "schema", "{ \"name\" : \"{name}\", \"age\": {age}, \"items\": [{\"id\": {id}, \"label\": \"{label}\"}]}",
                "queryParametersId", list("name", "age", "id", "label"), "queryParametersName", list("N", "A", "I", "L"),
                "queryParametersType", list("body", "body", "body", "body"),
                "queryParametersArrayElement", list("", "", "$.items", "$.items"))).read(input);

        RecordedRequest request = server.takeRequest();
        // Both sides are parsed before comparing, so whitespace and key order in the sent body do
        // not matter.
        assertEquals(JsonParser.parseString("{\"name\": \"Ann \\\"A\\\"\", \"age\": 31,"
                + " \"items\": [{\"id\": 1, \"label\": \"a\"}, {\"id\": 2, \"label\": \"b\"}]}"), JsonParser.parseString(request.getBody().readUtf8()));
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
    }

    @Test
    void emptyPrimitiveSlotIsNullAndSplitCharacterIsLiteral() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        Map<String, String> input = new HashMap<>();
        input.put("age", "");
        input.put("id", "10|20");

        // The empty age fills its unquoted slot as null. The split character is taken literally:
        // "10|20" splits into 10 and 20, whereas a regex split on "|" would split between every
        // character.
        instance(parameters("httpMethod", "POST", "url", url("/"), "splitCharacter", "|",
                "schema", "{\"age\": {age}, \"items\": [{\"id\": {id}}]}",
                "queryParametersId", list("age", "id"), "queryParametersName", list("A", "I"),
                "queryParametersType", list("body", "body"), "queryParametersArrayElement", list("", "$.items"))).read(input);

        assertEquals(JsonParser.parseString("{\"age\": null, \"items\": [{\"id\": 10}, {\"id\": 20}]}"),
                JsonParser.parseString(server.takeRequest().getBody().readUtf8()));
    }

    @Test
    void formUrlencodedBodyCarriesEveryParameter() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        Map<String, String> input = new HashMap<>();
        input.put("q", "abc");
        input.put("n", "5");

        // With formUrlencoded, every body parameter becomes a field, giving q=abc&n=5 in parameter
        // order, under the PUT method.
        instance(parameters("httpMethod", "PUT", "url", url("/"), "contentType", "formUrlencoded",
                "queryParametersId", list("q", "n"), "queryParametersName", list("Q", "N"),
                "queryParametersType", list("body", "body"))).read(input);

        RecordedRequest request = server.takeRequest();
        assertEquals("PUT", request.getMethod());
        assertEquals("q=abc&n=5", request.getBody().readUtf8());
    }

    @Test
    void urlAndHeaderTokensTakeTheirOwnParameters() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        Map<String, String> input = new HashMap<>();
        input.put("id", "7");
        input.put("tenant", "acme");

        // A placeholder is filled only where its parameter's type applies. The url-typed id fills
        // {id} in the url, and the header-typed tenant fills {tenant} in the header. So the url
        // keeps {tenant} and the header keeps {id}.
        instance(parameters("url", url("/items/{id}?t={tenant}"),
                "customHeadersKeys", list("X-Tenant"), "customHeadersValues", list("tenant-{tenant}-{id}"),
                "queryParametersId", list("id", "tenant"), "queryParametersName", list("Id", "Tenant"),
                "queryParametersType", list("url", "header"))).read(input);

        RecordedRequest request = server.takeRequest();
        assertEquals("/items/7?t={tenant}", request.getPath());
        assertEquals("tenant-acme-{id}", request.getHeader("X-Tenant"));
    }

    @Test
    void xmlAnswerWithChildNodeName() throws Exception {
        server.enqueue(new MockResponse().setBody("<list><item><name>Ann</name><age>31</age></item>"
                + "<item><age>42</age><name>Bob</name></item></list>"));

        // /list/item with the child name picks each item's name element by name, so Bob's reversed
        // child order still gives Bob. The age values come from their own path and become Long.
        List<Map<String, Object>> rows = instance(parameters("url", url("/"), "responseContentType", "xml",
                "queryResultColumnsId", list("name", "age"), "queryResultColumnsName", list("Name", "Age"),
                "queryResultColumnsPath", list("/list/item", "/list/item/age"), "queryResultColumnsType", list("string", "integer"),
                "queryResultColumnsChildNodeName", list("name", ""))).read(Collections.emptyMap());

        assertEquals(Arrays.asList(row("name", "Ann", "age", 31L), row("name", "Bob", "age", 42L)), rows);
    }

    @Test
    void statusCodeMustMatchTheRegexOrBe2xx() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201).setBody("created"));
        // A statusCodeRegex of 200 refuses 201 with an IOException whose message carries both the
        // code and the body.
        IOException refused = assertThrows(IOException.class,
                () -> instance(parameters("url", url("/"), "statusCodeRegex", "200")).read(Collections.emptyMap()));
        assertTrue(refused.getMessage().contains("201") && refused.getMessage().contains("created"), refused.getMessage());

        server.enqueue(new MockResponse().setResponseCode(404).setBody("{}"));
        // The regex 404 accepts the 404. With no columns configured, the {} answer gives an empty
        // list.
        assertEquals(Collections.emptyList(), instance(parameters("url", url("/"), "statusCodeRegex", "404")).read(Collections.emptyMap()));

        server.enqueue(new MockResponse().setResponseCode(500).setBody("{}"));
        // With no regex set, only 2xx codes pass, so 500 is refused.
        assertThrows(IOException.class, () -> instance(parameters("url", url("/"))).read(Collections.emptyMap()));
    }

    @Test
    void missingRequiredParameterIsRefusedById() {
        // Refused when the instance is created, before any request, with a message naming the
        // missing url parameter.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> instance(parameters()));
        assertTrue(refused.getMessage().contains("url"), refused.getMessage());
    }

    /**
     * Builds an expected row from alternating ids and values. Map equality ignores key order, so
     * the comparison with read rows does not depend on insertion order.
     */
    static Map<String, Object> row(Object... idsAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < idsAndValues.length; i += 2) {
            row.put((String) idsAndValues[i], idsAndValues[i + 1]);
        }
        return row;
    }
}
