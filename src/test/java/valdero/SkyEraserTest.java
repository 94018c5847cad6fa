package valdero;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import android.graphics.*;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import scaling.ScaleUtils;
import testing.AppDriver;
import yo.app.R;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.core.DrawingView;
import yo.valdero.ui.view.TransientNotification;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkyEraserTest {
    static final int SKY = 0xFF3366DD, GROUND = 0xFF33AA33;
    ValdeRoActivity a;
    DrawingView v;

    void start(String name, int... bands) throws Exception {
        int[] px = new int[40000];
        for (int i = 0; i < px.length; i++) px[i] = bands[i / 200 * bands.length / 200];
        Bitmap b = Bitmap.createBitmap(px, 200, 200, Bitmap.Config.ARGB_8888);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        a = AppDriver.startWithPhoto(Uri.fromFile(AppDriver.write(b, name.endsWith("g") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, f)));
        v = a.findViewById(R.id.drawing_view);
        AppDriver.await(v::hasPhoto);
    }

    void sky() {
        press(R.id.sky_color);
        touch(ACTION_DOWN, 100, 20);
        touch(ACTION_UP, 100, 20);
    }

    void press(int id) {
        a.findViewById(id).performClick();
        AppDriver.idle();
    }

    void send(int action, float... xy) {
        int n = xy.length / 2;
        PointerProperties[] pp = new PointerProperties[n];
        PointerCoords[] pc = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new PointerProperties();
            pp[i].id = i;
            pc[i] = new PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    float[] screen(float x, float y) {
        Matrix m = new Matrix();
        v.getInvertedDrawMatrix().invert(m);
        float[] p = {x, y};
        m.mapPoints(p);
        return p;
    }

    void touch(int action, float x, float y) {
        send(action, screen(x, y));
        AppDriver.idle();
    }

    void stroke(int pen, float x, float y0, float y1) {
        press(pen);
        touch(ACTION_DOWN, x, y0);
        touch(ACTION_MOVE, x, (y0 + y1) / 2);
        touch(ACTION_UP, x, y1);
    }

    void pinch(float s0, float s1) {
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        send(ACTION_DOWN, x - s0, y);
        send(ACTION_POINTER_DOWN | 1 << 8, x - s0, y, x + s0, y);
        send(ACTION_MOVE, x - s1, y, x + s1, y);
        send(ACTION_POINTER_UP | 1 << 8, x - s1, y, x + s1, y);
        send(ACTION_UP, x - s1, y);
    }

    float scale() {
        return 1 / v.getInvertedDrawMatrix().mapRadius(1);
    }

    void res(boolean set, int... xy) {
        for (int i = 0; i < xy.length; i += 2)
            assertEquals(xy[i] + "," + xy[i + 1], set, Color.alpha(v.getResultMask().getPixel(xy[i], xy[i + 1])) > 0);
    }

    void hint(String text) {
        ViewGroup t = a.findViewById(R.id.toaster);
        assertTrue(t.getChildAt(0) instanceof TransientNotification);
        AppDriver.await(() -> t.getChildAt(0).isShown());
        assertEquals(text, ((TextView) t.getChildAt(0).findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void redStrokeErasesSkyUnderIt() throws Exception {
        start("p.jpg", SKY, GROUND);
        sky();
        stroke(R.id.red_pen, 100, 40, 170);
        press(R.id.apply);
        res(true, 100, 50, 100, 90);
        res(false, 100, 110, 100, 160, 160, 50);
        Bitmap r = v.getRotatedPhoto();
        assertEquals(0, Color.alpha(r.getPixel(100, 60)));
        assertEquals(255, Color.alpha(r.getPixel(100, 150)));
        assertEquals(255, Color.alpha(r.getPixel(160, 50)));
    }

    @Test
    public void redStrokeOffYellowOrWithoutMaskIsRejected() throws Exception {
        start("p.jpg", SKY, GROUND);
        stroke(R.id.red_pen, 100, 40, 80);
        hint("Pick the sky colour first");
        sky();
        stroke(R.id.red_pen, 100, 140, 180);
        hint("Draw over the yellow sky");
        press(R.id.apply);
        res(false, 100, 50, 100, 160);
    }

    @Test
    public void blueStrokeMarksItsArea() throws Exception {
        start("p.jpg", SKY, GROUND);
        stroke(R.id.blue_pen, 40, 20, 180);
        res(true, 40, 50, 40, 150);
        res(false, 160, 50);
        sky();
        stroke(R.id.blue_pen, 160, 20, 180);
        press(R.id.apply);
        res(true, 40, 150, 160, 50, 160, 150);
        res(false, 100, 50, 100, 150);
    }

    @Test
    public void undoDropsLastStroke() throws Exception {
        start("p.jpg", SKY, GROUND);
        sky();
        stroke(R.id.red_pen, 50, 20, 80);
        stroke(R.id.red_pen, 150, 20, 80);
        press(R.id.undo);
        press(R.id.apply);
        res(true, 50, 50);
        res(false, 150, 50);
    }

    @Test
    public void undoAfterApplyRestoresResult() throws Exception {
        start("p.jpg", SKY, GROUND);
        sky();
        stroke(R.id.red_pen, 50, 20, 80);
        press(R.id.apply);
        sky();
        stroke(R.id.red_pen, 150, 20, 80);
        press(R.id.apply);
        res(true, 50, 50, 150, 50);
        press(R.id.undo);
        res(true, 50, 50);
        res(false, 150, 50);
    }

    @Test
    public void undoColourPickThenNothingLeft() throws Exception {
        start("p.jpg", SKY, GROUND);
        sky();
        press(R.id.undo);
        stroke(R.id.red_pen, 100, 40, 80);
        hint("Pick the sky colour first");
        List<String> calls = new ArrayList<>();
        v.setColorKillerUiCallback((DrawingView.ColorKillUiCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {DrawingView.ColorKillUiCallback.class}, (p, m, args) -> calls.add(m.getName()) ? null : null));
        press(R.id.undo);
        assertEquals(Arrays.asList("onUndoUnavailable"), calls);
    }

    @Test
    public void resetReturnsToOriginalMask() throws Exception {
        start("m.png", 0, SKY, GROUND, GROUND);
        res(true, 100, 20);
        stroke(R.id.blue_pen, 100, 120, 180);
        res(true, 100, 150);
        press(R.id.reset);
        res(true, 100, 20);
        res(false, 100, 150);
        start("p.jpg", SKY, GROUND);
        press(R.id.reset);
        stroke(R.id.blue_pen, 100, 120, 180);
        res(true, 100, 150);
    }

    @Test
    public void touchOffNewResultMaskAndTurnedPhoto() throws Exception {
        start("p.jpg", SKY, GROUND);
        v.setTouchEnabled(false);
        stroke(R.id.blue_pen, 40, 20, 180);
        res(false, 40, 100);
        v.setTouchEnabled(true);
        v.setResultMask(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        stroke(R.id.blue_pen, 40, 20, 180);
        res(true, 40, 100);
        int[] px = new int[20000];
        Arrays.fill(px, 0, 10000, SKY);
        Arrays.fill(px, 10000, 20000, GROUND);
        v.setPhotoRotation(90);
        v.setPhoto(Bitmap.createBitmap(px, 200, 100, Bitmap.Config.ARGB_8888), null);
        sky();
        press(R.id.red_pen);
        touch(ACTION_DOWN, 150, 5);
        touch(ACTION_MOVE, 150, 45);
        Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        float[] p = screen(150, 25);
        assertTrue(Color.green(shot.getPixel((int) p[0], (int) p[1])) < 128);
        touch(ACTION_UP, 150, 45);
        press(R.id.apply);
        res(true, 150, 25);
        res(false, 150, 75);
    }

    @Test
    public void pinchZoomsAndStrokeFollowsFinger() throws Exception {
        start("p.jpg", SKY, GROUND);
        float s = scale();
        float[] old = screen(40, 40);
        pinch(25, 50);
        assertEquals(2 * s, scale(), 0.01);
        float[] now = screen(70, 70);
        assertEquals(old[0], now[0], 10);
        stroke(R.id.blue_pen, 70, 65, 75);
        res(true, 70, 70);
        res(false, 40, 40);
    }

    @Test
    public void scaleRules() throws Exception {
        assertEquals(0.25f, ScaleUtils.calcScale(100, 50, 200, 200), 0);
        assertEquals(0.5f, ScaleUtils.calcScale(100, 500, 200, 20), 0);
        for (int r = 90; r < 360; r += 90) {
            Matrix m = new Matrix();
            ScaleUtils.initMatrix(m, r, 40, 20);
            RectF f = new RectF(0, 0, 40, 20);
            m.mapRect(f);
            assertEquals(r == 180 ? new RectF(0, 0, 40, 20) : new RectF(0, 0, 20, 40), f);
        }
        start("p.jpg", SKY, GROUND);
        float s = scale();
        pinch(100, 10);
        assertEquals(s / 2, scale(), 0.01);
    }

    @Test
    public void skyMaskIsConnectedInMode2ElseAll() throws Exception {
        start("p.jpg", SKY, GROUND, SKY);
        sky();
        stroke(R.id.red_pen, 100, 160, 190);
        hint("Draw over the yellow sky");
        v.setColorKillerMode(1);
        sky();
        stroke(R.id.red_pen, 100, 160, 190);
        press(R.id.apply);
        res(true, 100, 175);
        res(false, 100, 100, 100, 40);
    }

    @Test
    public void rejectedStrokeIsNotKeptForUndo() throws Exception {
        start("p.jpg", SKY, GROUND);
        sky();
        stroke(R.id.red_pen, 50, 20, 80);
        stroke(R.id.red_pen, 150, 140, 180);
        press(R.id.undo);
        press(R.id.apply);
        res(false, 50, 50);
    }
}
