/*
 * Robolectric tests of sharing the checked apps. installApps registers two share targets with the
 * shadow package manager: Mailer for plain-text ACTION_SEND, which receives store links, and Drive
 * for ACTION_SEND_MULTIPLE of APK files. openShareDialog starts the app, checks two apps, presses
 * the fab and returns the dialog's target adapter. pick then clicks a target by its title, and
 * sent waits for the intent that results. Further tests cover the folder chooser that moves the
 * APK copies, and the ordering of targets by how often each has been used.
 */
package com.ixrevo.MyAppSharer;

import static com.ixrevo.MyAppSharer.Launch.install;
import static com.ixrevo.MyAppSharer.Launch.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Titles as the dialog shows them: the target's label followed by what it receives. The folder
     * target has no resolved app behind it.
     */
    private static final String LINKS_TARGET = "Mailer (store links)";
    private static final String APKS_TARGET = "Drive (APK files)";
    private static final String FOLDER_TARGET = "Save APK files to a folder";

    private MyAppSharer activity;
    private ApplicationInfo notes;
    private ApplicationInfo chess;

    @Before
    public void installApps() throws Exception {
        // Each ApplicationInfo is kept so that tests can compare each APK copy with its
        // publicSourceDir.
        notes = install("Notes", "com.example.notes", false);
        chess = install("Chess", "org.example.chess", false);
        target("Mailer", "com.example.mail", new Intent(Intent.ACTION_SEND).setType("text/plain"));
        target("Drive", "com.example.drive",
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/vnd.android.package-archive"));
    }

    /**
     * Registers a resolve answer for the intent. nonLocalizedLabel is the label the dialog shows,
     * and the activity name is the package plus ".Share", for example com.example.mail.Share.
     */
    private static void target(String label, String packageName, Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    // Starts the app, checks Chess and Notes and opens the share dialog
    private AppListAdapter2 openShareDialog() {
        activity = Launch.start(null);
        RecyclerView list = activity.findViewById(R.id.appList);
        list.getChildAt(0).findViewById(R.id.appItemIconCheckbox).performClick();
        list.getChildAt(2).findViewById(R.id.appItemIconCheckbox).performClick();
        activity.findViewById(R.id.fab).performClick();
        // The dialog's view must be a ListView with an id, and its adapter must be an
        // AppListAdapter2 whose items are AppInfo targets.
        ListView targets = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertNotEquals(View.NO_ID, targets.getId());
        return (AppListAdapter2) targets.getAdapter();
    }

    /**
     * Target titles in the adapter's order, which is the order the dialog shows them in.
     */
    private List<String> titles(AppListAdapter2 targets) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < targets.getCount(); i++) {
            titles.add(((AppListAdapter2.AppInfo) targets.getItem(i)).title);
        }
        return titles;
    }

    private void pick(AppListAdapter2 targets, String title) {
        // The row is built with getView and then clicked; if the title is not there, indexOf gives
        // -1 and that is passed to getView.
        targets.getView(titles(targets).indexOf(title), null, null).performClick();
    }

    private Intent sent() {
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity then
        // returns the same one.
        settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksTargetGetsOneLinePerCheckedAppInLabelOrder() {
        pick(openShareDialog(), LINKS_TARGET);
        Intent intent = sent();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("com.example.mail", intent.getPackage());
        // One line per app in label order, "label: store URL", joined by a newline with no
        // trailing one.
        assertEquals("Chess: https://play.google.com/store/apps/details?id=org.example.chess\n"
                        + "Notes: https://play.google.com/store/apps/details?id=com.example.notes",
                intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void apkTargetGetsWholeCopiesOfTheApks() throws Exception {
        pick(openShareDialog(), APKS_TARGET);
        Intent intent = sent();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        assertEquals("com.example.drive", intent.getPackage());
        // One URI per checked app, each pointing to <external storage>/MyAppSharer/<package>.apk;
        // the copy must equal the installed APK byte for byte.
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (ApplicationInfo app : Arrays.asList(chess, notes)) {
            File copy = new File(Environment.getExternalStorageDirectory(), "MyAppSharer/" + app.packageName + ".apk");
            assertTrue(uris.contains(Uri.fromFile(copy)));
            assertArrayEquals(Files.readAllBytes(new File(app.publicSourceDir).toPath()), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void saveToFolderMovesTheCopiesIntoThePickedFolder() {
        File storage = Environment.getExternalStorageDirectory();
        // Backup, a hidden folder and Alpha give the listing something to filter and sort;
        // MyAppSharer shows up because the copies are written there first.
        File backup = new File(storage, "Backup");
        backup.mkdirs();
        new File(storage, ".hidden").mkdirs();
        new File(storage, "Alpha").mkdirs();
        pick(openShareDialog(), FOLDER_TARGET);
        settle(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.folder_chooser_list) != null);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView folders = chooser.findViewById(R.id.folder_chooser_list);
        // Hidden folders and plain files are left out, the up entry first and the names sorted
        assertEquals(Arrays.asList("..", "Alpha", "Backup", "MyAppSharer"), items(folders));

        // Position 2 is Backup, after ".." and Alpha; it is empty, so only the up entry remains.
        folders.performItemClick(null, 2, 0);
        assertEquals(Arrays.asList(".."), items(folders));
        // The positive button moves the copies into the folder now shown. Idling the main looper
        // runs the posted work before the files and the toast are checked.
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(backup, "org.example.chess.apk").isFile());
        assertTrue(new File(backup, "com.example.notes.apk").isFile());
        // The copy has left MyAppSharer, so the files were moved, not copied.
        assertFalse(new File(storage, "MyAppSharer/com.example.notes.apk").exists());
        assertEquals(activity.getString(R.string.succeed_export_apk, backup.getAbsolutePath()),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void folderChooserGoesUpToTheRootAndBackAndTellsOfAFailedMove() throws Exception {
        activity = Launch.start(null);
        File storage = Environment.getExternalStorageDirectory();
        // This file is never created, so the move fails and the toast names it.
        File missing = new File(storage, "gone.apk");
        FolderChooser folderChooser = new FolderChooser(activity);
        folderChooser.setSelectedUris(Arrays.asList(Uri.fromFile(missing)));
        folderChooser.show();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView folders = chooser.findViewById(R.id.folder_chooser_list);
        // The number of folders between the root and storage: a path such as "/storage/emulated/0"
        // splits into "", "storage", "emulated" and "0", which is 4 parts, so depth is 3.
        int depth = storage.getAbsolutePath().split("/").length - 1;
        // Each step up clicks position 0, which must be ".." until the root is reached.
        for (int i = 0; i < depth; i++) {
            assertEquals("..", items(folders).get(0));
            folders.performItemClick(null, 0, 0);
        }
        // The root has no up entry
        assertFalse(items(folders).contains(".."));
        assertEquals("/", shadowOf(chooser).getTitle().toString());
        for (int i = 0; i < depth; i++) {
            // Each Back press returns to the folder left last, so depth presses bring the chooser
            // back to storage.
            chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        assertEquals(storage.getAbsolutePath(), shadowOf(chooser).getTitle().toString());

        // The move is attempted from storage with a URI that does not exist, so a
        // can_not_export_file toast is expected.
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.can_not_export_file, "gone.apk"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTargetUsedMostComesFirstAcrossStarts() {
        // Before any use the order is the APK target, then links, then the folder. After one links
        // share, links comes first, and this holds in a newly started activity.
        AppListAdapter2 targets = openShareDialog();
        assertEquals(Arrays.asList(APKS_TARGET, LINKS_TARGET, FOLDER_TARGET), titles(targets));
        pick(targets, LINKS_TARGET);
        sent();
        assertEquals(Arrays.asList(LINKS_TARGET, APKS_TARGET, FOLDER_TARGET), titles(openShareDialog()));
    }

    /**
     * The chooser's entries as strings, in adapter order.
     */
    private static List<String> items(ListView folders) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            items.add((String) folders.getAdapter().getItem(i));
        }
        return items;
    }
}
