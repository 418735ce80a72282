package com.ixrevo.MyAppSharer;

import static com.ixrevo.MyAppSharer.Launch.install;
import static com.ixrevo.MyAppSharer.Launch.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.view.transform.ViewAnimationProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    private MyAppSharer activity;
    private RecyclerView list;
    private FloatingActionButton fab;

    @Before
    public void installApps() throws Exception {
        install("Notes", "com.example.notes", false);
        install("Chess", "org.example.chess", false);
        install("Atlas", "org.example.atlas", false);
        install("Clock", "com.android.clock", true);
    }

    private void open() {
        activity = Launch.start(null);
        list = activity.findViewById(R.id.appList);
        fab = activity.findViewById(R.id.fab);
    }

    private View row(int position) {
        return list.getChildAt(position);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.appItemTitle)).getText().toString());
        }
        return titles;
    }

    private boolean checked(int position) {
        ImageView checkBox = row(position).findViewById(R.id.appItemIconCheckbox);
        return shadowOf(checkBox.getDrawable()).getCreatedFromResId() == R.drawable.checkbox_on;
    }

    @Test
    public void listsTheNonSystemAppsByLabelWithIcons() {
        open();
        assertEquals(Arrays.asList("Atlas", "Chess", "MyAppSharer", "Notes"), titles());
        for (int i = 0; i < list.getChildCount(); i++) {
            assertNotNull(((ImageView) row(i).findViewById(R.id.appItemIcon)).getDrawable());
        }
        assertEquals(1, list.getItemDecorationCount());
    }

    @Test
    public void searchFiltersByLabelIgnoringCaseAndClearsChecks() {
        open();
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery("ches", false);
        settle(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("Chess"), titles());

        row(0).findViewById(R.id.appItemIconCheckbox).performClick();
        search.setQuery("", false);
        settle(() -> list.getChildCount() == 4);
        assertEquals(Arrays.asList("Atlas", "Chess", "MyAppSharer", "Notes"), titles());
        assertFalse(checked(0) || checked(1) || fab.isVisible());
    }

    @Test
    public void checksShowAndHideTheButtonAndTheMenuChecksAll() {
        open();
        View checkBox = row(1).findViewById(R.id.appItemIconCheckbox);
        checkBox.performClick();
        assertTrue(fab.isVisible());
        // The check pops in through the view's animation proxy
        ViewAnimationProxy proxy = (ViewAnimationProxy) checkBox.getAnimation();
        assertEquals(0.5f, proxy.getScaleX(), 0.01f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, proxy.getScaleX(), 0.01f);

        row(3).findViewById(R.id.appItemIconCheckbox).performClick();
        checkBox.performClick();
        assertTrue(fab.isVisible());
        row(3).findViewById(R.id.appItemIconCheckbox).performClick();
        assertFalse(fab.isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_select_all);
        settle(() -> checked(0));
        assertTrue(checked(0) && checked(1) && checked(2) && checked(3) && fab.isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_clear_all);
        settle(() -> !checked(0));
        assertFalse(checked(1) || fab.isVisible());
    }

    @Test
    public void tapOpensTheAppAndLongPressItsDetails() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "org.example.chess";
        launcher.activityInfo.name = "org.example.chess.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage("org.example.chess"), launcher);
        open();

        row(1).performClick();
        assertEquals("org.example.chess", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        row(0).performClick();
        assertEquals("Atlas can not be opened", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        row(3).performLongClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.notes", details.getDataString());
    }

    @Test
    public void oldCopiesGoAtStartAndTheCacheEntryShowsAndDeletesTheRest() throws Exception {
        File copies = new File(Environment.getExternalStorageDirectory(), "MyAppSharer");
        copies.mkdirs();
        File old = new File(copies, "old.apk");
        File fresh = new File(copies, "fresh.apk");
        Files.write(old.toPath(), new byte[100]);
        Files.write(fresh.toPath(), new byte[3000]);
        old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        open();
        settle(() -> !old.exists());
        assertFalse(old.exists());
        assertTrue(fresh.exists());

        shadowOf(activity).clickMenuItem(R.id.menu_cache);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.cache_size, Formatter.formatFileSize(activity, 3000)),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> !fresh.exists());
        assertFalse(fresh.exists());
    }
}
