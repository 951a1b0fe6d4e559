package com.jalvanex.abelib.util;

import android.location.Location;

public class LocationHelper {

	private static final int TEN_SECONDS = 10000;

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 * 
	 * @param newLocation
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 * @return The more accurate and/or timely of the two locations
	 */
	public static Location getBetterLocation(Location newLocation,
			Location currentBestLocation) {
		// The first fix always wins. newLocation is dereferenced below, so it must not be null.
		if (currentBestLocation == null) {
			return newLocation;
		}

		// Fix times are in milliseconds, so TEN_SECONDS is 10000.
		long timeDelta = newLocation.getTime() - currentBestLocation.getTime();

		boolean isSignificantlyNewer = timeDelta > TEN_SECONDS;
		boolean isSignificantlyOlder = timeDelta < -TEN_SECONDS;
		boolean isNewer = timeDelta > 0;

		if (isSignificantlyNewer) {
			// If it's been more than ten seconds since the current location,
			// use the new location
			// because the user has likely moved
			return newLocation;
		} else if (isSignificantlyOlder) {
			// If the new location is more than ten seconds older, it must be
			// worse
			return currentBestLocation;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation
				.getAccuracy());
		// Accuracy is a radius in metres, so smaller is better. The int cast truncates, so 10.4
		// against 10.0 gives 0 and counts as equally accurate.
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// A fix more than 200 m worse is rejected even when it is newer and from the same
		// provider.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(newLocation.getProvider(),
				currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and
		// accuracy
		if (isMoreAccurate) {
			// Inside the ten-second window, a more accurate fix wins even if it is older.
			return newLocation;
		} else if (isNewer && !isLessAccurate) {
			return newLocation;
		} else if (isNewer && !isSignificantlyLessAccurate
				&& isFromSameProvider) {
			return newLocation;
		}
		return currentBestLocation;
	}

	/** Checks whether two providers are the same */
	private static boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

}
