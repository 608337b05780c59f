/*
 * Checks, under Robolectric, how FileAttr turns a camera's JSON file listing into sorted entries,
 * and how those entries are filtered, found, removed and carried through a Parcel. It also checks
 * how LMWifiApi builds preview and image URLs from the camera host. The first two tests start no
 * camera. The last one binds the service through WifiHost before it asks for the broadcast
 * address.
 */
package com.ralreren.geneliveman.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.ralreren.geneliveman.wifi.bean.FileAttr;
import com.ralreren.geneliveman.wifi.bean.FileRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileAttrTest {

    /**
     * Seven single-key entries of name and time. The test expects only three to remain, with
     * LM0003.jpg first and the video second, even though the hidden dot file, the folder ending in
     * a slash and the .THM entry carry newer times.
     */
    private static final String LISTING = "[{\"LM0002.mp4\":\"2026-01-02 10:00:00\"},{\"LM0001.jpg\":\"2026-01-01 10:00:00\"},"
            + "{\"LM0002_thm.jpg\":\"2026-01-02 10:00:00\"},{\"LM0003.jpg\":\"2026-01-03 10:00:00\"},"
            + "{\".hidden.jpg\":\"2026-01-04 10:00:00\"},{\"old/\":\"2026-01-04 10:00:00\"},{\"LM0002.THM\":\"2026-01-04 10:00:00\"}]";

    private final LMWifiApi api = new LMWifiApi(new LMWifiApiConnection("127.0.0.1", "02:00:00:00:00:01"));

    @Test
    public void listingPairsCoverWithVideoFiltersAndSortsNewestFirst() {
        List<FileAttr> files = FileAttr.getFileAttr(LISTING, api);
        assertEquals(3, files.size());
        assertEquals("LM0003.jpg", files.get(0).getName());
        FileAttr video = files.get(1);
        assertTrue(video.isVideo());
        // The video's cover URI is the image URL of its _thm.jpg entry, built with that entry's
        // own time.
        assertEquals(api.getImageUrl("LM0002_thm.jpg", "2026-01-02 10:00:00"), video.getVideoThumbUri());
        // An entry with no cover is expected to report its own URI as the cover.
        assertEquals(files.get(2).getUri(), files.get(2).getVideoThumbUri());

        List<FileAttr> photos = FileAttr.getSpecifiedFileAttr(files, FileAttr.FILE_TYPE_PHOTO);
        assertEquals(2, photos.size());
        assertEquals(3, FileAttr.getSpecifiedFileAttr(files, FileAttr.FILE_TYPE_ALL).size());
        // Positions are looked up by URI, and removal works on the list in place, so no video is
        // left afterwards.
        assertEquals(1, FileAttr.getPosition(video.getUri(), files));
        FileAttr.removePositionFileAttr(video.getUri(), files);
        assertEquals(0, FileAttr.getSpecifiedFileAttr(files, FileAttr.FILE_TYPE_VIDEO).size());
        // Text that is not a JSON array gives an empty list rather than an exception.
        assertTrue(FileAttr.getFileAttr("not a listing", api).isEmpty());
    }

    @Test
    public void parcelKeepsThumbnailAndCover() {
        FileAttr video = FileAttr.getFileAttr(LISTING, api).get(1);
        video.setThumbFile("LM0002_thm.jpg", api);
        Parcel parcel = Parcel.obtain();
        video.writeToParcel(parcel, 0);
        // The parcel must be rewound to the start before the copy reads it back.
        parcel.setDataPosition(0);
        FileAttr copy = FileAttr.CREATOR.createFromParcel(parcel);
        // The thumbnail and cover URIs are compared on their own, besides equals, so a loss of
        // either is caught whatever equals compares.
        assertEquals(video, copy);
        assertEquals(video.getThumbUri(), copy.getThumbUri());
        assertEquals(video.getVideoThumbUri(), copy.getVideoThumbUri());
        assertTrue(copy.getThumbUri().contains("LM0002_thm.jpg"));
    }

    @Test
    public void urlsNameTheCameraHost() throws Exception {
        assertEquals("rtsp://127.0.0.1/live", api.getPreviewUrl());
        // The image URL is the host, the DCIM/100MEDIA folder and the name, with the MD5 of the
        // file's time as the query. The same name with a new time therefore gives a new URL.
        assertEquals("http://127.0.0.1/DCIM/100MEDIA/LM0001.jpg?" + FileRequest.md5("2026-01-01 10:00:00"),
                api.getImageUrl("LM0001.jpg", "2026-01-01 10:00:00"));
        // A name that already starts with a slash is used as the whole path.
        assertEquals("http://127.0.0.1/tmp/a.jpg", api.getImageUrl("/tmp/a.jpg"));

        WifiHost.bind();
        api.getConnection().setContext(RuntimeEnvironment.getApplication());
        assertEquals("127.0.0.1", api.getConnection().getBroadcastIp());
    }
}
