/*
 * Checks NativeTextHandler through the views it builds: the overlay in the content frame, the text
 * and mask views found by id, and the pixels counted after drawing the overlay into a bitmap.
 * Every test starts from a fresh activity assigned to UnityPlayer.currentActivity and ends with
 * destroy. layout, text and remove each write one JSON object per line, and batch turns those
 * lines into Unity-style string arrays.
 */
package com.elbeza.nativetext;

import static com.elbeza.nativetext.NativeTextExample.unity;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Calls NativeTextHandler as Unity does: from a host thread, with the main looper run after. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeTextHandlerTest {
    private static final String WORDS = "Kiwi and plum and pear and fig and lime";
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void tearDown() throws Exception {
        // The handler is used only through static calls, so each test ends with destroy before the
        // next test's init.
        unity(() -> { NativeTextHandler.destroy(); return null; });
    }

    private static void init() throws Exception {
        unity(() -> { NativeTextHandler.init(); return null; });
    }

    /** Each argument is one JSON object per line; Unity sends them as arrays of JSON strings. */
    private static void update(String remove, String layout, String text) throws Exception {
        unity(() -> { NativeTextHandler.update(batch(remove), batch(layout), batch(text)); return null; });
    }

    private static String batch(String lines) {
        // An empty argument gives an empty array rather than one blank entry. Each line ends in a
        // newline, and split drops the trailing empty piece, so "a\nb\n" gives two entries.
        return lines.isEmpty() ? "[]" : NativeTextExample.batch(lines.split("\n"));
    }

    /** fit is on for id 2 alone. */
    private static String layout(int id, int parentId, int type, int x, int y, int w, int h) {
        // The quotes here are written as ' and become " in batch. %b prints true or false, so
        // layout(2, 99, 0, 0, 100, 200, 50) yields 'fit':true.
        return String.format("{'id':%d,'parentId':%d,'type':%d,'x':%d,'y':%d,'w':%d,'h':%d,'fit':%b}\n",
                id, parentId, type, x, y, w, h, id == 2);
    }

    private static String text(int id, String text, boolean active) throws Exception {
        return setting(text).put("id", id).put("active", active).toString() + "\n";
    }

    private static JSONObject setting(String text) throws Exception {
        // Gives the shared style: size 20, opaque black, and single_line and truncate_height off.
        // Tests change one field with put, which replaces the value, as in the truncate_height
        // cases.
        return new JSONObject().put("text", text).put("font_size", 20).put("color", 0xFF000000).put("gravity", 51)
                .put("single_line", false).put("line_spacing", 0).put("truncate_height", false).put("backgroundColor", 0);
    }

    private static String remove(int id, int type) {
        return "{'id':" + id + ",'type':" + type + "}\n";
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    private ClipLayout overlay() {
        // The overlay is taken to be the content frame's last child. With no children,
        // getChildAt(-1) returns null, so this gives null both then and when the last child is
        // another view.
        View last = content().getChildAt(content().getChildCount() - 1);
        return last instanceof ClipLayout ? (ClipLayout) last : null;
    }

    /** Draws the overlay at 400 x 400 and counts the pixels drawn in the given rect. */
    private int ink(int left, int top, int right, int bottom) {
        ClipLayout root = overlay();
        // Measuring and laying out by hand gives the overlay a fixed 400 by 400 size, independent
        // of the Robolectric window, so the pixel coordinates in the tests are stable.
        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        root.measure(spec, spec);
        root.layout(0, 0, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // draw goes through dispatchDraw, so ClipLayout's cut-out rects apply to this bitmap as
        // they do on screen.
        root.draw(new Canvas(bitmap));
        return ink(bitmap, left, top, right, bottom);
    }

    private static int ink(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++)
                if (bitmap.getPixel(x, y) != 0) count++;
        return count;
    }

    @Test
    public void initAddsOneFullSizeOverlay() throws Exception {
        init();
        // The second init must add no second overlay. The content frame starts empty because this
        // activity has no content view.
        init();
        assertEquals(1, content().getChildCount());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay().getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay().getLayoutParams().height);
    }

    @Test
    public void updatePlacesAndStylesTextViews() throws Exception {
        init();
        update("", layout(1, 0, 0, 30, 40, 200, 50) + layout(2, 99, 0, 0, 100, 200, 50),
                text(1, "Kiwi", true) + text(2, "Plum", true));
        NativeTextLayout kiwi = overlay().findViewById(1);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) kiwi.getLayoutParams();
        assertEquals(30, params.leftMargin);
        assertEquals(40, params.topMargin);
        assertEquals(50, params.height);
        assertEquals("Kiwi", kiwi.text.getText().toString());
        assertEquals(0xFF000000, kiwi.text.getCurrentTextColor());
        // font_size is read in sp, so 20 becomes 20 times the scaled density in pixels, which
        // keeps the check independent of density. The 0.5 allows for rounding.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, activity.getResources().getDisplayMetrics());
        assertEquals(px, kiwi.text.getTextSize(), 0.5f);

        // An unknown parent falls back to the root, and fit keeps the wrap-content height.
        NativeTextLayout plum = overlay().findViewById(2);
        assertSame(overlay(), plum.getParent());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, plum.getLayoutParams().height);

        // An inactive text hides only the inner TextView. Because that is INVISIBLE and not GONE,
        // the NativeTextLayout keeps its size and place.
        update("", "", text(1, "Kiwi", false));
        assertEquals(View.INVISIBLE, kiwi.text.getVisibility());
        assertEquals(View.VISIBLE, kiwi.getVisibility());
    }

    @Test
    public void masksHoldAndClipTheirTexts() throws Exception {
        init();
        // Mask 6 covers 100..300 by 50..110. Text 8, at 120,60 in overlay coordinates, becomes
        // margins 20 and 10 inside the mask. The text is 400 wide and holds the words twice, so it
        // overruns the mask.
        update("", layout(6, 0, 1, 100, 50, 200, 60) + layout(8, 6, 0, 120, 60, 400, 100),
                text(8, WORDS + WORDS, true));
        NativeTextLayout text = overlay().findViewById(8);
        assertSame(overlay().findViewById(6), text.getParent());
        assertEquals(20, ((RelativeLayout.LayoutParams) text.getLayoutParams()).leftMargin);
        assertEquals(10, ((RelativeLayout.LayoutParams) text.getLayoutParams()).topMargin);

        // If all the ink in the whole 400 by 400 overlay falls inside the mask's box, the mask
        // clipped the overflow.
        int inside = ink(100, 50, 300, 110);
        assertTrue(inside > 0);
        assertEquals(inside, ink(0, 0, 400, 400));
    }

    @Test
    public void clipRectsHideTheOverlayUntilRemoved() throws Exception {
        init();
        update("", layout(1, 0, 0, 0, 0, 400, 100), text(1, WORDS, true));
        assertTrue(ink(0, 0, 100, 100) > 0);

        update("", layout(3, 0, 2, 0, 0, 100, 100), "");
        assertEquals(0, ink(0, 0, 100, 100));
        assertTrue(ink(100, 0, 400, 100) > 0);

        // Id 4 was never added, so removing it must leave rect 3 in place. Only removing 3 brings
        // the text back.
        update(remove(4, 2), "", "");
        assertEquals(0, ink(0, 0, 100, 100));
        update(remove(3, 2), "", "");
        assertTrue(ink(0, 0, 100, 100) > 0);
    }

    @Test
    public void removeDropsTextsAndMasksById() throws Exception {
        init();
        update("", layout(5, 0, 1, 0, 0, 100, 100) + layout(1, 5, 0, 0, 0, 100, 50) + layout(3, 0, 0, 0, 200, 100, 50),
                text(1, "Kiwi", true) + text(3, "Plum", true));
        NativeTextLayout plum = overlay().findViewById(3);

        // The unknown ids 77 and 78 come in the same batch as the known ones. The known ones still
        // go, and text 3 keeps its own view.
        update(remove(1, 0) + remove(5, 1) + remove(77, 0) + remove(78, 1), "", "");
        assertNull(overlay().findViewById(1));
        assertNull(overlay().findViewById(5));
        assertSame(plum, overlay().findViewById(3));

        // Remove, layout and text for id 3 arrive in one update. The old view leaves the tree and
        // a new one takes the id, which works only if removes are applied before layouts.
        update(remove(3, 0), layout(3, 0, 0, 0, 200, 100, 50), text(3, "Fig", true));
        NativeTextLayout again = overlay().findViewById(3);
        assertNull(plum.getParent());
        assertEquals("Fig", again.text.getText().toString());
    }

    @Test
    public void displayWidthIsTheUnwrappedWidth() throws Exception {
        init();
        float kiwi = unity(() -> NativeTextHandler.getDisplayWidth(setting("Kiwi").toString()));
        float words = unity(() -> NativeTextHandler.getDisplayWidth(setting(WORDS + WORDS).toString()));
        assertTrue(kiwi > 0);
        // WORDS + WORDS has about twenty times the letters of Kiwi, so an unwrapped width must
        // exceed ten times Kiwi's.
        assertTrue(words > 10 * kiwi);
        assertEquals(0f, unity(() -> NativeTextHandler.getDisplayWidth("not json")), 0f);
    }

    @Test
    public void displayHeightWrapsAndTruncates() throws Exception {
        init();
        // At width 2000 WORDS stays on one line, while at 100 it breaks onto more than three.
        float one = unity(() -> NativeTextHandler.getDisplayHeight(setting(WORDS).toString(), 2000, 0));
        float wrapped = unity(() -> NativeTextHandler.getDisplayHeight(setting(WORDS).toString(), 100, 0));
        assertTrue(one > 0);
        assertTrue(wrapped > 3 * one);

        String truncated = setting(WORDS).put("truncate_height", true).toString();
        // A limit equal to the full wrapped height cuts nothing, so the height comes back
        // unchanged.
        assertEquals(wrapped, unity(() -> NativeTextHandler.getDisplayHeight(truncated, 100, wrapped)), 0f);
        float line = unity(() -> NativeTextHandler.getDisplayHeight(truncated, 100, wrapped - 1));
        assertTrue(line > 0 && line < 2 * one);
        assertEquals(0f, unity(() -> NativeTextHandler.getDisplayHeight("{", 100, 0)), 0f);
    }

    private static byte[] image(JSONObject setting, float width, float height, int quality) throws Exception {
        return unity(() -> NativeTextHandler.createViewImage(setting.toString(), width, height, quality));
    }

    private static int imageHeight(JSONObject setting, float height) throws Exception {
        byte[] png = image(setting, 100, height, -1);
        return BitmapFactory.decodeByteArray(png, 0, png.length).getHeight();
    }

    @Test
    public void createViewImageEncodesTheText() throws Exception {
        init();
        byte[] png = image(setting("Kiwi and plum"), 300, 0, -1);
        // Index 1 is checked because PNG data begins 0x89 'P' and JPEG data begins 0xFF 0xD8. So
        // -1 selects PNG and quality 80 selects JPEG.
        assertEquals('P', png[1]);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertTrue(bitmap.getWidth() <= 300);
        assertTrue(ink(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight()) > 0);
        assertEquals((byte) 0xD8, image(setting("Kiwi"), 300, 0, 80)[1]);
        assertNull(image(setting(""), 300, 0, -1));

        // truncate_height keeps as many whole lines as fit in height.
        int single = imageHeight(setting("Kiwi"), 0);
        assertTrue(imageHeight(setting(WORDS), 0) > 3 * single);
        int two = imageHeight(setting(WORDS).put("truncate_height", true), 2 * single);
        assertTrue(two > single && two <= 2 * single + 1);

        // The user's font scale is divided out, whatever call read it last.
        RuntimeEnvironment.setFontScale(2f);
        assertEquals(single, imageHeight(setting("Kiwi"), 0));
    }

    @Test
    public void destroyRemovesTheOverlayAndInitRebuildsIt() throws Exception {
        // A plain View set as content plays the game's surface, so the test can check that destroy
        // leaves it as the only child.
        View game = new View(activity);
        activity.setContentView(game);
        String maskAndText = layout(6, 0, 1, 100, 50, 200, 60) + layout(8, 6, 0, 120, 60, 100, 40);
        init();
        update("", maskAndText, text(8, "Kiwi", true));
        ClipLayout old = overlay();

        unity(() -> { NativeTextHandler.destroy(); return null; });
        assertEquals(1, content().getChildCount());
        assertSame(game, content().getChildAt(0));

        init();
        update("", maskAndText, text(8, "Kiwi", true));
        assertNotSame(old, overlay());
        NativeTextLayout text = overlay().findViewById(8);
        assertSame(overlay().findViewById(6), text.getParent());
        assertEquals("Kiwi", text.text.getText().toString());

        // A destroy that init follows before the UI thread runs still leaves an overlay.
        unity(() -> { NativeTextHandler.destroy(); NativeTextHandler.init(); return null; });
        // The two children are the game view and one new overlay.
        assertEquals(2, content().getChildCount());
        assertNotNull(overlay());
    }
}
