// Stand-in for the device's TUN interface and its always-on VPN settings: Robolectric shadows, registered
// in robolectric.properties. Under Robolectric, VpnService.Builder's addAddress/addRoute throw and
// establish() gives null; here establish() gives the read end of a pipe, and appSide is where a run
// writes what apps send into the TUN. Device lets a run set the system's always-on and lockdown state.
package app.evredex.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
	public static volatile ParcelFileDescriptor appSide;

	@RealObject private VpnService.Builder real;

	/**
	 * Unchecked here; Android rejects a bad address or prefix length.
	 */
	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		return real;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		return real;
	}

	/**
	 * Always a new pipe here; Android gives null unless the app is prepared.
	 */
	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
		appSide = pipe[1];
		return pipe[0];
	}

	@Implements(VpnService.class)
	public static class Device extends ShadowVpnService {
		public static volatile boolean alwaysOn, lockdown;

		@Implementation
		protected boolean isAlwaysOn() {
			return alwaysOn;
		}

		@Implementation
		protected boolean isLockdownEnabled() {
			return lockdown;
		}
	}
}
