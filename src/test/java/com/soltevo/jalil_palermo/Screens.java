package com.soltevo.jalil_palermo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * What the screens' tests do as a user does: open a screen from the launcher by its title, tap a
 * row or choose from its long-press menu, answer a dialog, read the track info dialog.
 */
final class Screens {
    private Screens() {
    }

    /** Opens the launcher, taps the screen's title in its list and returns the intent that starts the screen. */
    static Intent fromLauncher(String title) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        int row = 0;
        while (!title.equals(list.getItemAtPosition(row))) {
            row++;
        }
        list.performItemClick(null, row, row);
        return shadowOf(launcher).getNextStartedActivity();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a row of the screen's list. */
    static void tapRow(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        AppHost.idle();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    private static ContextMenuBuilder rowMenu(Activity screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ContextMenuListener) screen).onPlaylistContextMenu(menu, row);
        return menu;
    }

    /** The group ids of the row's long-press menu. */
    static List<Integer> menu(Activity screen, int row) {
        ContextMenuBuilder menu = rowMenu(screen, row);
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Chooses the entry of the given group from the row's long-press menu. */
    static void select(Activity screen, int row, int group) {
        ContextMenuBuilder menu = rowMenu(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("row " + row + " offers no entry of group " + group + ": " + menu(screen, row));
    }

    /** Presses the positive button of the dialog on top. */
    static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** The switch on the system's "modify system settings" page for this app. */
    static void allowWriteSettings(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Waits (at most 20 s) until the track info dialog shows, and returns it. */
    static Dialog awaitTrackInfo() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(20)) {
            AppHost.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if ((dialog != null) && dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null)) {
                return dialog;
            }
            assertTrue("no track info dialog", System.currentTimeMillis() < end);
        }
    }

    /** The text of a section of the track info dialog, or null when the section is hidden. */
    static String shown(Dialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        return (text.getVisibility() == View.VISIBLE) ? text.getText().toString() : null;
    }
}
