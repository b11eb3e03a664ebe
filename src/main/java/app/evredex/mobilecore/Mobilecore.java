/*
 * Entry point to the native core: loading this class runs go.Seq setup and then native _init, and
 * Client's static block calls touch so that this setup happens first. It also offers the core
 * version and a client factory. Its proxy classes let Java call listener and tunnel objects that
 * live on the native side.
 */
package app.evredex.mobilecore;

public abstract class Mobilecore {
	static { go.Seq.touch(); _init(); }
	
	private Mobilecore() {} // uninstantiable
	/**
	 * Empty on purpose; calling it only forces the static initializer to run.
	 */
	public static void touch() {
	}
	
	private static native void _init();

	public static native String version();

	// newClient creates a new Client in the native core.
	public static native Client newClient(String baseURL, String storagePath, String proto, String appVersion, Tunnel tunnel, EventListener events) throws Exception;

	/**
	 * Java view of a native EventListener, tracked by reference number in the same way as Client.
	 */
	private static final class proxyEventListener implements go.Seq.Proxy, EventListener {
		private final int refnum;
		
		@Override public final int incRefnum() {
			go.Seq.incGoRef(refnum, this);
			return refnum;
		}
		
		proxyEventListener(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
		
		@Override public native void onEvent(String event);
	}
	/**
	 * Same scheme for a native Tunnel; start and stop are forwarded to it.
	 */
	private static final class proxyTunnel implements go.Seq.Proxy, Tunnel {
		private final int refnum;
		
		@Override public final int incRefnum() {
			go.Seq.incGoRef(refnum, this);
			return refnum;
		}
		
		proxyTunnel(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
		
		@Override public native void start(String config) throws Exception;
		@Override public native void stop();
	}
}
