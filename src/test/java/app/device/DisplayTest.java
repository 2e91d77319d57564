/*
 * Robolectric tests of the secondary display channel. They cover showing a URL or HTML on a
 * presentation display, clearing it, reporting whether such a display exists, and following
 * displays as they come and go. attach adds an external display through ShadowDisplayManager,
 * flags it as a presentation display and idles the main looper. shown finds the HtmlPresentation
 * as the latest dialog, but only while it is showing. Each test builds its own activity through
 * DartSide.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import app.DartSide;

import android.hardware.display.DisplayManager;
import android.view.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh activity and
     * channel.
     */
    DartSide dart = new DartSide();

    String call(String method, Map<String, ?> arguments) {
        // Returns the reply text, e.g. "ok true", so the tests compare strings.
        return dart.call(DartSide.DISPLAY, method, arguments).text;
    }

    int attach() {
        int id = ShadowDisplayManager.addDisplay("w960dp-h540dp", Display.TYPE_EXTERNAL);
        shadowOf(dart.activity.getSystemService(DisplayManager.class).getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        // Idling lets the display-added callback reach the plugin before the test goes on;
        // displayEvents relies on this to see content shown on attach.
        ShadowLooper.idleMainLooper();
        return id;
    }

    /**
     * Returns null when there is no dialog or when the latest one has been dismissed.
     */
    static HtmlPresentation shown() {
        HtmlPresentation presentation = (HtmlPresentation) ShadowDialog.getLatestDialog();
        return presentation != null && presentation.isShowing() ? presentation : null;
    }

    @Test
    public void showUrl() {
        // With no display the call answers false and shows nothing.
        assertEquals("ok false", call("showUrl", Map.of("url", "https://example.test/menu")));
        assertNull(shown());
        attach();
        assertEquals("ok true", call("showUrl", Map.of("url", "https://example.test/thanks")));
        assertEquals("https://example.test/thanks", shadowOf(shown().webView).getLastLoadedUrl());
    }

    @Test
    public void showHtml() {
        attach();
        assertEquals("ok true", call("showHtml", Map.of("html", "<h1>Total 12.50</h1>")));
        assertEquals("<h1>Total 12.50</h1>", shadowOf(shown().webView).getLastLoadDataWithBaseURL().data);
        // Empty html still answers true, but no presentation is left showing.
        assertEquals("ok true", call("showHtml", Map.of("html", "")));
        assertNull(shown());
    }

    @Test
    public void clear() {
        attach();
        call("showUrl", Map.of("url", "https://example.test/thanks"));
        // clear takes no arguments, so null is sent.
        assertEquals("ok true", call("clear", null));
        assertNull(shown());
    }

    @Test
    public void hasDisplay() {
        assertEquals("ok false", call("hasDisplay", null));
        attach();
        assertEquals("ok true", call("hasDisplay", null));
        assertEquals("notImplemented", call("unknownMethod", null));
    }

    @Test
    public void displayEvents() {
        // Content sent before any display exists is kept and loaded once a display is attached.
        call("showUrl", Map.of("url", "https://example.test/menu"));
        int id = attach();
        assertEquals("https://example.test/menu", shadowOf(shown().webView).getLastLoadedUrl());
        // Removing the display and idling dismisses the presentation.
        ShadowDisplayManager.removeDisplay(id);
        ShadowLooper.idleMainLooper();
        assertNull(shown());
    }

    @Test
    public void presentationFollowsThePresentationDisplay() {
        int first = attach();
        call("showHtml", Map.of("html", "<p>menu</p>"));
        HtmlPresentation before = shown();
        // A second presentation display is attached while the first one still shows content.
        int second = attach();
        ShadowDisplayManager.removeDisplay(first);
        ShadowLooper.idleMainLooper();
        // Removing the first display dismisses its presentation, and the same HTML reappears on
        // the second display.
        assertFalse(before.isShowing());
        assertEquals(second, shown().getDisplay().getDisplayId());
        assertEquals("<p>menu</p>", shadowOf(shown().webView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void loadContentPrefersUrlOverHtml() {
        attach();
        call("showUrl", Map.of("url", "https://example.test/menu"));
        HtmlPresentation presentation = shown();
        // Sets html straight on the shown presentation while url is still set from the call, to
        // check which one loadContent picks.
        presentation.html = "<p>menu</p>";
        presentation.loadContent();
        assertEquals("https://example.test/menu", shadowOf(presentation.webView).getLastLoadedUrl());
        // No data load was recorded, so html was ignored while url was not empty.
        assertNull(shadowOf(presentation.webView).getLastLoadDataWithBaseURL());
        // With both empty, loadContent falls back to about:blank.
        presentation.url = "";
        presentation.html = "";
        presentation.loadContent();
        assertEquals("about:blank", shadowOf(presentation.webView).getLastLoadedUrl());
    }
}
