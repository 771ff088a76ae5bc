package com.taltator.flitrack.vts.extra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.widget.ImageView;

import com.taltator.mytrack.vts.R;

/**
 * The map icons of vehicles and places.
 */
public class ImageHelper {
    private final Context context;

    public ImageHelper(Context context) {
        this.context = context;
    }

    /** The vehicle icon in the colour of its status. */
    public int getVehicleIcon(String vehicleType, String vehicleStatus) {
        // String.valueOf turns a null status into "null" instead of throwing, and that falls to
        // the no-data icon.
        switch (String.valueOf(vehicleStatus).toUpperCase()) {
            case "RUNNING":
                return R.drawable.ic_vehicle_running;
            case "STOP":
                return R.drawable.ic_vehicle_stop;
            case "IDLE":
                return R.drawable.ic_vehicle_idle;
            case "INACTIVE":
                return R.drawable.ic_vehicle_inactive;
            default:
                return R.drawable.ic_vehicle_nodata;
        }
    }

    /** Shows the vehicle's icon in the colour of its status. */
    public void load(ImageView imageView, String vehicleType, String vehicleStatus) {
        imageView.setImageResource(getVehicleIcon(vehicleType, vehicleStatus));
    }

    /** The map marker of a vehicle: its icon in the colour of its status. */
    public int getMarkerIcon(String vehicleType, String vehicleStatus) {
        return getVehicleIcon(vehicleType, vehicleStatus);
    }

    /** The icon of a place that is not a vehicle. */
    public int getMarkerIcon(String id) {
        return R.drawable.ic_marker_place;
    }

    /** The vehicle icon turned by its heading, with its number written under it. */
    public Bitmap getLabeledMarkerBitmap(String vehicleType, String vehicleStatus, String vehicleNumber, float rotation) {
        // The icon is decoded anew on every call; nothing is cached between markers.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), getVehicleIcon(vehicleType, vehicleStatus));
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // Turning by an angle that is not a right angle makes the bitmap larger: a 48×48 icon at
        // 45° becomes about 68×68. The label below is sized from this turned bitmap.
        icon = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(24);
        paint.setColor(Color.BLACK);
        // This adds 4 px of padding on each side of the text, so a number 100 px wide needs 108.
        int textWidth = (int) paint.measureText(vehicleNumber) + 8;
        int width = Math.max(icon.getWidth(), textWidth);
        // There is a 30 px strip under the icon for the label. With the baseline 24 px into the
        // strip, about 6 px are left for descenders at text size 24.
        Bitmap labeled = Bitmap.createBitmap(width, icon.getHeight() + 30, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(labeled);
        // The icon is centred when the label is wider than it; the text starts at x = 4, matching
        // the padding added to its width.
        canvas.drawBitmap(icon, (width - icon.getWidth()) / 2f, 0, null);
        Paint background = new Paint();
        background.setColor(Color.WHITE);
        canvas.drawRect(0, icon.getHeight(), width, icon.getHeight() + 30, background);
        canvas.drawText(vehicleNumber, 4, icon.getHeight() + 24, paint);
        return labeled;
    }
}
