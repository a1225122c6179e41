package mobi.zallefen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The notifications' images: downloaded, from the app's resources, or drawn here.
 */
public class PAImageUtils {

    /**
     * The image at the url; null when it cannot be had. The thumbnail and square flags say how the caller shows it.
     */
    public static Bitmap drawableFromUrl(Context context, String url, boolean thumbnail, boolean square) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            PALogger.logError("Could not download image " + url + ": " + e.getLocalizedMessage());
            return null;
        }
    }

    public static Bitmap iconFromUrl(Context context, String url) {
        return drawableFromUrl(context, url, false, true);
    }

    public static Bitmap bitmapFromResource(Context context, int resourceId) {
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    /** The image the app set (setDragToExpandDrawable), else a drawn one. */
    public static Bitmap getDragToExpandImage(Context context) {
        int resourceId = PASharedData.getInstance(context).getPrefInt("DRAG_TO_EXPAND_RESOURCE", 0);
        return resourceId != 0 ? bitmapFromResource(context, resourceId) : drawnImage("\u2195");
    }

    public static Bitmap getPlayOverVideoImage() {
        return drawnImage("\u25B6");
    }

    public static Bitmap getOutbrainLogo() {
        return drawnImage("Outbrain");
    }

    public static Bitmap getActionButtonIconShare() {
        return drawnImage("Share");
    }

    public static Bitmap getActionButtonIconFacebook() {
        return drawnImage("f");
    }

    public static Bitmap getActionButtonIconWhatsapp() {
        return drawnImage("WA");
    }

    public static Bitmap getActionButtonIconSms() {
        return drawnImage("SMS");
    }

    public static Bitmap getActionButtonIconEmail() {
        return drawnImage("@");
    }

    public static Bitmap getActionButtonIconCalendar() {
        return drawnImage("Cal");
    }

    public static Bitmap getActionButtonIconVideo() {
        return drawnImage("\u25B6");
    }

    public static Bitmap getActionButtonIconUrl() {
        return drawnImage("www");
    }

    public static Bitmap getActionButtonIconNavigate() {
        return drawnImage("\u27A4");
    }

    /** A label drawn in grey on a transparent image. */
    private static Bitmap drawnImage(String label) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(48);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(64, (int) paint.measureText(label) + 16), 64, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(label, 8, 48, paint);
        return bitmap;
    }
}
