package ua.milaren.wta;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reverse geocoding over HTTP: GET <service>?latlng=<lat>,<lon> answers JSON whose
 * results[0].formatted_address is the address. The service's base URL is the system property
 * wta.geocoder.url, so a run can point it at another server.
 */
class AddressResolver {
    static final String SERVICE_PROPERTY = "wta.geocoder.url";
    static final String DEFAULT_SERVICE = "https://maps.googleapis.com/maps/api/geocode/json";
    private static final int TIMEOUT_MS = 5000;

    /**
     * Returns the address of the location, or null when it is unset (360), the answer has no
     * result, or the service can't be reached.
     */
    static String FromLocation(Loc loc) {
        if (loc.lat == Loc.NO_LOCATION || loc.lon == Loc.NO_LOCATION)
            return null;
        try {
            String service = System.getProperty(SERVICE_PROPERTY, DEFAULT_SERVICE);
            URL url = new URL(String.format(Locale.US, "%s?latlng=%.6f,%.6f", service, loc.lat, loc.lon));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            try {
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;
                InputStream in = c.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; )
                    body.write(buf, 0, n);
                JSONArray results = new JSONObject(body.toString("UTF-8")).optJSONArray("results");
                if (results == null || results.length() == 0)
                    return null;
                return results.getJSONObject(0).optString("formatted_address", null);
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            Log.d("WTA", "address look-up failed: " + e);
            return null;
        }
    }
}
