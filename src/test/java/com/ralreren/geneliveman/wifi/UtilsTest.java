/*
 * Checks PublicUtils and MapUtils helpers that turn camera values into display text. They cover
 * file types from extensions, JSON option arrays and maps, app status codes, times, resolution,
 * photo size, field of view and megabytes, plus orientation from the configuration and bitmap
 * scaling.
 */
package com.ralreren.geneliveman.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void fileTypesAndArrayAndMapText() {
        assertEquals("image/*", PublicUtils.thisFileType("a.JPG"));
        assertEquals("video/*", PublicUtils.thisFileType("b.mp4"));
        assertEquals("*/*", PublicUtils.thisFileType("c.txt"));

        String[] options = PublicUtils.getStringArray("[\"on\",\"off\"]");
        assertArrayEquals(new String[]{"on", "off"}, options);
        // Text that is not a JSON array gives an empty array, not an exception.
        assertEquals(0, PublicUtils.getStringArray("on,off").length);
        assertEquals(1, PublicUtils.getIndexFromArray("off", options));
        // A value not in the array gives 0, the same index as the first element.
        assertEquals(0, PublicUtils.getIndexFromArray("none", options));

        // A JSON array of single-key objects becomes one map, and both helpers must agree on it.
        Map<String, String> map = PublicUtils.getMapFromString("[{\"a\":\"1\"},{\"b\":\"2\"}]");
        assertEquals("2", map.get("b"));
        assertEquals(map, MapUtils.getMapFromString("[{\"a\":\"1\"},{\"b\":\"2\"}]"));
        // A bare object, not wrapped in an array, gives an empty map.
        assertTrue(MapUtils.getMapFromString("{\"a\":\"1\"}").isEmpty());
        assertTrue(MapUtils.getMapFromString("[]").isEmpty());
        assertTrue(PublicUtils.getMapFromString("[]").isEmpty());
        // A comma inside a value must not split it.
        String commas = "[{\"a\":\"1,2\"},{\"b\":\"3\"}]";
        assertEquals("1,2", MapUtils.getMapFromString(commas).get("a"));
        assertEquals("1,2", PublicUtils.getMapFromString(commas).get("a"));
    }

    @Test
    public void cameraValuesReadForDisplay() {
        assertEquals(0, PublicUtils.getAppStatus(null));
        assertEquals(1, PublicUtils.getAppStatus("vf"));
        assertEquals(2, PublicUtils.getAppStatus("record"));
        assertEquals(3, PublicUtils.getAppStatus("capture"));
        // 135 seconds is 2 minutes 15 seconds, shown with two digits each.
        assertEquals("02:15", PublicUtils.getTime("135"));
        // Gives the height with a P, then the frame rate, taken from the camera's width x height
        // and rate text.
        assertEquals("1080P/30", PublicUtils.getVideoResolution("1920x1080 30P"));
        // Only the text before the parenthesis is kept.
        assertEquals("12M", PublicUtils.getPhotoSize("12M (4000x3000 4:3)"));
        assertEquals("W", PublicUtils.getVideoFov("video_fov_wide"));
        // A value with nothing after the prefix gives an empty string.
        assertEquals("", PublicUtils.getVideoFov("video_fov"));
        // 1572864 / 1048576 = 1.5, shown with two decimals.
        assertEquals("1.50MB", PublicUtils.getformatMB(1572864));
    }

    @Test
    public void orientationAndThumbnailSize() {
        // setQualifiers changes the configuration that isLand reads.
        RuntimeEnvironment.setQualifiers("land");
        assertTrue(PublicUtils.isLand(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setQualifiers("port");
        assertFalse(PublicUtils.isLand(RuntimeEnvironment.getApplication()));

        // Scaled to width 100 with the ratio kept: 200 * 100 / 400 = 50.
        Bitmap small = PublicUtils.small(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), 100);
        assertEquals(100, small.getWidth());
        assertEquals(50, small.getHeight());
    }
}
