package app.base;

/**
 * Abstract root of the request classes.
 */
public abstract class BaseRequest {

}
