/*
 * Start-up and shutdown hooks for the middleware, as two methods that take no parameters and
 * return nothing.
 */
package jalvoRia;

public interface IMiddlewareManager {
	
	void initializeMiddleware();
	void terminateMiddleware();
	
}
