package com.fenravo.mytransporttracker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import com.androidmapsextensions.PolylineOptions;
import com.fenravo.mytransporttracker.model.ObjectDrawerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the screens share while the app runs: the routes on the map (the favourites ticked in
 * myList, the one extra route in otherList), the favourites chosen, the drawn paths by route id,
 * and the widget's stop index.
 */
public class FuelNetworkClass {
    /**
     * True while MainActivity is started; the network callbacks toast only then.
     */
    public static boolean isActive;
    private static FuelNetworkClass uniqInstance;

    public final List<ObjectDrawerItem> myList = new ArrayList<>();
    public final List<ObjectDrawerItem> otherList = new ArrayList<>();
    public final List<ObjectDrawerItem> favouriteList = new ArrayList<>();
    public final Map<Integer, PolylineOptions> polylines = new HashMap<>();
    /**
     * Route id of the extra route's path in polylines.
     */
    public int otherPolyline = -1;

    public static synchronized FuelNetworkClass getInstance() {
        if (uniqInstance == null) {
            uniqInstance = new FuelNetworkClass();
        }
        return uniqInstance;
    }

    /**
     * Saves the index of the favourite stop the widget shows.
     */
    public static void putCount(Context context, int count) {
        context.getSharedPreferences("widget", Context.MODE_PRIVATE).edit().putInt("count", count).apply();
    }

    public static int getCount(Context context) {
        return context.getSharedPreferences("widget", Context.MODE_PRIVATE).getInt("count", 0);
    }

    /**
     * Paints every visible pixel of the bitmap in the given colour, keeping its shape.
     */
    public static Bitmap changeImageColor(Bitmap source, int color) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }

    public static Bitmap convertDrawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
