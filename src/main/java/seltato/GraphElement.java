package seltato;

/**
 * A structured JSON value, a {@link JsonObject} or a {@link JsonArray}, as the Graph API and the
 * other JSON services answer with. Scalar values stay String, Number, Boolean or null.
 */
public interface GraphElement {
}
