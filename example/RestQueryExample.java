/*
 * Runs the plug-in's REST data source from the command line inside a Spring context and prints
 * what it returns. Without an argument it prints each registered definition. With a file it stores
 * the listed authorization configurations in the database and hands the document classes to the
 * archive store. It does both before any run, because runs look those configurations and classes
 * up. Each run then gets a fresh data source instance from the registry, and its result is printed
 * as JSON.
 */
package example;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.valdador.plugin.datasource.rest.component.auth.domain.ApiKeyConfiguration;
import com.valdador.plugin.datasource.rest.component.auth.domain.AuthorizationConfiguration;
import com.valdador.plugin.datasource.rest.component.auth.domain.BearerTokenConfiguration;
import com.valdador.plugin.datasource.rest.component.auth.domain.NTLMAuthConfiguration;
import com.valdador.plugin.datasource.rest.component.auth.domain.OAuthConfiguration;
import com.valdador.plugin.datasource.rest.component.auth.enums.AuthorizationType;
import com.valdador.pwfl.archive.ArchiveStore;
import com.valdador.pwfl.datasource.DataSourceDefinitionBuilder;
import com.valdador.pwfl.datasource.DataSourceInstance;
import com.valdador.pwfl.datasource.DataSourceRegistry;

import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Plays the platform: a Spring context scanning the plug-in and the platform stand-in in stubs/,
 * with Hibernate on an in-memory H2 database as the platform's database.
 * With no argument it prints the registered definitions. With a JSON file
 * {"authorizations": [...], "documentClasses": {...}, "runs": [{"operation", "parameters", "input"}]}
 * it runs each run in order and prints its result, or "error: " and the message.
 */
public class RestQueryExample {

    public static final String DATASOURCE_ID = "restQueryDatasource";
    /**
     * Pretty printing and serializeNulls make empty cells and null defaults show as null instead
     * of vanishing. LONG_OR_DOUBLE reads a JSON 30 in parameters as Long 30 rather than Gson's
     * default Double 30.0, and a JSON 1.5 as Double.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    @Configuration
    @ComponentScan({"com.valdador.plugin", "com.valdador.pwfl"})
    public static class Platform {

        @Bean
        public EntityManagerFactory entityManagerFactory() {
            // hbm2ddl "create" builds the tables for the five listed entity classes when the
            // factory is built. DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between
            // entity managers, so rows committed by save stay visible to later lookups.
            // NON_KEYWORDS=VALUE lets VALUE be used as an identifier. Hibernate's SessionFactory
            // is itself an EntityManagerFactory.
            return new org.hibernate.cfg.Configuration()
                    .addAnnotatedClass(AuthorizationConfiguration.class)
                    .addAnnotatedClass(ApiKeyConfiguration.class)
                    .addAnnotatedClass(BearerTokenConfiguration.class)
                    .addAnnotatedClass(NTLMAuthConfiguration.class)
                    .addAnnotatedClass(OAuthConfiguration.class)
                    .setProperty("hibernate.connection.url", "jdbc:h2:mem:platform;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE")
                    .setProperty("hibernate.hbm2ddl.auto", "create")
                    .buildSessionFactory();
        }
    }

    public static void main(String[] args) throws Exception {
        // Try-with-resources closes the context, and with it the session factory, after the last
        // run or after a failure.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Platform.class)) {
            DataSourceRegistry registry = context.getBean(DataSourceRegistry.class);
            if (args.length == 0) {
                registry.getDefinitions().forEach(definition -> System.out.println(GSON.toJson(describe(definition, registry))));
                return;
            }
            JsonObject file;
            try (Reader reader = new FileReader(args[0])) {
                file = JsonParser.parseReader(reader).getAsJsonObject();
            }
            if (file.has("authorizations")) {
                for (JsonElement authorization : file.getAsJsonArray("authorizations")) {
                    // The "type" member picks the entity class, and Gson then fills that class's
                    // fields from the same JSON object. An unknown type makes valueOf throw;
                    // nothing catches it here, so the whole program stops before any run.
                    save(context, GSON.fromJson(authorization, configurationClass(authorization.getAsJsonObject().get("type").getAsString())));
                }
            }
            if (file.has("documentClasses")) {
                Map<String, List<String>> documentClasses = GSON.fromJson(file.get("documentClasses"),
                        new TypeToken<Map<String, List<String>>>() { }.getType());
                // Each entry is passed to addDocumentClass as its key and its list of strings.
                documentClasses.forEach(context.getBean(ArchiveStore.class)::addDocumentClass);
            }
            int number = 0;
            // "runs" is required: without it getAsJsonArray yields null and the loop fails with a
            // NullPointerException.
            for (JsonElement element : file.getAsJsonArray("runs")) {
                JsonObject run = element.getAsJsonObject();
                String operation = run.get("operation").getAsString();
                System.out.println("run " + ++number + " (" + operation + "):");
                // The catch is per run, so a failing run prints its error and the later runs still
                // execute.
                try {
                    // A new instance is created for every run from that run's parameters, so no
                    // state carries over from one run to the next.
                    DataSourceInstance instance = registry.create(DATASOURCE_ID,
                            GSON.fromJson(run.get("parameters"), new TypeToken<Map<String, Object>>() { }.getType()));
                    // A run without "input" gets an empty map rather than null.
                    Map<String, String> input = run.has("input")
                            ? GSON.fromJson(run.get("input"), new TypeToken<Map<String, String>>() { }.getType()) : new HashMap<>();
                    // Only the exact operation "FILE" archives the answer; any other operation
                    // name reads rows.
                    System.out.println(GSON.toJson("FILE".equals(operation) ? instance.file(input) : instance.read(input)));
                } catch (Exception e) {
                    System.out.println("error: " + e.getMessage());
                }
            }
        }
    }

    /** Stores an entity in the platform's database. */
    public static void save(ApplicationContext platform, Object entity) {
        // Each save uses its own entity manager and transaction. The commit comes before close, so
        // the row is in the database before any data source looks it up.
        EntityManager entityManager = platform.getBean(EntityManagerFactory.class).createEntityManager();
        entityManager.getTransaction().begin();
        entityManager.persist(entity);
        entityManager.getTransaction().commit();
        entityManager.close();
    }

    /**
     * The AuthorizationType constant decides the entity class. OAUTH2, the only constant left
     * after the three cases, falls to the default.
     */
    private static Class<? extends AuthorizationConfiguration> configurationClass(String type) {
        switch (AuthorizationType.valueOf(type)) {
            case API_KEY:
                return ApiKeyConfiguration.class;
            case BEARER_TOKEN:
                return BearerTokenConfiguration.class;
            case NTLM:
                return NTLMAuthConfiguration.class;
            default:
                return OAuthConfiguration.class;
        }
    }

    /** The definition as the platform shows it, names and descriptions in English. */
    private static Map<String, Object> describe(DataSourceDefinitionBuilder definition, DataSourceRegistry registry) {
        // LinkedHashMap keeps the keys in insertion order, so the printed JSON always lists id,
        // name, description, category, operations and parameters in that order.
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("id", definition.getId());
        // The definition holds message keys; registry.message turns them into the English text
        // shown.
        shown.put("name", registry.message(definition.getName()));
        shown.put("description", registry.message(definition.getDescription()));
        shown.put("category", definition.getCategory());
        shown.put("operations", definition.getOperations());
        List<Map<String, Object>> parameters = definition.getParameters().stream().map(parameter -> {
            Map<String, Object> shownParameter = new LinkedHashMap<>();
            shownParameter.put("id", parameter.getId());
            shownParameter.put("name", registry.message(parameter.getName()));
            shownParameter.put("description", registry.message(parameter.getDescription()));
            shownParameter.put("type", parameter.getType());
            shownParameter.put("optional", parameter.isOptional());
            // A parameter without a default prints "default": null, because GSON serializes nulls.
            shownParameter.put("default", parameter.getDefaultValue());
            return shownParameter;
        }).collect(Collectors.toList());
        shown.put("parameters", parameters);
        return shown;
    }
}
