// Stand-in for the old Google Play services client API (no registry serves it in this form):
// the result codes the app reads.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
