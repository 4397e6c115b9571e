package app.core;

/**
 * Abstract root of the handler classes.
 */
public abstract class AbstractHandler {

}
