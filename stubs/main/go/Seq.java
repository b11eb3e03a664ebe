// Stand-in for the Go mobile binding runtime (go.Seq) that the generated app.evredex.mobilecore classes
// call. The native core is not in this repo, so reference counting across the boundary has no work to do.
package go;

public final class Seq {
	public interface Proxy {
		int incRefnum();
	}

	public static void touch() {}

	/**
	 * Empty here; gomobile's Seq passes this count to the Go side.
	 */
	public static void incGoRef(int refnum, Proxy proxy) {}

	public static void trackGoRef(int refnum, Proxy proxy) {}
}
