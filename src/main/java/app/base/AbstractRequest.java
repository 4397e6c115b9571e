package app.base;

/**
 * Abstract Request. Subclasses {@link BaseRequest}.
 */
public abstract class AbstractRequest extends BaseRequest {

}
