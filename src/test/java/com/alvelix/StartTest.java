package com.alvelix;

import static org.junit.Assert.*;

import android.widget.ListView;

import com.alvelix.audiotest.view.PhrasesActivity;
import com.alvelix.solidalarmextpro.R;
import com.alvelix.solidalarmextpro.view.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchers() {
        PhrasesActivity phrases = Robolectric.buildActivity(PhrasesActivity.class).setup().get();
        assertNotNull(phrases.findViewById(android.R.id.list));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.findViewById(R.id.btnTakePicture));
    }
}
