/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): one endpoint, answering a request from the
 * server's state.
 */
package backend;

public interface Endpoint {

	Reply handle(Request request);
}
