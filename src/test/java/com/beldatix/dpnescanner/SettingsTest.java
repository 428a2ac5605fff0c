/*
 * Checks the settings screen against the recording server. It loads the user and department lists,
 * preselects the saved codes, saves the chosen codes and the API URL back to the settings file,
 * keeps the saved codes when the lists fail to load, and closes its loading dialog if it is
 * destroyed early. Settings is opened from the list's menu as a user would open it, and the list
 * is restarted afterwards to show that a new department reaches its title.
 */
package com.beldatix.dpnescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends ApiTest {

    /**
     * Two users and two departments; the spinners show Name and Department while the settings
     * store Code, so choosing position 0 saves U1 and D1.
     */
    private static final String LISTS = "{\"Users\": [{\"Code\": \"U1\", \"Name\": \"Ann\"}, {\"Code\": \"U2\", \"Name\": \"Bob\"}],"
            + " \"Departments\": [{\"Code\": \"D1\", \"Department\": \"Paint\"}, {\"Code\": \"D2\", \"Department\": \"Dispatch\"}]}";

    /** Opens Settings from the list's menu item, as the user does. */
    private Settings open(ActivityController<JobList> list) {
        // Robolectric records the started intent but does not start the activity, so the intent is
        // captured here and launched by hand.
        list.get().onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        Intent started = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(Settings.class.getName(), started.getComponent().getClassName());
        // The list is paused and stopped as it would be behind Settings, so restart and resume
        // later run its return path.
        list.pause().stop();
        Settings settings = Robolectric.buildActivity(Settings.class, started).setup().get();
        // settle waits until the loading dialog for the lists request closes.
        settle();
        return settings;
    }

    @Test
    public void savesChosenUserDepartmentAndUrl() {
        replies.put("/UsersAndDepartments/JSON", LISTS);
        // U2 and D2 are saved first, so the spinners have to preselect the second entries, Bob and
        // Dispatch, by matching their codes.
        settings().edit().putString(string(R.string.setting_user), "U2").putString(string(R.string.setting_dept), "D2").commit();
        ActivityController<JobList> list = launch();
        Settings screen = open(list);
        assertEquals("v1.0", ((TextView) screen.findViewById(R.id.label_version)).getText().toString());
        Spinner users = screen.findViewById(R.id.spinner_user_list);
        Spinner depts = screen.findViewById(R.id.spinner_dept_list);
        assertEquals("Bob", users.getSelectedItem().toString());
        assertEquals("Dispatch", depts.getSelectedItem().toString());

        users.setSelection(0);
        depts.setSelection(0);
        // The URL field holds the test server's address, and save must store it unchanged.
        String url = ((EditText) screen.findViewById(R.id.apiURL)).getText().toString();
        screen.findViewById(R.id.save_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("U1", settings().getString(string(R.string.setting_user), ""));
        assertEquals("D1", settings().getString(string(R.string.setting_dept), ""));
        assertEquals(url, settings().getString(string(R.string.setting_APIUrl), ""));

        // Returning to the list picks up the new department in its title.
        list.restart().resume();
        assertEquals("D1", list.get().getTitle().toString());
    }

    @Test
    public void saveKeepsUserAndDepartmentWhenListsFailToLoad() {
        // The lists path has no reply, so the server answers 500 and save must keep U1 and D1 as
        // they were.
        Settings screen = open(launch());
        screen.findViewById(R.id.save_button).performClick();
        assertEquals("U1", settings().getString(string(R.string.setting_user), ""));
        assertEquals("D1", settings().getString(string(R.string.setting_dept), ""));
    }

    @Test
    public void closingBeforeTheListsArriveClosesTheDialog() throws Exception {
        // The silent socket keeps the lists request open, so the loading dialog is still showing
        // when the screen is destroyed.
        try (ServerSocket silent = new ServerSocket(0)) {
            settings().edit().putString(string(R.string.setting_APIUrl), "http://localhost:" + silent.getLocalPort()).commit();
            ActivityController<Settings> screen = Robolectric.buildActivity(Settings.class).setup();
            Dialog loading = ShadowDialog.getLatestDialog();
            screen.pause().stop().destroy();
            assertFalse(loading.isShowing());
        }
    }
}
