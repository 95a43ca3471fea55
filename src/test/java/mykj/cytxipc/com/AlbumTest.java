/*
 * Drives the local album end to end under Robolectric. Each test writes real picture or MP4 files
 * into the app's folders and registers them in the album database. It then opens the album from
 * the main tabs or from its own screen, and checks what the day-grouped grids show and what edit,
 * select, share, delete and preview do. Files are always added after openMain, and the database is
 * emptied before every test. The static helpers idle the main looper after each action, so posted
 * UI work has run before the next assertion reads the views.
 */
package mykj.cytxipc.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.viewpager.widget.ViewPager;

import mykj.cytxipc.com.Activity.LuLocalAlbumActivity;
import mykj.cytxipc.com.Activity.LuLocalImagePreviewActivity;
import mykj.cytxipc.com.Activity.TabbarMainActivity;
import mykj.cytxipc.com.DataCenter.LuLocalFileModel;
import mykj.cytxipc.com.Fragment.LuAlbumFragment;
import mykj.cytxipc.com.Fragment.LuLocalAlbumFragment;
import mykj.cytxipc.com.Tools.LuBasicApplication;
import mykj.cytxipc.com.Tools.LuFileManager;
import mykj.cytxipc.com.Tools.LuLocalFileSQLiteOpenHelper;
import mykj.cytxipc.com.View.LuActionBar;
import mykj.cytxipc.com.View.LuAlbumActionBar;
import mykj.cytxipc.com.View.ZoomImageView;

/** The local album on files the app itself saved: snapshots, recordings and SD downloads of camera X12345. */
public class AlbumTest extends AppTestSupport {
    /**
     * The main tabs screen that openMain opens; albumTab and bar read from it, so both need
     * openMain to have run first.
     */
    TabbarMainActivity main;
    /**
     * The album database helper, fetched before each test; the file helpers insert through it and
     * tests count its rows.
     */
    LuLocalFileSQLiteOpenHelper db;

    @Before
    public void emptyAlbum() {
        db = LuLocalFileSQLiteOpenHelper.getInstance(app);
        // Removes every row of both types the helpers insert, 0 for pictures and 1 for recordings,
        // so rows left by earlier tests do not reach this test's grids.
        db.deleteFiles(db.queryAll(null, 0));
        // Only rows go; files already on disk stay where they are.
        db.deleteFiles(db.queryAll(null, 1));
    }

    /** As the live view's snapshot: a JPEG under Images/, then its album row. */
    String snap(long time) {
        // The file name joins camera X12345 and the time in milliseconds, so snaps at different
        // times never share a path.
        return picture(LuFileManager.IMAGE_FILE_PATH + "X12345_" + time + ".jpg", time, null);
    }

    /** As an SD-card download (LuDevFileManage): the camera's picture under Videos/, its name as the id. */
    String download(String name, long time) {
        // Saved under the video folder yet inserted as type 0, so it appears on the photo page;
        // the download's name is also the row's file id.
        return picture(LuFileManager.VIDEO_FILE_PATH + name, time, name);
    }

    String picture(String path, long time, String fileID) {
        // A small bitmap in one solid colour is enough for a thumbnail.
        Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xff3366cc);
        // saveBitmap must report success, or the test stops before a row can point at a file that
        // was never written.
        assertTrue(LuFileManager.saveBitmap(bm, path));
        return add(path, 0, time, fileID);
    }

    /** As a finished recording (LuDataCenter's RecordStop event): an MP4 under Videos/, then its row. */
    String record(long time) throws Exception {
        String path = LuFileManager.VIDEO_FILE_PATH + "/X12345_" + time + ".mp4";
        // Encodes at 5 frames per second, and a single 64 by 48 frame is enough for the album to
        // list it as a video.
        SequenceEncoder enc = SequenceEncoder.createSequenceEncoder(new File(path), 5);
        enc.encodeNativeFrame(Picture.create(64, 48, ColorSpace.RGB));
        // finish runs before the row is added, so the whole file is written when the album reads
        // it.
        enc.finish();
        return add(path, 1, time, null);
    }

    String add(String path, int type, long time, String fileID) {
        // The model is given no time, so the file's modification time is the only date these
        // helpers hand the album; the expected day headers come from it.
        new File(path).setLastModified(time);
        // Every row names camera X12345; the type picks the page, 0 for photos and 1 for videos.
        db.insertModel(new LuLocalFileModel(path, "X12345", type, fileID));
        return path;
    }

    /** The main tabs (their start makes the album folders), which send the user to log in. */
    void openMain() {
        main = start(TabbarMainActivity.class, new Intent());
        localLogin();
    }

    LuLocalAlbumFragment albumTab() {
        // Taps the bottom navigation's album item, then idles so the fragment transaction has
        // committed before the search.
        main.findViewById(R.id.navigation_album).performClick();
        idle();
        // Returns the first album fragment among the activity's fragments; a tab that never
        // appeared ends in an AssertionError.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof LuLocalAlbumFragment) return (LuLocalAlbumFragment) f;
        throw new AssertionError("no album tab");
    }

    static void idle() {
        // 600 ms of looper clock lets posted work and short delays run; each helper that changes
        // the UI ends with this.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
    }

    LuAlbumActionBar bar() {
        // Read from the activity on every call, so it reflects whichever custom bar the album tab
        // has set.
        return (LuAlbumActionBar) main.getSupportActionBar().getCustomView();
    }

    /** What a page's grid shows, in order: day headers ("2024-05-02") and thumbnails ("jpg"/"mp4"). */
    static List<String> shown(LuAlbumFragment page) {
        // Idles first, so a reload set off by the last action has reached the grid.
        idle();
        List<String> out = new ArrayList<>();
        // Only laid-out children are walked, so the list covers what is on screen, which holds all
        // of the few files these tests add.
        for (int i = 0; i < page.mGridView.getChildCount(); i++) {
            View header = page.mGridView.getHeaderAt(i);
            View item = page.mGridView.getChildAt(i);
            // A child with a TextView header is recorded by the header's date text; otherwise it
            // counts only if it holds a preview image, reported as mp4 when video_flag_textview is
            // visible and as jpg otherwise.
            if (header instanceof TextView) out.add(((TextView) header).getText().toString());
            else if (item.findViewById(R.id.preview_imageview) != null)
                out.add(item.findViewById(R.id.video_flag_textview).getVisibility() == View.VISIBLE ? "mp4" : "jpg");
        }
        return out;
    }

    /** The n-th thumbnail of a page's grid. */
    static View thumb(LuAlbumFragment page, int n) {
        for (int i = 0; i < page.mGridView.getChildCount(); i++) {
            View v = page.mGridView.getChildAt(i);
            // n counts down over thumbnails only, skipping header cells; the post-decrement
            // returns the child met while n is already 0, e.g. n = 1 skips the first thumbnail (n
            // becomes 0) and returns the second.
            if (page.mGridView.getHeaderAt(i) == null && v.findViewById(R.id.preview_imageview) != null && n-- == 0) return v;
        }
        throw new AssertionError("no such thumbnail");
    }

    static void tap(LuAlbumFragment page, int n) {
        View v = thumb(page, n);
        // The click listener receives the adapter position, not the child index, so the position
        // is looked up from the view.
        int pos = page.mGridView.getPositionForView(v);
        // performItemClick goes through the grid's item-click listener as a finger tap would, with
        // the real item id.
        page.mGridView.performItemClick(v, pos, page.mGridView.getItemIdAtPosition(pos));
        idle();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    static void segment(LuAlbumActionBar bar, int index) {
        // The segmented control is the bar's last child; its children are the page buttons, 0 for
        // photos and 1 for videos in these tests.
        ViewGroup group = (ViewGroup) bar.getChildAt(bar.getChildCount() - 1);
        group.getChildAt(index).performClick();
        idle();
    }

    static boolean segmentChecked(LuAlbumActionBar bar, int index) {
        return ((RadioButton) ((ViewGroup) bar.getChildAt(bar.getChildCount() - 1)).getChildAt(index)).isChecked();
    }

    /** A finger drag across a view, from one x to another, over about 100 ms. */
    static void swipe(View v, float fromX, float toX) {
        // All events share one down time t, with event times 10 ms apart, so the view sees them as
        // a single gesture.
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Move i of 10 puts x at fromX plus i tenths of the distance: from 0.1w to 0.9w it passes
        // 0.18w, 0.26w and so on, and reaches toX on the tenth move.
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        // The UP comes 10 ms after the last move; its speed and distance decide whether a pager
        // turns the page.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    /** Scrolls a pager to where it is heading, as the frames a device draws would. */
    static void settle(View pager) {
        idle();
        // ViewPager advances its scroller in computeScroll, which normally runs while drawing. The
        // idle before it lets the swipe's handling finish, and the idle after it lets page-change
        // callbacks run.
        pager.computeScroll();
        idle();
    }

    /** The OK button of the app's prompt. */
    static void confirm() {
        idle();
        // The latest dialog must be the prompt opened by the click just before; otherwise the
        // button lookup gives null and performClick throws.
        ShadowDialog.getLatestDialog().findViewById(R.id.lxDialogPromptCommitBtn).performClick();
        idle();
    }

    static long at(String time) throws Exception {
        // Parsed in the JVM's default time zone, the same zone in which the expected day headers
        // are written.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime();
    }

    Intent nextStarted() {
        // getNextStartedActivity takes the intent off the queue, so each call sees the next start;
        // assertNotNull fails a test that expected one.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    @Test
    public void albumTabShowsEachPageByDayUnderHeaders() throws Exception {
        openMain();
        snap(at("2024-05-01 08:00"));
        snap(at("2024-05-02 09:00"));
        snap(at("2024-05-02 10:00"));
        LuLocalAlbumFragment album = albumTab();
        LuAlbumFragment photos = album.getCurrentAlbumFragment();
        // Days run newest first, and the two photos of 2 May share one header.
        assertEquals(Arrays.asList("2024-05-02", "jpg", "jpg", "2024-05-01", "jpg"), shown(photos));

        View pager = album.getView().findViewById(R.id.album_viewpager);
        // Switching the segment moves the pager, which is settled so getCurrentAlbumFragment names
        // the video page.
        segment(bar(), 1);
        settle(pager);
        LuAlbumFragment videos = album.getCurrentAlbumFragment();
        assertEquals(1, videos.fileType);
        // With no recordings the page shows its empty view instead of the grid, and the bar's edit
        // button is disabled.
        View empty = videos.getView().findViewById(R.id.emptyview);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, videos.mGridView.getVisibility());
        assertEquals(app.getString(R.string.lu_album_null_video_text), ((TextView) empty.findViewById(R.id.tip_textview)).getText());
        assertFalse(bar().findViewById(R.id.right_imageview).isEnabled());

        // A drag from left to right turns back one page; the checks after it show that the segment
        // and the edit button follow the pager, not only taps on the segment.
        swipe(pager, pager.getWidth() * 0.1f, pager.getWidth() * 0.9f);
        settle(pager);
        assertSame(photos, album.getCurrentAlbumFragment());
        assertTrue(segmentChecked(bar(), 0));
        assertTrue(bar().findViewById(R.id.right_imageview).isEnabled());
    }

    @Test
    public void editSelectSelectAllAndDelete() throws Exception {
        openMain();
        String older = snap(at("2024-05-01 08:00"));
        String newer = snap(at("2024-05-02 09:00"));
        snap(at("2024-05-02 10:00"));
        LuLocalAlbumFragment album = albumTab();
        LuAlbumFragment photos = album.getCurrentAlbumFragment();
        // The tool bar with share and delete belongs to the album tab's view and is shared by both
        // pages.
        View tools = album.getView().findViewById(R.id.toolview);

        // right_imageview is the bar's edit button: it shows the tools and the checkboxes, and
        // delete stays disabled until something is selected.
        click(bar(), R.id.right_imageview);
        assertEquals(View.VISIBLE, tools.getVisibility());
        assertFalse(tools.findViewById(R.id.delete_btn).isEnabled());
        assertEquals(View.VISIBLE, thumb(photos, 0).findViewById(R.id.select_checkbox).getVisibility());
        // Thumbnails run 2 May 10:00, 2 May 09:00, 1 May 08:00, so taps 1 and 2 select newer and
        // older and leave the 10:00 photo.
        tap(photos, 1);
        tap(photos, 2);
        assertTrue(((CheckBox) thumb(photos, 2).findViewById(R.id.select_checkbox)).isChecked());
        assertTrue(tools.findViewById(R.id.delete_btn).isEnabled());
        click(tools, R.id.delete_btn);
        confirm();
        assertEquals(app.getString(R.string.lu_album_delete_file_succeed), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(older).exists());
        assertFalse(new File(newer).exists());
        // Only the 10:00 photo and its day header remain; the 1 May header goes with its last
        // photo.
        assertEquals(Arrays.asList("2024-05-02", "jpg"), shown(photos));

        // select_button selects every thumbnail and then reads as unselect-all.
        click(bar(), R.id.select_button);
        assertTrue(((CheckBox) thumb(photos, 0).findViewById(R.id.select_checkbox)).isChecked());
        assertEquals(app.getString(R.string.lu_album_un_select_all), ((TextView) bar().findViewById(R.id.select_button)).getText());
        click(tools, R.id.delete_btn);
        confirm();
        // Deleting the last photos clears their rows, and the album shows its empty view, hides
        // the tools, leaves edit mode and disables the edit button.
        assertEquals(0, db.queryAll(null, 0).size());
        assertEquals(View.VISIBLE, photos.getView().findViewById(R.id.emptyview).getVisibility());
        assertEquals(View.GONE, tools.getVisibility());
        assertFalse(bar().isEdit());
        assertFalse(bar().findViewById(R.id.right_imageview).isEnabled());
    }

    @Test
    public void longPressEntersEditAndCancelLeavesIt() throws Exception {
        openMain();
        snap(at("2024-05-02 09:00"));
        LuLocalAlbumFragment album = albumTab();
        LuAlbumFragment photos = album.getCurrentAlbumFragment();
        View v = thumb(photos, 0);
        int pos = photos.mGridView.getPositionForView(v);
        // The long-click listener is called directly, with the position also passed as the id.
        photos.mGridView.getOnItemLongClickListener().onItemLongClick(photos.mGridView, v, pos, pos);
        idle();
        assertTrue(bar().isEdit());
        assertEquals(View.VISIBLE, thumb(photos, 0).findViewById(R.id.select_checkbox).getVisibility());
        click(bar(), R.id.cancel_textview);
        assertFalse(bar().isEdit());
        assertEquals(View.GONE, thumb(photos, 0).findViewById(R.id.select_checkbox).getVisibility());
    }

    @Test
    public void shareSelectedThroughTheChooser() throws Exception {
        openMain();
        snap(at("2024-05-01 08:00"));
        snap(at("2024-05-02 09:00"));
        String video = record(at("2024-05-02 10:00"));
        LuLocalAlbumFragment album = albumTab();
        View tools = album.getView().findViewById(R.id.toolview);
        click(bar(), R.id.right_imageview);
        // Select all on the photo page picks the two photos only; the recording sits on the other
        // page.
        click(bar(), R.id.select_button);
        click(tools, R.id.share_btn);
        // The app wraps its send intent in a chooser, so the actual share intent is the chooser's
        // EXTRA_INTENT.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        // Two files go as ACTION_SEND_MULTIPLE with a list of streams; the single video below goes
        // as ACTION_SEND with one stream.
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Edit mode is left before switching pages, and the video page then enters edit mode
        // itself.
        click(bar(), R.id.cancel_textview);
        segment(bar(), 1);
        LuAlbumFragment videos = album.getCurrentAlbumFragment();
        click(bar(), R.id.right_imageview);
        tap(videos, 0);
        click(tools, R.id.share_btn);
        send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Files are shared as content URIs of the app's file provider, whose path ends with the
        // file name.
        assertEquals("mykj.cytxipc.com.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(new File(video).getName()));
    }

    @Test
    public void previewSwipesZoomsSharesAndDeletes() throws Exception {
        openMain();
        // A download under the video folder that is older than the snap, so it is the second of
        // the preview's two pages.
        String downloaded = download("P_20240501_080000_1.jpg", at("2024-05-01 08:00"));
        String snapped = snap(at("2024-05-02 09:00"));
        LuLocalAlbumFragment album = albumTab();
        // Thumbnail 0 is the newest, the snap, so the preview opens on page 1 of 2.
        tap(album.getCurrentAlbumFragment(), 0);
        LuLocalImagePreviewActivity preview = startedActivity(LuLocalImagePreviewActivity.class);
        View screen = preview.getWindow().getDecorView();
        TextView title = ((LuActionBar) preview.getSupportActionBar().getCustomView()).mNormalTitleView;
        assertEquals("1/2", title.getText());

        ViewPager pager = preview.findViewById(R.id.viewpager);
        // A right-to-left drag goes forward to the older photo, the download.
        swipe(pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f);
        settle(pager);
        assertEquals("2/2", title.getText());

        // The loop leaves image as the zoom view of the page whose left edge equals the pager's
        // scroll offset; neighbouring pages are children too.
        ZoomImageView image = null;
        for (int i = 0; i < pager.getChildCount(); i++)   // the page now in view
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) image = pager.getChildAt(i).findViewById(R.id.zoom_image_view);
        ZoomImageView photo = image;
        // The drawable arrives later than the page, so the fitted matrix is read only after it is
        // set.
        waitUntil("the photo", () -> photo.getDrawable() != null, 10000);
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        // The fitted scale, which ZoomImageView sets when a drawable arrives and sizes the image
        // to fit the view.
        float fit = m[Matrix.MSCALE_X];
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at one point make a double tap. While not zoomed, ZoomImageView
        // asks for factor 2, which stays under its limit of four times the fit, so the scale goes
        // from fit to 2 × fit.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 30, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 30, 30, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 30, 30, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 110, MotionEvent.ACTION_UP, 30, 30, 0));
        image.getImageMatrix().getValues(m);
        assertEquals(2 * fit, m[Matrix.MSCALE_X], 0.001);

        click(screen, R.id.share_btn);
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The shared file is the page in view, the download, not the page the preview opened on.
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("P_20240501_080000_1.jpg"));

        click(screen, R.id.delete_btn);
        confirm();
        assertFalse(new File(downloaded).exists());
        // Deleting the download leaves one page, and the title counts it as 1/1.
        assertEquals("1/1", title.getText());
        assertEquals(app.getString(R.string.lu_album_delete_succeed_hint), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.delete_btn);
        confirm();
        assertFalse(new File(snapped).exists());
        // Deleting the last photo finishes the preview.
        assertTrue(preview.isFinishing());
    }

    @Test
    public void videoOpensInTheSystemPlayer() throws Exception {
        openMain();
        String video = record(at("2024-05-02 10:00"));
        LuLocalAlbumFragment album = albumTab();
        segment(bar(), 1);
        LuAlbumFragment videos = album.getCurrentAlbumFragment();
        assertEquals(Arrays.asList("2024-05-02", "mp4"), shown(videos));
        // A video does not open the preview; the tap starts an ACTION_VIEW intent for a player
        // instead.
        tap(videos, 0);
        Intent play = nextStarted();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertTrue(play.getData().getPath().endsWith(new File(video).getName()));
        // The content URI needs read permission granted to whichever app plays it.
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The app sets this flag before handing off to the player.
        assertTrue(LuBasicApplication.shareInstance().isIgnoreAutoExitAPP);
    }

    @Test
    public void albumScreenSwitchesPagesAndDeletesAllVideos() throws Exception {
        openMain();
        snap(at("2024-05-02 09:00"));
        record(at("2024-05-02 10:00"));
        // The album's own screen, started directly, offers the same two pages as the tab.
        LuLocalAlbumActivity screen = start(LuLocalAlbumActivity.class, new Intent());
        LuAlbumActionBar bar = (LuAlbumActionBar) screen.getSupportActionBar().getCustomView();
        assertEquals(Arrays.asList("2024-05-02", "jpg"), shown(screen.getCurrentAlbumFragment()));
        segment(bar, 1);
        LuAlbumFragment videos = screen.getCurrentAlbumFragment();
        assertEquals(Arrays.asList("2024-05-02", "mp4"), shown(videos));
        click(bar, R.id.right_imageview);
        click(bar, R.id.select_button);
        click(screen.getWindow().getDecorView(), R.id.delete_btn);
        confirm();
        assertEquals(View.VISIBLE, videos.getView().findViewById(R.id.emptyview).getVisibility());
        assertFalse(bar.isEdit());
        // Select all on the video page deletes only the recording; the photo's row stays.
        assertEquals(1, db.queryAll(null, 0).size());
    }

    @Test
    public void filesGoneFromDiskAreLeftOutAndAnEmptySelectionIsRefused() throws Exception {
        openMain();
        // The row is inserted and then its file is removed: the album leaves out rows whose file
        // is gone, so 1 May gets no header.
        new File(snap(at("2024-05-01 08:00"))).delete();
        snap(at("2024-05-02 09:00"));
        snap(at("2024-05-02 10:00"));
        LuLocalAlbumFragment album = albumTab();
        LuAlbumFragment photos = album.getCurrentAlbumFragment();
        assertEquals(Arrays.asList("2024-05-02", "jpg", "jpg"), shown(photos));
        View tools = album.getView().findViewById(R.id.toolview);
        click(bar(), R.id.right_imageview);
        tap(photos, 0);
        click(tools, R.id.delete_btn);
        confirm();
        // One of the two 2 May photos is deleted, and the selection is empty afterwards.
        assertEquals(Arrays.asList("2024-05-02", "jpg"), shown(photos));
        click(tools, R.id.share_btn);
        // With nothing selected, share starts no screen and shows the need-select toast.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.lu_download_need_select_file), ShadowToast.getTextOfLatestToast());
        click(tools, R.id.delete_btn);
        // The latest dialog is still the confirmed prompt and is not showing, so delete opened no
        // new prompt.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingTheTabWhileEditingLeavesEditMode() throws Exception {
        openMain();
        snap(at("2024-05-02 09:00"));
        LuLocalAlbumFragment album = albumTab();
        LuAlbumFragment photos = album.getCurrentAlbumFragment();
        click(bar(), R.id.right_imageview);
        // Going to the device list tab while in edit mode, then coming back.
        click(main.getWindow().getDecorView(), R.id.navigation_devlist);
        albumTab();
        assertFalse(bar().isEdit());
        // photos is the page from before the tab switch, so this checks that same fragment left
        // edit mode.
        assertEquals(View.GONE, thumb(photos, 0).findViewById(R.id.select_checkbox).getVisibility());
        assertEquals(View.GONE, album.getView().findViewById(R.id.toolview).getVisibility());
    }
}
