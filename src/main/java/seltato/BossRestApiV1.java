/*
 * Serves a generated Swagger description of version 1 of the BOSS REST API. A GET builds the
 * document from a fixed list of handler class names and stores it in the inherited data field.
 * POST, PUT and DELETE are rejected as not allowed, and the HTML view comes from a SwaggerPage.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

public class BossRestApiV1 extends RestRequestHandler2
{
    @Override
    protected Set<Integer> getAllowedRequestTypes()
    {
        return ROLES_1;
    }

    @Override
    protected void handleGet(RequestContext ctx, Connection db)
    {
        String title = "SecSign ID BOSS REST Api";
        String basePath = "/rest/boss/v1";
        String apiVersion = "v1";

        // These fully qualified class names are the endpoints that SwaggerDocBuilder is asked to
        // describe, under the base path and version given above.
        String[] classesV1 = {
                "welroren.secsignid.rest.boss.v1.EmailOnboarding",
                "welroren.secsignid.rest.boss.v1.UserStatus",
                "welroren.secsignid.rest.boss.v1.UserData",
                "welroren.secsignid.rest.boss.v1.ResetPassword",
                "welroren.secsignid.rest.boss.v1.TwoStepAuth",
        };

        // The built document replaces the inherited data field wholesale, so nothing set earlier
        // in this request survives.
        data = SwaggerDocBuilder.buildSwaggerDoc(serviceContext, ctx, title, null, apiVersion, basePath, classesV1);
    }

    @Override
    protected void handlePostOrPut(RequestContext ctx, Connection db) throws RestException
    {
        throw methodNotAllowedException();
    }

    @Override
    protected void handleDelete(RequestContext ctx, Connection db) throws RestException
    {
        throw methodNotAllowedException();
    }

    @Override
    public TemplatePage getTemplatePage(RequestContext ctx, Connection db)
    {
        return new SwaggerPage(serviceContext, db);
    }

    @Override
    public StringBuilder getIndexPage()
    {
        // No index page is offered: null is returned here, not an empty builder.
        return null;
    }
}
