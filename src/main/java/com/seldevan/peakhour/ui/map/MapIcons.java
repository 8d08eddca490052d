package com.seldevan.peakhour.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/** Marker images drawn in code: the user's dot and the store pins. */
public final class MapIcons {

    /** "You are here": a blue dot in a white ring, 22 dp across; anchor it at 0.5/0.5. */
    public static BitmapDescriptor userDot(Context ctx) {
        float dp = ctx.getResources().getDisplayMetrics().density;
        int size = Math.round(22 * dp);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float r = size / 2f;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(r, r, r, paint);
        paint.setColor(0xFF1A73E8);
        canvas.drawCircle(r, r, r - 3 * dp, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * A pin of the given colour, sizeDp tall: a round head with a white centre over a point at the
     * bottom middle, so it is anchored at 0.5/1.
     */
    public static BitmapDescriptor storePin(Context ctx, int color, float sizeDp) {
        float dp = ctx.getResources().getDisplayMetrics().density;
        int h = Math.round(sizeDp * dp);
        int w = Math.round(h * 0.75f);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float r = w / 2f;
        Path pin = new Path();
        pin.addCircle(r, r, r, Path.Direction.CW);
        pin.moveTo(r * 0.25f, r * 1.6f);
        pin.lineTo(r, h);
        pin.lineTo(r * 1.75f, r * 1.6f);
        pin.close();
        paint.setColor(color);
        canvas.drawPath(pin, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(r, r, r * 0.4f, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
