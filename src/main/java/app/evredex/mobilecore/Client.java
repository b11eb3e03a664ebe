/*
 * Java handle for a client object held by the native core, identified by an integer reference
 * number registered with go.Seq. Each native method acts on that object, and trackGoRef ties the
 * object to this Java handle.
 */
package app.evredex.mobilecore;

public final class Client implements go.Seq.Proxy {
	static { Mobilecore.touch(); }

	private final int refnum;

	/**
	 * Raises the native reference count for this handle and returns its reference number to the
	 * caller.
	 */
	@Override public final int incRefnum() {
		go.Seq.incGoRef(refnum, this);
		return refnum;
	}
	
	public Client(String baseURL, String storagePath, String proto, String appVersion, Tunnel tunnel, EventListener events) {
		// The core builds the object and returns its reference number, which is then tracked
		// against this handle.
		this.refnum = __NewClient(baseURL, storagePath, proto, appVersion, tunnel, events);
		go.Seq.trackGoRef(refnum, this);
	}

	/**
	 * Wraps a reference number for an object the core already holds.
	 */
	Client(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

	private static native int __NewClient(String baseURL, String storagePath, String proto, String appVersion, Tunnel tunnel, EventListener events);

	public native String state();

	public native void connect(boolean lockdown, boolean multipath);

	public native void disconnect();

	public native String loginStart() throws Exception;

	public native void loginCancel();

	public native boolean isAuthenticated();

	public native void logout();

	public native String checkUpdate(String channel) throws Exception;

	public native void downloadUpdate(String urlStr, String path, String sha256) throws Exception;

	public native void claimPairingToken(String token) throws Exception;

	/**
	 * No fields are compared, so any two Client handles are equal even when their reference
	 * numbers differ; hashCode hashes an empty array, which gives every handle the same value.
	 */
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof Client)) {
			return false;
		}
		return true;
	}

	@Override public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] {});
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Client").append("{");
		return b.append("}").toString();
	}
}
