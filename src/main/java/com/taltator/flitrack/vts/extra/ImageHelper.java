package com.taltator.flitrack.vts.extra;

import android.content.Context;
import android.widget.ImageView;

import java.util.Locale;

/**
 * Vehicle pictures: the drawable named after the vehicle type and its status, e.g. car_running.
 */
public class ImageHelper {
    private final Context context;

    public ImageHelper(Context context) {
        this.context = context;
    }

    /** Shows the picture of that type in that status, or none if the app has no such picture. */
    public void load(ImageView imageView, String vehicleType, String status) {
        String name = (vehicleType + "_" + status).toLowerCase(Locale.ROOT);
        imageView.setImageResource(context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
    }
}
