/*
 * Tests library parts on their own, without the calculator screens. It covers the text views that
 * fit their text, the HSV colour picker, tinted button backgrounds, the CropOverlay hit zones and
 * drag limits, and RotatableBitmap. It also covers the motion helpers, the children-alpha property
 * and the dispatch of the UnusedAppRestrictionsService binder stub. layOut and touch give views a
 * fixed size and send single touch events, so the pixel positions the tests use mean fixed points
 * on the view.
 */
package com.quadevio.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quadevio.libs.colorpicker.StanColorPicker;
import com.quadevio.libs.cropimage.CropOverlay;
import com.quadevio.libs.cropimage.RotatableBitmap;
import com.quadevio.libs.textview.AlwaysMarqueeTextView;
import com.quadevio.libs.textview.AutoResizeToCorpInsideTextView;
import com.quadevio.libs.textview.AutoResizeToFillHeightTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.calculator.support.ButtonStyles;
import app.drawable.TintedBitmapStateDrawable;
import app.lannonex.UnusedAppRestrictionsCallback;
import app.lannonex.UnusedAppRestrictionsService;
import app.motion.ChildrenAlphaProperty;
import app.motion.MotionUtils;

/**
 * Native graphics give real text measuring and real bitmap pixels, which the measureText,
 * StaticLayout and getPixel checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryPartsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * EXACTLY specs and a layout at the origin fix each view's size, so touch coordinates land
     * where the test expects.
     */
    private static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * A single event whose down time equals its event time, with no meta state.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void textViewsFitTheirText() {
        AutoResizeToCorpInsideTextView inside = new AutoResizeToCorpInsideTextView(context);
        inside.setText("12");
        // Both calls fit the text into 300 × 60 px; the longer number must come out smaller and
        // still measure at most 300 px wide.
        inside.resizeText(300, 60);
        float shortText = inside.getPaint().getTextSize();
        inside.setText("123,456,789,012");
        inside.resizeText(300, 60);
        float longText = inside.getPaint().getTextSize();
        assertTrue(longText < shortText);
        assertTrue(inside.getPaint().measureText("123,456,789,012") <= 300);

        AutoResizeToFillHeightTextView fill = new AutoResizeToFillHeightTextView(context);
        // The base size is 30 px and the maximum is 60 px.
        fill.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
        fill.setMaxTextSize(60);
        fill.setText("7");
        // At a height of 1000 px the size stops at the 60 px maximum.
        fill.resizeText(300, 1000);
        assertEquals(60, fill.getPaint().getTextSize(), 0);
        // At a height of 5 px nothing fits, and the size bottoms out at 20 px.
        fill.resizeText(300, 5);
        assertEquals(20, fill.getPaint().getTextSize(), 0);
        fill.resizeText(300, 45);
        float fitted = fill.getPaint().getTextSize();
        // At a height of 45 px the fitted size lies strictly between 20 and 60 and differs from 30
        // by a multiple of 2. A layout at that size must be no taller than 45 px.
        assertTrue(fitted > 20 && fitted < 60 && (fitted - 30) % 2 == 0);
        assertTrue(new StaticLayout("7", fill.getPaint(), 300, Layout.Alignment.ALIGN_NORMAL, 1, 0, true).getHeight() <= 45);

        // A new instance reports itself focused without being given focus.
        assertTrue(new AlwaysMarqueeTextView(context).isFocused());
    }

    @Test
    public void colorPickerWheelGivesHueAndSaturationAndSliderTheBrightness() {
        LinearLayout wheelLayout = new LinearLayout(context);
        LinearLayout sliderLayout = new LinearLayout(context);
        int[] picked = {0};
        // The picker puts its wheel as child 0 of the first layout and its slider inside child 0
        // of the second. Every pick is written to picked, starting from white.
        new StanColorPicker(wheelLayout, sliderLayout, context, Color.WHITE, color -> picked[0] = color);
        layOut(wheelLayout, 200, 200);
        layOut(sliderLayout, 200, 20);
        View wheel = wheelLayout.getChildAt(0);
        View slider = ((ViewGroup) sliderLayout.getChildAt(0)).getChildAt(0);

        // The left edge at mid-height of the 200 × 200 wheel gives hue 0 (within 1 degree, mod
        // 360) at full saturation, and brightness stays 1 from white.
        touch(wheel, MotionEvent.ACTION_DOWN, 0, 100);
        float[] hsv = new float[3];
        Color.colorToHSV(picked[0], hsv);
        assertEquals(0, hsv[0] % 360, 1);
        assertEquals(1, hsv[1], 0.01);
        assertEquals(1, hsv[2], 0.01);

        // Touching the middle of the slider halves the brightness and leaves the saturation alone.
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, 5);
        Color.colorToHSV(picked[0], hsv);
        assertEquals(0.5, hsv[2], 0.02);
        assertEquals(1, hsv[1], 0.01);

        // The wheel's centre gives saturation 0, while the brightness keeps the slider's 0.5.
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, wheel.getHeight() / 2f);
        Color.colorToHSV(picked[0], hsv);
        assertEquals(0, hsv[1], 0.01);
        assertEquals(0.5, hsv[2], 0.02);
    }

    /**
     * The drawable's state is set, and the centre pixel of the bitmap it then shows is sampled.
     */
    private static int centre(TintedBitmapStateDrawable drawable, int[] state) {
        drawable.setState(state);
        Bitmap bitmap = ((BitmapDrawable) drawable.getCurrent()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void buttonStylesTintPressedAndNormalStates() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int color = 0xFF1E90FF;
        // In the normal state the centre is exactly the given colour. Pressed, it has less blue
        // than the colour, but not zero. This background is 64 px wide and fully opaque.
        TintedBitmapStateDrawable key = ButtonStyles.createButtonBackground(color, 2, activity, false, false);
        assertEquals(color, centre(key, new int[]{}));
        int pressed = centre(key, new int[]{android.R.attr.state_pressed});
        assertTrue(Color.blue(pressed) < Color.blue(color) && Color.blue(pressed) > 0);
        assertEquals(64, ((BitmapDrawable) key.getCurrent()).getBitmap().getWidth());
        assertEquals(255, key.getAlpha());

        // With the last two flags true, the bitmap is 128 px wide and the alpha is 130.
        TintedBitmapStateDrawable wide = ButtonStyles.createButtonBackground(color, 3, activity, true, true);
        wide.setState(new int[]{});
        assertEquals(128, ((BitmapDrawable) wide.getCurrent()).getBitmap().getWidth());
        assertEquals(130, wide.getAlpha());
    }

    /**
     * The image rect is 200 × 100 with a crop of (50,25)-(150,75). The matrix scales by 2, so on
     * screen the crop is (100,50)-(300,150). fixedAspect goes in as the last argument.
     */
    private CropOverlay overlay(boolean fixedAspect) {
        CropOverlay overlay = new CropOverlay(new View(context));
        Matrix twice = new Matrix();
        twice.setScale(2, 2);
        overlay.setUp(twice, new Rect(0, 0, 200, 100), new RectF(50, 25, 150, 75), false, fixedAspect);
        return overlay;
    }

    @Test
    public void cropOverlayHitZones() {
        CropOverlay overlay = overlay(false);
        assertEquals(new Rect(100, 50, 300, 150), overlay.cropRect);
        // As these asserts read, 32 means inside the crop and 2, 4, 8 and 16 mean the left, right,
        // top and bottom edges. An edge hit or a far point also carries 1. Points at 95 and 310
        // still count as the edges at 100 and 300.
        assertEquals(32, overlay.getHitZone(200, 100));
        assertEquals(1 | 2, overlay.getHitZone(95, 100));
        assertEquals(1 | 4, overlay.getHitZone(310, 100));
        assertEquals(1 | 2 | 8, overlay.getHitZone(100, 50));
        assertEquals(1 | 4 | 16, overlay.getHitZone(300, 150));
        assertEquals(1, overlay.getHitZone(10, 10));
    }

    @Test
    public void cropOverlayMovesAndGrowsWithinTheImageAndTheMinimum() {
        CropOverlay overlay = overlay(false);
        // Deltas are in screen pixels, so moving by (20,-100) is (10,-50) in the image. A top at
        // 25 - 50 is pulled back to 0 with the height kept, giving (60,0)-(160,50). A further 400
        // px move stops at the right side, and zone 1 alone changes nothing.
        overlay.updateCropWindow(32, 20, -100);
        assertEquals(new Rect(60, 0, 160, 50), overlay.getCropRect());
        overlay.updateCropWindow(32, 400, 0);
        assertEquals(new Rect(100, 0, 200, 50), overlay.getCropRect());
        overlay.updateCropWindow(1, 400, 400);
        assertEquals(new Rect(100, 0, 200, 50), overlay.getCropRect());

        overlay = overlay(false);
        // A right-edge drag of 20 screen px (10 image px) widens both sides by 10, giving
        // (40,25)-(160,75). A left-edge drag of +20 narrows both sides back again.
        overlay.updateCropWindow(1 | 4, 20, 50);
        assertEquals(new Rect(40, 25, 160, 75), overlay.getCropRect());
        overlay.updateCropWindow(1 | 2, 20, 0);
        assertEquals(new Rect(50, 25, 150, 75), overlay.getCropRect());
        // A bottom-right drag far outside grows the crop to the whole image and stops there.
        overlay.updateCropWindow(1 | 4 | 16, 400, 400);
        assertEquals(new Rect(0, 0, 200, 100), overlay.getCropRect());
        // A drag of -176 would leave a width of 24 and is refused; -170 leaves 30, centred at
        // (85,0)-(115,100).
        overlay.updateCropWindow(1 | 4, -176, 0);
        assertEquals(new Rect(0, 0, 200, 100), overlay.getCropRect());
        overlay.updateCropWindow(1 | 4, -170, 0);
        assertEquals(new Rect(85, 0, 115, 100), overlay.getCropRect());

        overlay = overlay(true);
        // With a fixed aspect, growing the width by 20 to 120 grows the height by 10 to 60,
        // keeping 2:1.
        overlay.updateCropWindow(1 | 4, 20, 0);
        assertEquals(new Rect(40, 20, 160, 80), overlay.getCropRect());
        overlay.updateCropWindow(1 | 16, 0, 400);
        assertEquals(new Rect(0, 0, 200, 100), overlay.getCropRect());
    }

    @Test
    public void rotatableBitmapSwapsSidesOnQuarterTurns() {
        RotatableBitmap rotatable = new RotatableBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        assertTrue(rotatable.getRotationMatrix().isIdentity());
        // A quarter turn swaps the displayed sides, and the origin maps to (100,0): rotating by 90
        // and then shifting by the bitmap height of 100.
        rotatable.setRotation(90);
        assertTrue(rotatable.isQuarterTurn());
        assertEquals(100, rotatable.getDisplayWidth());
        assertEquals(200, rotatable.getDisplayHeight());
        float[] corner = {0, 0};
        rotatable.getRotationMatrix().mapPoints(corner);
        assertEquals(100, corner[0], 0.001);
        assertEquals(0, corner[1], 0.001);
        // Rotations of 180 and 45 keep the unswapped width of 200, while -90 also counts as a
        // quarter turn.
        for (int rotation : new int[]{180, 45}) {
            rotatable.setRotation(rotation);
            assertEquals(200, rotatable.getDisplayWidth());
        }
        rotatable.setRotation(-90);
        assertTrue(rotatable.isQuarterTurn());
    }

    @Test
    public void motionHelpersAndChildrenAlpha() {
        // lerp is unclamped, so t = 1.5 goes past the end to 15.
        assertEquals(5, MotionUtils.lerp(0, 10, 0.5f), 0);
        assertEquals(15, MotionUtils.lerp(0, 10, 1.5f), 0);
        // clampedLerp maps t across [0.2, 0.6], so 0.4 gives 5, and a t outside that range gives 0
        // or 10. When both ends are 0.5, t = 0.5 gives 0 and 0.51 gives 10.
        assertEquals(5, MotionUtils.clampedLerp(0, 10, 0.2f, 0.6f, 0.4f), 0.0001);
        assertEquals(0, MotionUtils.clampedLerp(0, 10, 0.2f, 0.6f, 0.1f), 0);
        assertEquals(10, MotionUtils.clampedLerp(0, 10, 0.2f, 0.6f, 0.7f), 0);
        assertEquals(0, MotionUtils.clampedLerp(0, 10, 0.5f, 0.5f, 0.5f), 0);
        assertEquals(10, MotionUtils.clampedLerp(0, 10, 0.5f, 0.5f, 0.51f), 0);
        // 1.5 comes out as 2.
        assertEquals(2, MotionUtils.lerpInt(0, 3, 0.5f));
        // The first and third curves are ahead of linear at the midpoint and the second is behind
        // it; fastOutSlowIn ends at 1.
        assertTrue(MotionUtils.fastOutSlowInInterpolator.getInterpolation(0.5f) > 0.5f);
        assertTrue(MotionUtils.fastOutLinearInInterpolator.getInterpolation(0.5f) < 0.5f);
        assertTrue(MotionUtils.linearOutSlowInInterpolator.getInterpolation(0.5f) > 0.5f);
        assertEquals(1, MotionUtils.fastOutSlowInInterpolator.getInterpolation(1), 0.001);

        FrameLayout group = new FrameLayout(context);
        View first = new View(context);
        group.addView(first);
        group.addView(new View(context));
        // Setting 0.3 changes every child's alpha but not the group's own, and get then reads back
        // 0.3.
        assertEquals(1f, ChildrenAlphaProperty.CHILDREN_ALPHA.get(group), 0);
        ChildrenAlphaProperty.CHILDREN_ALPHA.set(group, 0.3f);
        assertEquals(0.3f, ChildrenAlphaProperty.CHILDREN_ALPHA.get(group), 0);
        assertEquals(0.3f, group.getChildAt(1).getAlpha(), 0);
        assertEquals(1f, group.getAlpha(), 0);
    }

    /**
     * Records the last callback passed in and counts how many times registerCallback runs.
     */
    private static class Service extends UnusedAppRestrictionsService.ServiceStub {
        UnusedAppRestrictionsCallback registered;
        int calls;

        @Override
        public void registerCallback(UnusedAppRestrictionsCallback callback) {
            registered = callback;
            calls++;
        }
    }

    /**
     * The interface token is written before the binder, and the position is rewound so onTransact
     * reads from the start.
     */
    private static Parcel call(IBinder callback, String token) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(token);
        data.writeStrongBinder(callback);
        data.setDataPosition(0);
        return data;
    }

    @Test
    public void serviceStubDispatchesRegisterCallback() throws Exception {
        Service service = new Service();
        // The stub answers its own descriptor with itself.
        assertSame(service, service.queryLocalInterface(UnusedAppRestrictionsService.DESCRIPTOR));

        // Attaching itself under DESCRIPTOR makes this callback resolve locally, so the service
        // receives the same object.
        UnusedAppRestrictionsCallback local = new UnusedAppRestrictionsCallback.CallbackStub() {
            {
                attachInterface(this, DESCRIPTOR);
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        assertTrue(service.onTransact(IBinder.FIRST_CALL_TRANSACTION, call(local.asBinder(), UnusedAppRestrictionsService.DESCRIPTOR), Parcel.obtain(), 0));
        assertSame(local, service.registered);

        // A plain Binder has no local interface, so the service gets a different object that wraps
        // it and whose asBinder returns it.
        Binder remote = new Binder();
        service.onTransact(IBinder.FIRST_CALL_TRANSACTION, call(remote, UnusedAppRestrictionsService.DESCRIPTOR), Parcel.obtain(), 0);
        assertNotSame(remote, service.registered);
        assertSame(remote, service.registered.asBinder());

        // A null binder is passed on as a null callback.
        service.onTransact(IBinder.FIRST_CALL_TRANSACTION, call(null, UnusedAppRestrictionsService.DESCRIPTOR), Parcel.obtain(), 0);
        assertNull(service.registered);
        assertNull(UnusedAppRestrictionsCallback.CallbackStub.asInterface(null));

        Parcel reply = Parcel.obtain();
        // INTERFACE_TRANSACTION replies with the descriptor string.
        assertTrue(service.onTransact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0));
        reply.setDataPosition(0);
        assertEquals(UnusedAppRestrictionsService.DESCRIPTOR, reply.readString());

        try {
            service.onTransact(IBinder.FIRST_CALL_TRANSACTION, call(remote, "wrong.Token"), Parcel.obtain(), 0);
            fail("a wrong interface token must be refused");
        } catch (SecurityException expected) {
            // The count stays at the three earlier calls, so a wrong token is refused before
            // registerCallback runs.
            assertEquals(3, service.calls);
        }
    }
}
