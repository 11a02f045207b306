/*
 * Opens SettingActivity from MainActivity's menu and checks its preference list: three entries
 * whose summaries show the current values, a summary that follows an edited title and the stored
 * value, and up-navigation that finishes the screen.
 */
package com.x1y9.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.widget.ListView;
import android.widget.TextView;

import com.x1y9.band.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void menuOpensSettingsWithCurrentValuesAsSummaries() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.setting));
        // Clicking the menu item only records the started intent, so the settings screen is then
        // built from that same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // Idling lets the posted setup work run before the title, list and summaries are read.
        shadowOf(getMainLooper()).idle();
        assertEquals(main.getString(R.string.setting), setting.getTitle().toString());
        assertEquals(3, setting.getListView().getAdapter().getCount());
        EditTextPreference title = (EditTextPreference) setting.findPreference("msg_title");
        assertEquals(main.getString(R.string.msg_title_default), title.getSummary().toString());
        assertEquals("0", setting.findPreference("msg_split").getSummary().toString());
        // The version entry's summary is expected to be "1.2.0".
        assertEquals("1.2.0", setting.findPreference("app_version").getSummary().toString());

        title.setText("Note #1");
        shadowOf(getMainLooper()).idle();
        ListView list = setting.getListView();
        // Row 0 is built fresh from the adapter to read the summary as displayed, which should
        // match the title just set.
        TextView row = list.getAdapter().getView(0, null, list).findViewById(android.R.id.summary);
        assertEquals("Note #1", row.getText().toString());
        assertEquals("Note #1", App.getAppPreferences().getString("msg_title", null));

        assertTrue(setting.onNavigateUp());
        // onNavigateUp must return true and leave the activity finishing.
        assertTrue(setting.isFinishing());
    }
}
