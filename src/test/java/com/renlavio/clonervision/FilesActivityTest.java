/*
 * Robolectric tests drive FilesActivity, and the files button of MainActivity, over real files
 * written under the RenlaVio folder of external storage and registered with Utils.AddFileList, so
 * the browser lists them as the recorder would. setUp starts the app, fixes the storage figures
 * through ShadowStatFs and creates the thumb folder; each test then adds files and builds the
 * browser, which reads the list when it is created. The helpers read rows by asking the adapter
 * for fresh views, and they tap, long press and rename through the latest dialog. The "jobs" tests
 * cover user flows, and the "rules" tests cover sorting, button enabling, tick state and size
 * formatting.
 */
package com.renlavio.clonervision;

import static com.renlavio.clonervision.UiSupport.next;
import static com.renlavio.clonervision.UiSupport.pick;
import static com.renlavio.clonervision.UiSupport.press;
import static com.renlavio.clonervision.UiSupport.tap;
import static com.renlavio.clonervision.UiSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The file browser over files placed in the RenlaVio folders and listed through Utils.AddFileList. */
@RunWith(RobolectricTestRunner.class)
public class FilesActivityTest {
    /**
     * The app returned by UiSupport.start; it serves as the context for AddFileList and
     * LoadFileList, and its FilesList holds the listed entries with their ticks, newest first.
     */
    private GlobalValue app;
    /**
     * The base folder; tests write under its video, snap and thumb subfolders.
     */
    private final File root = new File(Environment.getExternalStorageDirectory(), "RenlaVio");

    @Before
    public void setUp() throws Exception {
        app = UiSupport.start();
        // 4 KB blocks: 4000 KB in all, 1000 KB free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 250, 250);
        // The thumb folder must exist before thumb() writes into it; the browser also saves image
        // thumbnails there.
        new File(root, "thumb").mkdirs();
    }

    /** Writes a file of this many bytes into the folder and lists it as the recorder does (newest first). */
    private File add(String folder, String name, int type, int bytes, int seconds) throws Exception {
        // A video (type 0) gets this many zero bytes, while an image (type 1) gets a real 16x9 PNG
        // and bytes is ignored, so the image decodes into a thumbnail.
        File file = new File(root, folder + "/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (type == 1) Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            else out.write(new byte[bytes]);
        }
        Files entry = new Files();
        entry.setType(type);
        // The path is the parent folder with a trailing slash, and the name is kept apart from it.
        entry.setPath(file.getParent() + "/");
        entry.setName(name);
        // The length is the duration in seconds, shown as hh:mm:ss, so 65 gives 00:01:05.
        entry.setLength(seconds);
        // The file is returned so a test can delete it or check whether it still exists.
        Utils.AddFileList(app, app, entry);
        return file;
    }

    /** The thumbnail the browser keeps for a video once it has shown it. */
    private void thumb(String name) throws Exception {
        // The thumbnail is named after the file with ".png" added, so a.mp4 gives thumb/a.mp4.png.
        try (FileOutputStream out = new FileOutputStream(new File(root, "thumb/" + name + ".png"))) {
            Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void rename(FilesActivity files, String name) {
        // The rename dialog's view holds the EditText as its first child; the name is typed there
        // and then confirmed with the positive button.
        tap(files.findViewById(R.id.rename));
        ((EditText) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0)).setText(name);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private FilesActivity browser() {
        // setup() runs create, start and resume, so the list is filled before the test reads it.
        return Robolectric.buildActivity(FilesActivity.class).setup().get();
    }

    private static ListView list(FilesActivity files) {
        return (ListView) files.findViewById(R.id.listView1);
    }

    private static View row(FilesActivity files, int position) {
        // A null convertView builds a fresh row each time, so the row shows the adapter's current
        // data and not a stale laid-out child.
        return list(files).getAdapter().getView(position, null, list(files));
    }

    private static String rowText(FilesActivity files, int position, int id) {
        return ((TextView) row(files, position).findViewById(id)).getText().toString();
    }

    private static String[] names(FilesActivity files) {
        String[] names = new String[list(files).getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) names[i] = rowText(files, i, R.id.filename);
        return names;
    }

    private static void tapRow(FilesActivity files, int position) {
        // The row's position is also passed as its id.
        list(files).performItemClick(row(files, position), position, position);
    }

    private static void longPress(FilesActivity files) {
        // The long click listener is called directly on row 0, which turns on selection mode.
        list(files).getOnItemLongClickListener().onItemLongClick(list(files), row(files, 0), 0, 0);
    }

    // ---- jobs

    @Test
    public void filesButtonListsTheFilesWithTheirStorage() throws Exception {
        add("video", "0.mp4", 0, 1024, 1);
        add("video", "a.mp4", 0, 3072, 65);
        add("snap", "c.png", 1, 0, 0);
        // B.mp4 is added last, so it lists first, and its 1 MiB shows as 1.00 MB.
        add("video", "B.mp4", 0, 1048576, 5);
        thumb("a.mp4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With storage unmounted the button only shows a toast and starts nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        tap(main, R.string.files);
        assertEquals(app.getString(R.string.no_sd_card), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tap(main, R.string.files);
        // The browser started by the second tap is taken, and the main looper is idled so its list
        // is filled.
        FilesActivity files = next(main);
        shadowOf(Looper.getMainLooper()).idle();

        // The default view shows videos only, newest first, so c.png is left out.
        assertArrayEquals(new String[]{"B.mp4", "a.mp4", "0.mp4"}, names(files));
        // Every row is laid out in the scrolling list, not only the first
        assertEquals(3, list(files).getChildCount());
        assertEquals("1.00 MB", rowText(files, 0, R.id.filesize));
        assertEquals("00:01:05", rowText(files, 1, R.id.filetime));
        assertNotNull(((ImageView) row(files, 1).findViewById(R.id.thumbimage)).getDrawable());
        // Files counts all 4 entries, images included. Free is 250 blocks × 4 KB = 1000 KB, Total
        // is 1000 blocks = 4,096,000 bytes ≈ 3.91 MB, and Size is about 1.00 MB because the small
        // files round away at two decimals.
        assertEquals("Files : 4 ,   Size : 1.00 MB ,   Free : 1000.00 KB ,   Total : 3.91 MB", text(files, R.id.storage));
        // 750 of the 1000 blocks are used, which gives 75%.
        assertEquals("75%", text(files, R.id.percent));

        tap(files, R.string.images);
        assertArrayEquals(new String[]{"c.png"}, names(files));
        // Images have no duration, so their time text is empty.
        assertEquals("", rowText(files, 0, R.id.filetime));
        assertNotNull(((ImageView) row(files, 0).findViewById(R.id.thumbimage)).getDrawable());
        // Showing an image row saves its thumbnail as the file name plus ".png".
        assertTrue(new File(root, "thumb/c.png.png").exists());
        tap(files, R.string.videos);
        assertEquals(3, list(files).getAdapter().getCount());
    }

    @Test
    public void tapOpensTheFileInAViewerAndShareOffersAChooser() throws Exception {
        File missing = add("video", "a.mp4", 0, 10, 1);
        add("video", "B.mp4", 0, 10, 1);
        // a.mp4 stays in the list but is gone from disk, and it lists in row 1 below the newer
        // B.mp4.
        missing.delete();
        FilesActivity files = browser();
        // With activity checking on, startActivity fails when nothing resolves the intent, as
        // happens on a device with no player.
        shadowOf(app).checkActivities(true);
        tapRow(files, 0);
        assertEquals(app.getString(R.string.have_no_player), ShadowToast.getTextOfLatestToast());
        tapRow(files, 1);
        // The missing file gives its own toast and not the no-player one, so the browser checks
        // that the file exists before it tries to open it.
        assertEquals(app.getString(R.string.cannot_find_midia_file), ShadowToast.getTextOfLatestToast());

        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        IntentFilter video = new IntentFilter(Intent.ACTION_VIEW);
        video.addCategory(Intent.CATEGORY_DEFAULT);
        video.addDataType("video/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, video);
        tapRow(files, 0);
        Intent view = shadowOf(files).getNextStartedActivity();
        assertEquals("video/*", view.getType());
        assertEquals("content://com.renlavio.clonervision.provider/renlavio/video/B.mp4", view.getDataString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The chooser is started without resolving it, so checking is switched off.
        shadowOf(app).checkActivities(false);
        row(files, 0).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(files).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("video/*", send.getType());
        // The SEND intent inside the chooser carries the same URI as the viewer's intent.
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void selectionRenamesAndDeletesOnDisk() throws Exception {
        File a = add("video", "a.mp4", 0, 10, 1);
        File b = add("video", "b.mp4", 0, 10, 1);
        File image = add("snap", "c.png", 1, 0, 0);
        thumb("a.mp4");
        FilesActivity files = browser();
        View bar = files.findViewById(R.id.buttombarlayout);
        longPress(files);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, row(files, 0).findViewById(R.id.enabled).getVisibility());
        // Row 0 is b.mp4, the newest, and the tap ticks it.
        tapRow(files, 0);
        assertTrue(((CheckBox) row(files, 0).findViewById(R.id.enabled)).isChecked());

        // An empty name gives a toast and leaves the file where it was.
        rename(files, "");
        assertEquals(app.getString(R.string.should_not_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(b.exists());
        rename(files, "d.mp4");
        assertFalse(b.exists());
        assertTrue(new File(root, "video/d.mp4").exists());
        // The renamed file keeps its place in the list.
        assertArrayEquals(new String[]{"d.mp4", "a.mp4"}, names(files));
        // Selection mode ends after a delayed step, so the looper is run forward one second before
        // the bar is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, bar.getVisibility());

        longPress(files);
        tap(files.findViewById(R.id.selectall));
        // Select all ticks both videos, and delete removes their files and the saved thumbnail of
        // a.mp4, but not the image that is hidden in this view.
        tap(files.findViewById(R.id.delete));
        assertFalse(a.exists() || new File(root, "video/d.mp4").exists());
        assertFalse(new File(root, "thumb/a.mp4.png").exists());
        assertTrue(image.exists());
        assertEquals(0, list(files).getAdapter().getCount());
        // Reloading the stored list shows that the deleted entries were removed from it too,
        // leaving only c.png.
        Utils.LoadFileList(app, files);
        assertEquals(1, app.FilesList.size());
        assertEquals("c.png", app.FilesList.get(0).getName());

        // Both back and the cancel button leave selection mode, hiding the bar and the row boxes,
        // without finishing the activity.
        for (Runnable leave : new Runnable[]{() -> files.onBackPressed(), () -> tap(files, R.string.cancel)}) {
            tap(files, R.string.images);
            longPress(files);
            leave.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.GONE, bar.getVisibility());
            assertEquals(View.INVISIBLE, row(files, 0).findViewById(R.id.enabled).getVisibility());
            assertFalse(files.isFinishing());
        }
    }

    // ---- rules

    @Test
    public void sortByTimeSizeOrNameWithTheActiveOneMarked() throws Exception {
        // They are added in the order b, C, a, so newest first is a, C, b; the sizes give b, a, C.
        add("video", "b.mp4", 0, 300, 1);
        add("video", "C.mp4", 0, 100, 1);
        add("video", "a.mp4", 0, 200, 1);
        FilesActivity files = browser();
        String[] orders = {"a.mp4 C.mp4 b.mp4", "b.mp4 a.mp4 C.mp4", "C.mp4 a.mp4 b.mp4", "a.mp4 C.mp4 b.mp4"};
        int[] sorts = {0, 1, 2, 0};
        // Each dialog is checked before picking, so the ✓ marks the order chosen in the round
        // before.
        String[] marked = {"Time ✓,Size,Name", "Time ✓,Size,Name", "Time,Size ✓,Name", "Time,Size,Name ✓"};
        for (int i = 0; i < sorts.length; i++) {
            shadowOf(files).clickMenuItem(R.id.sort);
            assertEquals(marked[i], String.join(",", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
            pick(sorts[i]);
            // Name order puts C.mp4 before a.mp4, so names are compared case by case, with
            // capitals first.
            assertEquals(orders[i], String.join(" ", names(files)));
        }
    }

    @Test
    public void renameNeedsExactlyOneTickedAndDeleteAtLeastOne() throws Exception {
        add("video", "a.mp4", 0, 10, 1);
        add("video", "b.mp4", 0, 10, 1);
        add("snap", "c.png", 1, 0, 0);
        FilesActivity files = browser();
        View rename = files.findViewById(R.id.rename);
        View delete = files.findViewById(R.id.delete);
        longPress(files);
        // With nothing ticked, both buttons are off.
        assertFalse(rename.isEnabled() || delete.isEnabled());
        tapRow(files, 0);
        assertTrue(rename.isEnabled() && delete.isEnabled());
        ((CheckBox) row(files, 1).findViewById(R.id.enabled)).setChecked(true);
        // Two ticks turn rename off but keep delete on.
        assertFalse(rename.isEnabled());
        assertTrue(delete.isEnabled());
        // With every video shown ticked, select all clears them; pressed again it ticks the videos only.
        tap(files.findViewById(R.id.selectall));
        assertFalse(rename.isEnabled() || delete.isEnabled());
        tap(files.findViewById(R.id.selectall));
        assertFalse(rename.isEnabled());
        assertTrue(delete.isEnabled());
        // FilesList is newest first, so index 0 is the hidden c.png, which select all never
        // ticked.
        assertFalse(app.FilesList.get(0).getCheck());
    }

    @Test
    public void tickedRowsKeepTheirStateThroughTapsAndRecycledViews() throws Exception {
        add("video", "a.mp4", 0, 10, 1);
        add("video", "b.mp4", 0, 10, 1);
        FilesActivity files = browser();
        longPress(files);
        // Ticked by its box, then tapped: the tap takes the tick away
        View first = row(files, 0);
        ((CheckBox) first.findViewById(R.id.enabled)).setChecked(true);
        tapRow(files, 0);
        // FilesList index 0 is b.mp4, the newest, which is the row at position 0.
        assertFalse(app.FilesList.get(0).getCheck());

        // A row's view shown again for another, unticked row leaves the first row's tick alone
        tapRow(files, 0);
        first = row(files, 0);
        // Binding row 1 sets the reused box to unticked; the checks below show that this change
        // reaches row 1 only, not row 0, whose view it was.
        list(files).getAdapter().getView(1, first, list(files));
        assertTrue(app.FilesList.get(0).getCheck());
        assertFalse(app.FilesList.get(1).getCheck());
    }

    @Test
    public void sizeTextAndUsedPercent() throws Exception {
        add("video", "a.mp4", 0, 1536, 1);
        // The 5 MiB file is added last, so it shows first as 5.00 MB; 1536 bytes is 1.50 KB.
        add("video", "b.mp4", 0, 5 * 1048576, 1);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 600000, 600000);
        FilesActivity files = browser();
        assertArrayEquals(new String[]{"5.00 MB", "1.50 KB"}, new String[]{rowText(files, 0, R.id.filesize), rowText(files, 1, R.id.filesize)});
        // Free is 600,000 × 4096 bytes ≈ 2.29 GB, and Total is 4,096,000,000 bytes ≈ 3.81 GB.
        assertEquals("Files : 2 ,   Size : 5.00 MB ,   Free : 2.29 GB ,   Total : 3.81 GB", text(files, R.id.storage));
        // 400,000 of the 1,000,000 blocks are used, which gives 40%.
        assertEquals("40%", text(files, R.id.percent));

        // Nothing used shows as full.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        // A new browser is built so that it reads the stats just registered.
        assertEquals("100%", text(browser(), R.id.percent));
    }
}
