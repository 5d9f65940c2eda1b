package com.gallanex.kit.stubs;

import android.location.Address;
import android.location.Geocoder;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Geocoder service, which lives outside this machine. This Robolectric shadow of
 * android.location.Geocoder answers getFromLocationName from a short list of real cities and
 * places kept beside it (places.tsv in stubs/resources), so the Agenda's city and place searches
 * return the rows whose name holds every word of the query, and nothing when none does. It is
 * registered for the tests and the start in src/test/resources/robolectric.properties.
 */
@Implements(Geocoder.class)
public class ShadowKitGeocoder {
    private static List<Address> places;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        String[] words = locationName.trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<Address> found = new ArrayList<>();
        for (Address place : places()) {
            String name = place.getFeatureName().toLowerCase(Locale.ROOT);
            if (found.size() < maxResults && Arrays.stream(words).allMatch(name::contains)) {
                found.add(place);
            }
        }
        return found;
    }

    @Implementation(minSdk = 33)
    protected void getFromLocationName(String locationName, int maxResults, Geocoder.GeocodeListener listener) {
        listener.onGeocode(getFromLocationName(locationName, maxResults));
    }

    // Columns: name, street, locality, admin area, country, country code, latitude, longitude,
    // address line. The first line names them.
    private static synchronized List<Address> places() {
        if (places != null) return places;
        List<Address> rows = new ArrayList<>();
        try (InputStream stream = ShadowKitGeocoder.class.getResourceAsStream("places.tsv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            reader.readLine();
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isEmpty()) continue;
                String[] cell = line.split("\t", -1);
                Address address = new Address(Locale.ENGLISH);
                address.setFeatureName(cell[0]);
                if (!cell[1].isEmpty()) address.setThoroughfare(cell[1]);
                address.setLocality(cell[2]);
                address.setAdminArea(cell[3]);
                address.setCountryName(cell[4]);
                address.setCountryCode(cell[5]);
                address.setLatitude(Double.parseDouble(cell[6]));
                address.setLongitude(Double.parseDouble(cell[7]));
                address.setAddressLine(0, cell[8]);
                rows.add(address);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        places = rows;
        return places;
    }
}
