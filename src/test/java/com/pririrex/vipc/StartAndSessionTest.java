package com.pririrex.vipc;

import android.content.Intent;

import com.pririrex.vipc.Activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.Prefs;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartAndSessionTest {

    @Before
    public void setUp() {
        AppRun.startBackend();
    }

    @After
    public void tearDown() {
        AppRun.stopBackend();
    }

    @Test
    public void signInOpensTheMainScreen() throws Exception {
        Intent next = AppRun.signIn("ana@example.com", "ana123");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Ana", Prefs.get(RuntimeEnvironment.getApplication(), "first_name"));
        MainActivity main = AppRun.<MainActivity>start(next).get();
        AppRun.idleUntil(() -> true);
    }
}
