/*
 * Robolectric tests for the app's launcher activity, which shows a slide show in a WebView: intro
 * page 987, lecture slides 500 to 506, and a store link 999. Each test starts from launch, which
 * fixes every clip at 2000 ms so that clips can finish on a simulated clock. Tests act by calling
 * the page's WebViewClient, clicking buttons, advancing the main looper or driving the lifecycle
 * through controller. They then check the last loaded URL, the buttons' visibility and labels, and
 * the MediaPlayer held in the activity's field mp.
 */
package net.solsaro.ankle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.io.InputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlashCardsIntroTest {

    /**
     * Base of every expected page URL, so the page for slide N is LIMBS plus slideN.html.
     */
    private static final String LIMBS = "file:///android_asset/limbs/";

    /**
     * Kept so tests can run lifecycle steps such as pause, resume, destroy and configurationChange
     * on the same activity.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView webView;

    @Before
    public void launch() throws Exception {
        // The clips are about two seconds long; Robolectric's MediaPlayer decodes nothing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The activity comes from the launcher intent, not a fixed class, so the test covers
        // whatever the manifest launches. asSubclass throws if that class is not an Activity, and
        // setup() runs it through create, start and resume.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.solsaro.ankle");
        controller = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
    }

    /**
     * This does what tapping a link in the page would. The return value is ignored, and only what
     * the client does in response is checked.
     */
    private void tapLink(String page) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, LIMBS + page);
    }

    private Button button(int id) {
        return activity.findViewById(id);
    }

    private MediaPlayer clip() {
        // Read by reflection each time because a slide change may put a new player in mp. It is
        // null before any lecture slide, so callers must call this again after every action.
        return ReflectionHelpers.getField(activity, "mp");
    }

    private void assertSlide(int slide) {
        assertEquals(LIMBS + "slide" + slide + ".html", shadowOf(webView).getLastLoadedUrl());
        // Only the intro hides the three buttons. For example, assertSlide(501) expects
        // slide501.html with all three VISIBLE.
        int visibility = slide == 987 ? View.INVISIBLE : View.VISIBLE;
        for (int id : new int[] {R.id.back, R.id.pause, R.id.next}) {
            assertEquals(visibility, button(id).getVisibility());
        }
    }

    private void idleSeconds(int seconds) {
        // Moves the paused main looper's clock forward, so callbacks due within that time run,
        // including a finished clip's completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startsOnTheIntroWithButtonsHidden() {
        assertTrue(activity instanceof FlashCardsIntro);
        assertSlide(987);
        assertNull(clip());
    }

    @Test
    public void startLinkOpensFirstSlideWithItsClip() {
        tapLink("slide500.html");
        assertSlide(500);
        assertTrue(clip().isPlaying());
        // Slide 500 is number 1 of the seven lecture slides, 500 to 506.
        assertEquals("Next (1/7)", button(R.id.next).getText().toString());
        assertEquals("Pause", button(R.id.pause).getText().toString());
    }

    @Test
    public void introLinkKeepsButtonsHiddenAndStartsNoClip() {
        tapLink("slide987.html");
        assertSlide(987);
        assertNull(clip());
    }

    @Test
    public void storeLinkSearchesTheMarketAndKeepsThePage() {
        tapLink("slide999.html");
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        // The store link opens a market search instead of loading a page, so the intro stays
        // shown.
        assertEquals("market://search?q=Sample Publisher", search.getDataString());
        assertSlide(987);
    }

    @Test
    public void everyPageShipsAsAnAssetAndTheIntroLinksBoth() throws Exception {
        for (int slide : new int[] {987, 500, 501, 502, 503, 504, 505, 506}) {
            // open throws if a page is missing, which fails the test. Only the intro's contents
            // are checked, for its two links.
            try (InputStream page = activity.getAssets().open("limbs/slide" + slide + ".html")) {
                String html = new String(page.readAllBytes(), "UTF-8");
                if (slide == 987) {
                    assertTrue(html.contains("href=\"slide500.html\""));
                    assertTrue(html.contains("href=\"slide999.html\""));
                }
            }
        }
    }

    @Test
    public void nextWalksTheLectureThenReturnsToTheIntro() {
        tapLink("slide500.html");
        for (int slide = 501; slide <= 506; slide++) {
            MediaPlayer previous = clip();
            button(R.id.next).performClick();
            // The old player must be released (END) before the next slide plays.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(previous).getState());
            assertSlide(slide);
            assertTrue(clip().isPlaying());
            // Slide 501 gives (501 - 499) = 2/7, up to slide 506 at 7/7.
            assertEquals("Next (" + (slide - 499) + "/7)", button(R.id.next).getText().toString());
        }
        // As on a phone, a call on a released player throws.
        shadowOf(clip()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Next from the last slide returns to the intro, and with EMULATE set a call on a released
        // player would throw and fail the test. Tapping start again must then give a new playing
        // clip.
        button(R.id.next).performClick();
        assertSlide(987);
        assertFalse(clip().isPlaying());
        tapLink("slide500.html");
        assertSlide(500);
        assertTrue(clip().isPlaying());
    }

    @Test
    public void backGoesToThePreviousSlideAndFromTheFirstToTheIntro() {
        tapLink("slide500.html");
        button(R.id.next).performClick();
        // Back from 501 reloads 500 with a playing clip. Back from 500 leads to the intro, where
        // nothing plays.
        button(R.id.back).performClick();
        assertSlide(500);
        assertTrue(clip().isPlaying());
        button(R.id.back).performClick();
        assertSlide(987);
        assertFalse(clip().isPlaying());
    }

    @Test
    public void pauseButtonTogglesTheClip() {
        tapLink("slide500.html");
        button(R.id.pause).performClick();
        assertFalse(clip().isPlaying());
        assertEquals("Play", button(R.id.pause).getText().toString());
        button(R.id.pause).performClick();
        assertTrue(clip().isPlaying());
        assertEquals("Pause", button(R.id.pause).getText().toString());
    }

    @Test
    public void finishedClipMovesOnAndAfterTheLastToTheIntro() {
        tapLink("slide500.html");
        // Three seconds is longer than the 2000 ms clip, so its completion moves slide 500 on to
        // 501.
        idleSeconds(3);
        assertSlide(501);
        assertTrue(clip().isPlaying());
        for (int slide = 502; slide <= 506; slide++) {
            // Five clicks go from 501 to 506, and the next idle finishes the last clip, which
            // returns to the intro.
            button(R.id.next).performClick();
        }
        idleSeconds(3);
        assertSlide(987);
        assertFalse(clip().isPlaying());
    }

    @Test
    public void leavingTheAppPausesTheClipUntilPlayIsTapped() {
        tapLink("slide500.html");
        controller.pause();
        assertFalse(clip().isPlaying());
        assertEquals("Play", button(R.id.pause).getText().toString());
        // Resuming must not restart the clip. Only a tap on Play does, and destroy must leave the
        // player released.
        controller.resume();
        assertFalse(clip().isPlaying());
        button(R.id.pause).performClick();
        assertTrue(clip().isPlaying());
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(clip()).getState());
    }

    @Test
    public void backKeyGoesBackWhileThereIsHistoryAndClosesWithout() {
        tapLink("slide500.html");
        // Two history entries make goBack possible, so the first back press calls goBack once and
        // the activity stays open. After clearHistory the back press closes it.
        shadowOf(webView).pushEntryToHistory(LIMBS + "slide987.html");
        shadowOf(webView).pushEntryToHistory(LIMBS + "slide500.html");
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        webView.clearHistory();
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Both the down and the up events are sent, as a real key press sends both.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void turningThePhoneKeepsTheActivityAndSlide() {
        tapLink("slide500.html");
        button(R.id.next).performClick();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity unless it handles the change itself.
        // assertSame checks that the same activity was kept, along with its slide and its Next
        // button.
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        assertSlide(501);
        button(R.id.next).performClick();
        assertSlide(502);
    }
}
