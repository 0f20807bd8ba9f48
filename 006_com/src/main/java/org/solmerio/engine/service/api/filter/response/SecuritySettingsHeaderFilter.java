package org.solmerio.engine.service.api.filter.response;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

/**
 * Filter to add security related HTTP response header.
 */
@Provider
public class SecuritySettingsHeaderFilter implements ContainerResponseFilter {

	@Override
	public void filter(ContainerRequestContext request, ContainerResponseContext response) {
		// These headers are added, not replaced, so a resource that already set one of them sends
		// it twice.
		response.getHeaders().add("X-Content-Type-Options", "nosniff");

		// CSP configures source whitelists: default-src is restricted to 'self',
		// plus some hosts where videos are embedded. unsafe-inline is set for
		// style-src so that embedded CSS code is not blocked.
		response.getHeaders().add("Content-Security-Policy",
				"default-src 'self'; script-src 'self' 'sha256-2pLqxpFKlW+UJrhwO12QBRl47MEqxtex4+0n+UIRANw='; font-src 'self' data:; frame-src 'self' www.youtube.com; img-src 'self' data: https://secure.gravatar.com/; style-src 'self' 'unsafe-inline'");

		// This disables rendering the page if a cross-site scripting attempt is
		// detected.
		response.getHeaders().add("X-XSS-Protection", "1; mode=block");
	}

}
