/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): a set of endpoints of one area (sign-up,
 * balance, ...). Each group adds its paths to the routes; BackendServer lists the groups in one place.
 */
package backend;

public interface EndpointGroup {

	void register(Routes routes);
}
