/*
 * The constructor decodes the picture and scales it, keeping its shape, to fit the stored width
 * and height. It then lays the view out at exactly that size, with the crop rectangle covering the
 * whole picture. On ACTION_DOWN a touch picks a mode: a corner within grabRadius, else moving when
 * inside the rectangle, else nothing. Each ACTION_MOVE applies that mode, and any other action
 * clears it; setCropAspect fixes a ratio that resize then keeps. getCropStatus writes the
 * rectangle's pixels as a PNG for AEdit. After recycle, every method acts as if there were no
 * picture.
 */
package jp.dv.ehtqeexqh.hvvjlwn.mfk.icgxs;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import jp.dv.blur.photo.editor.ui.imaging.ImageFetcher;

/**
 * The picture fitted into the actual width and height that ATop stored, with a crop rectangle
 * that a drag moves and a corner drag resizes. ACrop.CropLoadTask builds it off the UI thread,
 * so a failed decode is reported to ACrop.onLoadFailed rather than thrown.
 */
public class CropView extends View {

    /** The cropped result in the cache folder, where AEdit reads it. */
    public static final String CROPPED_FILE = "cropped.png";

    /**
     * These sit beside corner numbers 0 to 3, so MOVE is 4 to stay apart from them.
     */
    private static final int NONE = -1;
    private static final int MOVE = 4;

    /**
     * 24 dp in pixels, for example 72 at density 3. It is both how near a corner a touch must land
     * to grab it and the smallest side a corner drag allows.
     */
    private final float grabRadius;
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint();
    private final RectF crop = new RectF();
    private Bitmap image;

    // 0 and 0 while the rectangle is free
    private int aspectWidth;
    private int aspectHeight;

    // NONE, MOVE or the dragged corner: 0 top left, 1 top right, 2 bottom right, 3 bottom left
    private int dragMode = NONE;
    private float lastX;
    private float lastY;

    public CropView(ACrop activity, Uri uri) {
        super(activity);
        grabRadius = 24 * getResources().getDisplayMetrics().density;
        // Alpha 0x99, about 60% black, dims the area outside the rectangle.
        shadePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        // The frame is an eighth of the grab radius wide, which is 3 dp.
        framePaint.setStrokeWidth(grabRadius / 8);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The stored width and height, under resource-string keys. A 0 means none was stored,
        // which counts as a failed load.
        int maxWidth = prefs.getInt(activity.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Subhead), 0);
        int maxHeight = prefs.getInt(activity.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Small_Inverse), 0);
        Bitmap decoded = maxWidth > 0 && maxHeight > 0
                ? ImageFetcher.decodeSampledBitmap(activity.getContentResolver(), uri, maxWidth, maxHeight) : null;
        // Returns with image left null, so every other method becomes a no-op.
        if (decoded == null) {
            activity.onLoadFailed();
            return;
        }
        // Fits both sides: a 400x200 decode into 320x480 gives min(0.8, 2.4) = 0.8, so 320x160. A
        // smaller decode is scaled up the same way.
        float scale = Math.min((float) maxWidth / decoded.getWidth(), (float) maxHeight / decoded.getHeight());
        // Math.max(1, …) keeps a very thin picture from rounding to a side of 0, which
        // createScaledBitmap rejects.
        image = Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(decoded.getWidth() * scale)),
                Math.max(1, Math.round(decoded.getHeight() * scale)), true);
        // createScaledBitmap can return the same bitmap when the size doesn't change, so only a
        // new bitmap lets the decoded one be recycled.
        if (image != decoded) {
            decoded.recycle();
        }
        crop.set(0, 0, image.getWidth(), image.getHeight());
        // Sized now, so getWidth and getHeight give the picture's size before the first layout.
        layout(0, 0, image.getWidth(), image.getHeight());
    }

    /**
     * 0 frees the rectangle, 1 keeps the picture's own ratio, any other code spells width then
     * height (34 is 3:4, 916 is 9:16, 169 is 16:9); a ratio gets the largest centred rectangle.
     */
    public void setCropAspect(int code) {
        if (image == null) {
            return;
        }
        // Free keeps the current rectangle and only drops the ratio.
        if (code == 0) {
            aspectWidth = aspectHeight = 0;
            return;
        }
        if (code == 1) {
            aspectWidth = image.getWidth();
            aspectHeight = image.getHeight();
        } else {
            String digits = String.valueOf(code);
            // A code of three or more digits that starts with 1 takes two digits for the width, so
            // 169 splits into 16 and 9 while 916 splits into 9 and 16. 11 has two digits and
            // splits into 1 and 1.
            int cut = digits.length() > 2 && digits.charAt(0) == '1' ? 2 : 1;
            aspectWidth = Integer.parseInt(digits.substring(0, cut));
            aspectHeight = Integer.parseInt(digits.substring(cut));
        }
        // Starts at full width and switches to full height if that would be too tall. For a
        // 320x160 picture at 3:4, h = 320 × 4 / 3 ≈ 427 > 160, so h = 160 and w = 120, centred at
        // x 100 to 220.
        float w = image.getWidth();
        float h = w * aspectHeight / aspectWidth;
        if (h > image.getHeight()) {
            h = image.getHeight();
            w = h * aspectWidth / aspectHeight;
        }
        crop.set((image.getWidth() - w) / 2, (image.getHeight() - h) / 2,
                (image.getWidth() + w) / 2, (image.getHeight() + h) / 2);
        invalidate();
    }

    /**
     * Crops the picture to the rectangle into CROPPED_FILE: 0 when written, -1 with no picture,
     * -2 with no area, -3 when the file can't be written.
     */
    public int getCropStatus() {
        if (image == null) {
            return -1;
        }
        Rect area = new Rect();
        // Rounded edge by edge to whole pixels and clipped to the picture. A rectangle of zero
        // width or height gives -2.
        crop.round(area);
        if (!area.intersect(0, 0, image.getWidth(), image.getHeight()) || area.isEmpty()) {
            return -2;
        }
        Bitmap cropped = Bitmap.createBitmap(image, area.left, area.top, area.width(), area.height());
        // Overwrites the same file each time, so AEdit reads the latest crop.
        try (OutputStream out = new FileOutputStream(new File(getContext().getCacheDir(), CROPPED_FILE))) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return -3;
        }
        return 0;
    }

    /**
     * Frees the picture's pixels. Afterwards drawing, touches and measuring act as with no
     * picture, and getCropStatus gives -1.
     */
    public void recycle() {
        if (image != null) {
            image.recycle();
            image = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured at the picture's own size, or 0 by 0 without one; the picture is never scaled
        // to the layout here.
        setMeasuredDimension(image == null ? 0 : image.getWidth(), image == null ? 0 : image.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null) {
            return;
        }
        canvas.drawBitmap(image, 0, 0, null);
        // Four shade bands around the rectangle: full width above and below, then left and right
        // between its top and bottom, so no area is shaded twice.
        canvas.drawRect(0, 0, image.getWidth(), crop.top, shadePaint);
        canvas.drawRect(0, crop.bottom, image.getWidth(), image.getHeight(), shadePaint);
        canvas.drawRect(0, crop.top, crop.left, crop.bottom, shadePaint);
        canvas.drawRect(crop.right, crop.top, image.getWidth(), crop.bottom, shadePaint);
        canvas.drawRect(crop, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (image == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Corners win over moving because they are checked afterwards. In order 0 to 3,
                // the last corner within reach is taken when the rectangle is small.
                dragMode = crop.contains(x, y) ? MOVE : NONE;
                for (int corner = 0; corner < 4; corner++) {
                    if (Math.hypot(x - cornerX(corner), y - cornerY(corner)) <= grabRadius) {
                        dragMode = corner;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == MOVE) {
                    // Clamped so no edge leaves the picture. With the rectangle at x 80 to 240 in
                    // a 320-wide picture, a step of +200 becomes +80.
                    crop.offset(clamp(x - lastX, -crop.left, image.getWidth() - crop.right),
                            clamp(y - lastY, -crop.top, image.getHeight() - crop.bottom));
                } else if (dragMode != NONE) {
                    resize(x, y);
                }
                invalidate();
                break;
            default:
                dragMode = NONE;
                break;
        }
        // Kept for every event, including DOWN, so the first MOVE measures from the touch-down
        // point.
        lastX = x;
        lastY = y;
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Moves the dragged corner to (x, y) while the opposite corner stays, inside the picture and
     * in the chosen ratio.
     */
    private void resize(float x, float y) {
        // The diagonally opposite corner stays fixed: (0 + 2) % 4 = 2 and (3 + 2) % 4 = 1.
        int opposite = (dragMode + 2) % 4;
        float anchorX = cornerX(opposite);
        float anchorY = cornerY(opposite);
        // dirX and dirY are +1 when the dragged corner lies right of or below the anchor, and -1
        // otherwise. The room values are the space from the anchor to the picture's edge in that
        // direction.
        int dirX = dragMode == 1 || dragMode == 2 ? 1 : -1;
        int dirY = dragMode >= 2 ? 1 : -1;
        float roomX = dirX > 0 ? image.getWidth() - anchorX : anchorX;
        float roomY = dirY > 0 ? image.getHeight() - anchorY : anchorY;
        // Each side is held between grabRadius (or the room, if smaller) and the room, so dragging
        // past the anchor can't flip the rectangle.
        float w = clamp((x - anchorX) * dirX, Math.min(grabRadius, roomX), roomX);
        float h = clamp((y - anchorY) * dirY, Math.min(grabRadius, roomY), roomY);
        // With a ratio, the height follows the width, and if that is too tall, the width follows
        // the available height. For example, a 160x160 square at x 80 to 240 with its bottom-right
        // corner dragged to (200, 100) has anchor (80, 0), w = 120, and so h = 120.
        if (aspectWidth > 0) {
            h = w * aspectHeight / aspectWidth;
            if (h > roomY) {
                h = roomY;
                w = h * aspectWidth / aspectHeight;
            }
        }
        // min and max keep left and top before right and bottom, whichever way the corner points.
        crop.set(Math.min(anchorX, anchorX + dirX * w), Math.min(anchorY, anchorY + dirY * h),
                Math.max(anchorX, anchorX + dirX * w), Math.max(anchorY, anchorY + dirY * h));
    }

    private float cornerX(int corner) {
        // Corners 1 and 2 are on the right, and 2 and 3 at the bottom.
        return corner == 1 || corner == 2 ? crop.right : crop.left;
    }

    private float cornerY(int corner) {
        return corner >= 2 ? crop.bottom : crop.top;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
