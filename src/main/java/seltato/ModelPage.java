/*
 * Wraps a prebuilt response model as a page, using its template name as pattern and no connection.
 */
package seltato;

public class ModelPage extends TemplatePage {

    private HttpResponse model;

    public ModelPage(SecSignWebHandler request, HttpResponse model) {
        super(request, model.getTemplateName(), null);
        this.model = model;
    }

    @Override
    public HttpResponse getModel() {
        return model;
    }
}
