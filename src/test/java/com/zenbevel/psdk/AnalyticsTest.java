/*
 * Robolectric tests of analytics after the app launches: game events reaching Amplitude's local
 * store, empty names or values being left out, and uncaught exceptions being logged and passed to
 * the handler that was there before. storedEvents reads the events table of the client's database,
 * found through the client's private helper and context fields.
 */
package com.zenbevel.psdk;

import static com.zenbevel.TestApp.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /** The events that Amplitude has stored for upload, read through a connection of our own. */
    private static List<JSONObject> storedEvents() throws Exception {
        Field helper = AmplitudeClient.class.getDeclaredField("dbHelper");
        Field context = AmplitudeClient.class.getDeclaredField("context");
        helper.setAccessible(true);
        context.setAccessible(true);
        String name = ((SQLiteOpenHelper) helper.get(Amplitude.getInstance())).getDatabaseName();
        File file = ((Context) context.get(Amplitude.getInstance())).getDatabasePath(name);
        List<JSONObject> events = new ArrayList<>();
        // Opened read-only and closed by the try, so the client's own database helper is not
        // touched.
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                Cursor rows = database.rawQuery("SELECT event FROM events", null)) {
            while (rows.moveToNext())
                events.add(new JSONObject(rows.getString(0)));
        }
        return events;
    }

    private static JSONObject storedEvent(String name) throws Exception {
        for (JSONObject event : storedEvents())
            if (event.getString("event_type").equals(name))
                return event;
        return null;
    }

    @Test
    public void theGamesEventsReachAmplitude() throws Exception {
        launch();
        // Category and data arrive as the Category and Data event properties, as the assertions
        // below check.
        com.zenbevel.EndlessAlphabet.AnalyticsEventReporter.getInstance().reportEvent("Letter Traced", "Game", "A");
        com.zenbevel.EndlessAlphabet.AnalyticsEventReporter.getInstance().reportPageView("Menu");
        // Storage happens after the calls return, so the test polls until the later-reported event
        // is in the table; any exception while reading counts as not yet.
        waitFor(() -> {
            try {
                return storedEvent("Page View") != null;
            } catch (Exception e) {
                return false; // not stored yet
            }
        });
        JSONObject traced = storedEvent("Letter Traced").getJSONObject("event_properties");
        assertEquals("Game", traced.getString("Category"));
        assertEquals("A", traced.getString("Data"));
        assertEquals("Menu", storedEvent("Page View").getJSONObject("event_properties").getString("Page"));
        // The launch event sent during onCreate is stored as well.
        assertNotNull(storedEvent("App Launch"));
    }

    @Test
    public void emptyNamesAndValuesAreSkipped() {
        launch();
        AnalyticsEventReporter reporter = AnalyticsEventReporter.getInstance();
        // An event with an empty name is not sent and logs the missing-name message; an empty
        // category is dropped while the event still goes out with Data: B.
        reporter.reportEvent(AnalyticsEventReporter.AnalyticsEvent.named(""));
        reporter.reportEvent("Tapped", "", "B");
        assertEquals(1, countLogLines("did not contain a \"name\" attribute"));
        assertEquals(1, countLogLines("Sending Amplitude event \"Tapped\" for user ID null with properties: [Data: B]"));
    }

    @Test
    public void uncaughtExceptionsArePassedOn() {
        launch();
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.add(throwable));
        // Enabling reporting here puts the SDK's handler over the test's own, which it keeps and
        // calls after logging.
        PlatformSDK.enableEventReporting("development", "production");

        Throwable crash = new IllegalStateException("crash");
        // Calling the installed handler directly acts out a crash without ending the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(List.of(crash), passedOn);
        assertEquals(1, countLogLines("There was an uncaught exception"));
    }
}
