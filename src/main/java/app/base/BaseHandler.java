package app.base;

import app.core.AbstractHandler;

/**
 * Abstract BaseHandler. Subclasses {@link AbstractHandler}.
 */
public abstract class BaseHandler extends AbstractHandler {

}
