/*
 * Stand-in for Android's geocoding backend: a Robolectric shadow of the bounded
 * Geocoder.getFromLocationName, which Robolectric leaves unshadowed. It answers from the places of
 * stubs/heidelberg.json, as StubServer's /search does. Install it with @Config(shadows = ...).
 */
package de.renvifen.guideme.stubs;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class GeocoderShadow {
    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults, double south, double west,
            double north, double east) throws Exception {
        List<Address> addresses = new ArrayList<>();
        for (JSONObject p : StubServer.find(name, south, west, north, east)) {
            if (addresses.size() == maxResults)
                break;
            Address a = new Address(Locale.GERMANY);
            a.setLatitude(p.getDouble("lat"));
            a.setLongitude(p.getDouble("lon"));
            a.setAddressLine(0, p.getString("de"));
            a.setAddressLine(1, StubServer.town);
            addresses.add(a);
        }
        return addresses;
    }
}
