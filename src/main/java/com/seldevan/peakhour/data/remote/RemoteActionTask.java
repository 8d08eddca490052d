/*
 * Runs one of four actions on two untyped arguments, chosen by kind. It posts a supplier
 * registration, posts a quote request and returns its receipt, resolves a place name to a latitude
 * and longitude, or turns a picked image into a downscaled, upright JPEG encoded as Base64. Each
 * branch casts first and second to the types its kind needs, so a wrong pairing fails with
 * ClassCastException only when call runs. The place lookup reads the "peakhour_prefs" preferences,
 * where a saved location is stored as raw double bits in long entries; it is used both as a
 * shortcut and as a fallback.
 */
package com.seldevan.peakhour.data.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.UserPrefs;
import com.seldevan.peakhour.data.model.QuoteReceipt;
import com.seldevan.peakhour.data.model.QuoteRequest;
import com.seldevan.peakhour.data.model.SupplierApplication;
import com.seldevan.peakhour.ui.checkout.Proof;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tasks on two objects: supplier registration, quote submission, place
 * geocoding and payment proof image encoding.
 */
public final class RemoteActionTask implements Callable {
    /**
     * first and second are cast by kind. 0 and 2 take the client and a SupplierApplication or
     * QuoteRequest. 3 takes Context and place name. Any other kind
     * takes Context and image Uri.
     */
    public RemoteActionTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object call() throws IOException, JSONException {
        switch (kind) {
            case 0:
                // Uses request with an explicit method because the reply body is needed;
                // JsonParsers.application builds the result from the raw reply text.
                return JsonParsers.application(((RemoteRepository) first).request("POST", "/supplier_register.php", ((SupplierApplication) second).toJson().toString()));
            case 2: {
                QuoteRequest request = (QuoteRequest) second;
                // This base body always holds the same twelve fields; the optional fields below
                // are added only when their conditions hold.
                JSONObject body = new JSONObject().put("supplier_id", request.supplierId).put("supplier_name", request.supplierName).put("product_id", request.productId).put("product_name", request.productName).put("unit", request.unit).put("quantity", request.quantity).put("unit_price", request.unitPrice).put("delivery", request.delivery).put("address", request.address).put("buyer_name", request.buyerName).put("buyer_phone", request.buyerPhone).put("notes", request.notes);
                // A point of 0,0 counts as unset, so pickup orders, and deliveries whose latitude
                // and longitude are both 0, send no dest fields.
                if (request.delivery && (request.destLat != 0.0d || request.destLng != 0.0d)) {
                    body.put("dest_lat", request.destLat).put("dest_lng", request.destLng);
                }
                // The payment fields travel together and only when a payment type is set;
                // paymentType, proofBase64 and proofFrom must not be null here.
                if (!request.paymentType.isEmpty()) {
                    body.put("payment_type", request.paymentType).put("payment_method", request.paymentMethod).put("payment_ref", request.paymentRef);
                    // An inline proof image takes precedence over proof_from, so at most one of
                    // the two is sent.
                    if (!request.proofBase64.isEmpty()) {
                        body.put("proof_image", request.proofBase64);
                    } else if (!request.proofFrom.isEmpty()) {
                        body.put("proof_from", request.proofFrom);
                    }
                }
                // The reply must hold a "data" object or getJSONObject throws JSONException; a
                // missing id gives an empty string in the receipt.
                JSONObject reply = new JSONObject(((RemoteRepository) this.first).request("POST", "/quote.php", body.toString())).getJSONObject("data");
                return new QuoteReceipt(reply.optString("id"));
            }
            case 3: {
                Context context = (Context) this.first;
                String place = (String) this.second;
                SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("peakhour_prefs", Context.MODE_PRIVATE);
                // A saved location for the same place name wins over geocoding.
                if (prefs.contains("loc_lat") && prefs.contains("loc_lng") && place.equals(prefs.getString("loc_name", ""))) {
                    // The coordinates are stored as the long bit patterns of doubles, so they are
                    // read back with longBitsToDouble; the 0L defaults are never used because both
                    // keys were checked just above.
                    return new double[]{Double.longBitsToDouble(prefs.getLong("loc_lat", 0L)), Double.longBitsToDouble(prefs.getLong("loc_lng", 0L))};
                }
                try {
                    if (Geocoder.isPresent()) {
                        // The query adds the saved city, or the first UserPrefs.CITIES entry when
                        // none is saved, and the country name, and asks for at most one match.
                        List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocationName(place + ", " + prefs.getString("city", UserPrefs.CITIES[0]) + ", Zimbabwe", 1);
                        if (found != null && !found.isEmpty()) {
                            return new double[]{found.get(0).getLatitude(), found.get(0).getLongitude()};
                        }
                    }
                } catch (Exception e) {
                    // geocoding is best effort; fall back to the saved location below
                }
                // Reached when no geocoder is present, nothing matches or the lookup throws; the
                // saved location is then used even if its name differs from place.
                if (prefs.contains("loc_lat") && prefs.contains("loc_lng")) {
                    return new double[]{Double.longBitsToDouble(prefs.getLong("loc_lat", 0L)), Double.longBitsToDouble(prefs.getLong("loc_lng", 0L))};
                }
                // With no known location the caller gets 0,0, the same point the quote branch
                // treats as unset.
                return new double[]{0.0d, 0.0d};
            }
            default: {
                Context context = (Context) this.first;
                Uri uri = (Uri) this.second;
                // This first pass decodes only the dimensions, so no pixel memory is allocated;
                // the stream is used up afterwards, which is why the image is opened again for the
                // real decode.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    if (in == null) {
                        throw new IOException("unreadable");
                    }
                    BitmapFactory.decodeStream(in, null, bounds);
                }
                // Input that is not a decodable image leaves the bounds at zero or less and is
                // reported as unreadable.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    throw new IOException("unreadable");
                }
                // Double the sample size while the longer side stays at least 1280 px.
                int sampleSize = 1;
                // Example: for a 4000x3000 image, 4000/2 = 2000 >= 1280 gives a size of 2, then
                // 4000/4 = 1000 < 1280 stops, so it decodes at about 2000x1500; an image 2000 px
                // wide stays at 1.
                while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= 1280) {
                    sampleSize *= 2;
                }
                BitmapFactory.Options decode = new BitmapFactory.Options();
                decode.inSampleSize = sampleSize;
                Bitmap bitmap;
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    if (in == null) {
                        throw new IOException("unreadable");
                    }
                    bitmap = BitmapFactory.decodeStream(in, null, decode);
                }
                if (bitmap == null) {
                    throw new IOException("unreadable");
                }
                int rotation = 0;
                // A third open reads the EXIF orientation tag. Only the standard values 6, 3 and 8
                // lead to a rotation; any other value, including the default 1, leaves the image
                // as it is.
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    if (in != null) {
                        int orientation = new ExifInterface(in).getAttributeInt("Orientation", 1);
                        if (orientation == 6) {
                            rotation = 90;
                        } else if (orientation == 3) {
                            rotation = 180;
                        } else if (orientation == 8) {
                            rotation = 270;
                        }
                    }
                } catch (IOException e) {
                    // unreadable EXIF data leaves the image unrotated
                }
                if (rotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    // This returns a new bitmap rotated by the matrix, with width and height
                    // swapped for 90 and 270 degrees; the final true turns on filtering for the
                    // resample.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The image is encoded as JPEG at quality 80. The Proof holds both the Base64 text
                // with no line breaks and the rotated bitmap.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                return new Proof(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), bitmap);
            }
        }
    }

    private final int kind;
    private final Object first;
    private final Object second;
}
