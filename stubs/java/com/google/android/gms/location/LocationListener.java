// Stand-in for the old Google Play services location API (no registry serves it in this form).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
