// Stand-in for the native core's entry points (app.evredex.mobilecore.Mobilecore's native methods), a Go
// library that is not in this repo: a Robolectric shadow, registered in robolectric.properties.
package app.evredex.stubs;

import app.evredex.mobilecore.Client;
import app.evredex.mobilecore.EventListener;
import app.evredex.mobilecore.Mobilecore;
import app.evredex.mobilecore.Tunnel;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Mobilecore.class)
public class ShadowMobilecore {
	/**
	 * Empty here; gomobile's generated _init registers the Go package natively.
	 */
	@Implementation
	protected static void _init() {}

	@Implementation
	protected static Client newClient(String baseURL, String storagePath, String proto, String appVersion, Tunnel tunnel, EventListener events) {
		return new Client(baseURL, storagePath, proto, appVersion, tunnel, events);
	}
}
