package app.base;

/**
 * Abstract Request. Subclasses {@link AbstractRequest}.
 */
public abstract class AbstractJsonRequest extends AbstractRequest {

}
