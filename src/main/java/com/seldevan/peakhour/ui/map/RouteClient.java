package com.seldevan.peakhour.ui.map;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.JsonParsers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/** Road routes between two points, from the backend. */
public final class RouteClient {

    /** A fetched route. */
    public static final class Route {
        public final ArrayList<LatLng> points;

        /**
         * Route length in meters and travel time in seconds, as given.
         */
        public final int meters;
        public final int seconds;

        public Route(ArrayList<LatLng> p, int m, int s) {
            points = p;
            meters = m;
            seconds = s;
        }
    }

    /**
     * GET /route.php?from_lat=&from_lng=&to_lat=&to_lng=, answered with
     * {"data": {"points": [{"lat", "lng"}, ...], "meters", "seconds"}}. Blocks; throws when the
     * request fails or the answer has fewer than two points.
     */
    public static Route fetch(Context ctx, double fromLat, double fromLng, double toLat, double toLng)
            throws IOException, JSONException {
        String json = JsonParsers.get(ctx).client.get("/route.php?from_lat=" + fromLat
                + "&from_lng=" + fromLng + "&to_lat=" + toLat + "&to_lng=" + toLng);
        JSONObject data = new JSONObject(json).getJSONObject("data");
        JSONArray pts = data.getJSONArray("points");
        ArrayList<LatLng> points = new ArrayList<>();
        for (int i = 0; i < pts.length(); i++) {
            JSONObject p = pts.getJSONObject(i);
            points.add(new LatLng(p.getDouble("lat"), p.getDouble("lng")));
        }
        if (points.size() < 2) throw new IOException(ctx.getString(R.string.map_no_route));
        return new Route(points, data.optInt("meters"), data.optInt("seconds"));
    }
}
