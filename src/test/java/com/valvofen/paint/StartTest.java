/*
 * Checks the launch after AppStart.reset: the home screen is MainActivity titled with the main
 * folder, its folder list holds only that folder, and the empty view is visible.
 */
package com.valvofen.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.ralrevex.fingerpaintfree.R;
import com.valvofen.paint.appcomponents.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppStart.reset();
    }

    @Test
    public void launcherOpensTheHomeScreenOnTheMainFolder() {
        Activity home = AppStart.launch();

        assertTrue(home instanceof MainActivity);
        String mainFolder = home.getString(R.string.main_folder);
        assertEquals(mainFolder, ((AppCompatActivity) home).getSupportActionBar().getTitle());
        ListView folders = (ListView) home.findViewById(R.id.listview);
        // Exactly one folder, the main one, and its name is the first text of its row.
        assertEquals(1, folders.getCount());
        assertEquals(mainFolder, AppStart.texts(folders.getChildAt(0)).split(" \\| ")[0]);
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_view).getVisibility());
    }
}
