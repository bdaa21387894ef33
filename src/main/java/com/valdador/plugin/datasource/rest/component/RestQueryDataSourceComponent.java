/*
 * Declares a REST query data source to the component framework and creates its runtime instances.
 * When the framework runs the method marked @Define, it fills the supplied builder with an id,
 * message keys for the name and description, the REST category, the READ and FILE operations, and
 * a flat list of typed parameters. At run time, datasource turns one set of resolved Parameters
 * into a new RestQueryDataSource. It hands that instance the single AuthorizationService that
 * Spring injected here, so every instance uses the same service object.
 */
package com.valdador.plugin.datasource.rest.component;

import com.valdador.plugin.datasource.rest.component.archive.enums.NewVersionOption;
import com.valdador.plugin.datasource.rest.component.auth.service.AuthorizationService;
import com.valdador.plugin.datasource.rest.component.enums.Categories;
import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.datasource.DataSourceDefinitionBuilder;
import com.valdador.pwfl.datasource.DataSourceInstance;
import com.valdador.pwfl.datasource.DataSourceOperation;
import com.valdador.pwfl.datasource.annotation.DataSource;
import com.valdador.pwfl.datasource.annotation.DataSourceScript;

import org.springframework.beans.factory.annotation.Autowired;

@DataSource
@DataSourceScript("scripts/rest-query-form.js")
public class RestQueryDataSourceComponent {

    /**
     * This field is injected by Spring and is never used by the definition itself. It is passed
     * into every instance that datasource builds, so all of them share this one service.
     */
    @Autowired
    private AuthorizationService authorizationService;

    /**
     * The framework calls this method with a builder to collect the definition. It only describes
     * the data source, and no request or instance state is created here.
     */
    @Define
    public void definition(DataSourceDefinitionBuilder builder) {
        // Every call in the chain returns the builder, and each parameter runs from parameter() to
        // create() before the next one starts. To add a parameter, insert another such block
        // before the lone semicolon. Parameters without optional() are required: httpMethod,
        // contentType, responseContentType, url, the three queryParameters arrays,
        // queryResultColumnsId, queryResultColumnsName, queryResultColumnsPath, splitCharacter and
        // connectionTimeout. Some required ones still have defaults, such as contentType "json",
        // splitCharacter ";" and connectionTimeout 60. The saveAsNewVersion default is the string
        // "NONE", taken from the enum constant's name, so stored values are constant names. The
        // parameters connectionTimeout, filename and fileDescription have no description key.
        builder.id("restQueryDatasource")
                .name("restDatasource.name")
                .description("restDatasource.desc")
                .category(Categories.REST)
                .operations(DataSourceOperation.READ, DataSourceOperation.FILE)
                .parameter().id("authorization").name("restDatasource.parameter.authorization.name").description("restDatasource.parameter.authorization.desc").type(Types.STRING).optional().create()
                .parameter().id("customHeadersKeys").name("restDatasource.parameter.customHeadersKeys.name").description("restDatasource.parameter.customHeadersKeys.desc").type(Types.STRING_ARRAY).optional().create()
                .parameter().id("customHeadersValues").name("restDatasource.parameter.customHeadersValues.name").description("restDatasource.parameter.customHeadersValues.desc").type(Types.STRING_ARRAY).optional().create()
                .parameter().id("httpMethod").name("restDatasource.parameter.httpMethod.name").description("restDatasource.parameter.httpMethod.desc").type(Types.STRING).create()
                .parameter().id("contentType").name("restDatasource.parameter.contentType.name").description("restDatasource.parameter.contentType.desc").type(Types.STRING).defaultValue("json").create()
                .parameter().id("responseContentType").name("restDatasource.parameter.responseContentType.name").description("restDatasource.parameter.responseContentType.desc").type(Types.STRING).defaultValue("json").create()
                .parameter().id("schema").name("restDatasource.parameter.schema.name").description("restDatasource.parameter.schema.desc").type(Types.STRING).optional().create()
                .parameter().id("url").name("restDatasource.parameter.url.name").description("restDatasource.parameter.url.desc").type(Types.STRING).create()
                .parameter().id("queryParametersId").name("restDatasource.parameter.queryParametersId.name").description("restDatasource.parameter.queryParametersId.desc").type(Types.STRING_ARRAY).create()
                .parameter().id("queryParametersName").name("restDatasource.parameter.queryParametersName.name").description("restDatasource.parameter.queryParametersName.desc").type(Types.STRING_ARRAY).create()
                .parameter().id("queryParametersType").name("restDatasource.parameter.queryParametersType.name").description("restDatasource.parameter.queryParametersType.desc").type(Types.STRING_ARRAY).create()
                .parameter().id("queryParametersArrayElement").name("restDatasource.parameter.queryParametersArrayElement.name").description("restDatasource.parameter.queryParametersArrayElement.desc").type(Types.STRING_ARRAY).optional().create()
                .parameter().id("queryResultColumnsId").name("restDatasource.parameter.queryResultColumnsId.name").description("restDatasource.parameter.queryResultColumnsId.desc").type(Types.STRING_ARRAY).create()
                .parameter().id("queryResultColumnsName").name("restDatasource.parameter.queryResultColumnsName.name").description("restDatasource.parameter.queryResultColumnsName.desc").type(Types.STRING_ARRAY).create()
                .parameter().id("queryResultColumnsPath").name("restDatasource.parameter.queryResultColumnsPath.name").description("restDatasource.parameter.queryResultColumnsPath.desc").type(Types.STRING_ARRAY).create()
                .parameter().id("queryResultColumnsType").name("restDatasource.parameter.queryResultColumnsType.name").description("restDatasource.parameter.queryResultColumnsType.desc").type(Types.STRING_ARRAY).optional().create()
                .parameter().id("queryResultColumnsChildNodeName").name("restDatasource.parameter.queryResultColumnsChildNodeName.name").description("restDatasource.parameter.queryResultColumnsChildNodeName.desc").type(Types.STRING_ARRAY).optional().create()
                .parameter().id("splitCharacter").name("restDatasource.parameter.splitCharacter.name").description("restDatasource.parameter.splitCharacter.desc").type(Types.STRING).defaultValue(";").create()
                .parameter().id("connectionTimeout").name("restDatasource.parameter.connectionTimeout.name").type(Types.INTEGER).defaultValue(60).create()
                .parameter().id("documentClass").name("restDatasource.parameter.documentClass.name").description("restDatasource.parameter.documentClass.desc").optional().type(Types.STRING).create()
                .parameter().id("filename").name("restDatasource.parameter.filename.name").optional().type(Types.STRING).create()
                .parameter().id("fileDescription").name("restDatasource.parameter.fileDescription.name").optional().type(Types.STRING).create()
                .parameter().id("documentIndex").name("restDatasource.parameter.documentIndex.name").description("restDatasource.parameter.documentIndex.desc").type(Types.STRING_ARRAY).optional().create()
                .parameter().id("documentIndexValue").name("restDatasource.parameter.documentIndexValue.name").description("restDatasource.parameter.documentIndexValue.desc").type(Types.STRING_ARRAY).optional().create()
                .parameter().id("fileId").name("restDatasource.parameter.fileId.name").description("restDatasource.parameter.fileId.desc").optional().type(Types.STRING).create()
                .parameter().id("processId").name("restDatasource.parameter.processId.name").description("restDatasource.parameter.processId.desc").optional().type(Types.STRING).create()
                .parameter().id("activityId").name("restDatasource.parameter.activityId.name").description("restDatasource.parameter.activityId.desc").optional().type(Types.STRING).create()
                .parameter().id("executeDocumentAction").name("restDatasource.parameter.executeDocumentAction.name").description("restDatasource.parameter.executeDocumentAction.desc").optional().type(Types.BOOLEAN).create()
                .parameter().id("saveAsNewVersion").name("restDatasource.parameter.saveAsNewVersion.name").description("restDatasource.parameter.saveAsNewVersion.desc").type(Types.STRING).optional().defaultValue(NewVersionOption.NONE.name()).create()
                .parameter().id("uploadFileKey").name("restDatasource.parameter.uploadFileKey.name").description("restDatasource.parameter.uploadFileKey.desc").type(Types.STRING_ARRAY).optional().create()
                .parameter().id("uploadFileId").name("restDatasource.parameter.uploadFileId.name").description("restDatasource.parameter.uploadFileId.desc").type(Types.STRING_ARRAY).optional().create()
                .parameter().id("allowUntrustedCertificates").name("restDatasource.parameter.allowUntrustedCertificates.name").description("restDatasource.parameter.allowUntrustedCertificates.desc").type(Types.BOOLEAN).optional().defaultValue(false).create()
                .parameter().id("isLoggingActive").name("restDatasource.parameter.isLoggingActive.name").description("restDatasource.parameter.isLoggingActive.desc").type(Types.BOOLEAN).optional().defaultValue(true).create()
                .parameter().id("statusCodeRegex").name("restDatasource.parameter.statusCodeRegex.name").description("restDatasource.parameter.statusCodeRegex.desc").type(Types.STRING).optional().defaultValue("").create()
        ;
    }

    /**
     * Each call builds a new instance from the given parameters and caches nothing. The definition
     * above declares the parameter ids and types those parameters are expected to carry.
     */
    public DataSourceInstance datasource(Parameters parameters){
        return new RestQueryDataSource(authorizationService, parameters);
    }
}
