/*
 * Robolectric tests of the push path. push plays the server: it broadcasts a GCM intent, lets the
 * manifest's receiver start the service, then runs GCMIntentService on that intent by hand so its
 * callbacks fire on this thread. The registration tests check that a token reaches MainActivity,
 * the registrar's stored id and Unity, and that GCMManager listeners hear register and unregister.
 * The RECEIVE tests read the notification posted with id 0 to check titles, texts, colours,
 * pictures and tap intents. The listener field records each status in heard and is removed after
 * every test, so it never carries into the next one.
 */
package com.dalraren.zh.line;

import static com.dalraren.zh.line.TestSupport.await;
import static com.dalraren.zh.line.TestSupport.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Boolean> heard = new ArrayList<Boolean>();
	private final GCMManager.IStatusListener listener = heard::add;

	@Before
	public void reset() {
		MainActivity.singleton = null;
		MainActivity.mInitPushToken = null;
	}

	@After
	public void removeListener() {
		GCMManager.getInstance().removeListener(listener);
	}

	/** Plays the push server: the broadcast goes to the manifest's receiver, which starts the service. */
	private void push(String action, String... extras) {
		// The app-package category is what lets the manifest's receiver match the broadcast, as
		// real GCM broadcasts carry it.
		Intent intent = new Intent(action).addCategory("com.dalraren.zh.line");
		// Extras come as name-value pairs; an odd count would throw on the last name.
		for(int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(intent);
		// Idling delivers the broadcast, so the receiver runs and starts the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// Robolectric does not run started services itself, so the service is built on that
		// intent, and handleIntent calls onHandleIntent here.
		Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
		// Idles again for whatever the callbacks posted to the main thread, such as Unity messages
		// or notifications.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private void register(String... extras) {
		push("com.google.android.c2dm.intent.REGISTRATION", extras);
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Gives null when nothing was posted.
		return shadowOf(manager).getNotification(0);
	}

	@Test
	public void registrationStoresTokenAndSendsItToUnity() {
		Robolectric.buildActivity(MainActivity.class).setup();
		register("registration_id", "tok-1");

		assertEquals("tok-1", MainActivity.mInitPushToken);
		assertEquals("tok-1", GCMRegistrar.getRegistrationId(app));
		assertEquals(Arrays.asList("AndroidManager.nativeHandlePushToken: tok-1"), unity());
		// No gsf package is installed, so checkDevice throws during launch; the activity logs the
		// exception under KERNYS and goes on.
		assertTrue(ShadowLog.getLogsForTag("KERNYS").stream()
				.anyMatch(log -> log.throwable instanceof UnsupportedOperationException));
	}

	@Test
	public void registerAsksAgainOnlyWhenForced() {
		MainActivityTest.install("com.google.android.gsf");
		register("registration_id", "tok-1");
		// With an id already stored, an unforced register sends no request; a forced one asks
		// again anyway.
		GCMManager.getInstance().register(app, false);
		assertNull(shadowOf(app).getNextStartedService());
		GCMManager.getInstance().register(app, true);
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void listenersHearRegistrationAndUnregistration() {
		// Fails the test if it is ever told anything, which proves removeListener worked.
		GCMManager.IStatusListener removed = registered -> fail("removed listener was told " + registered);
		GCMManager.getInstance().addListener(listener);
		GCMManager.getInstance().addListener(removed);
		GCMManager.getInstance().removeListener(removed);
		register("registration_id", "tok-1");
		register("unregistered", "com.dalraren.zh.line");
		// registration_id reports true; unregistered reports false.
		assertEquals(Arrays.asList(true, false), heard);
	}

	@Test
	public void announcementShowsAlertAndOpensOnlyItsUrl() {
		// In the JSON the alert holds the four characters backslash, r, backslash, n. The shown
		// text has a single newline there instead.
		push(RECEIVE, "message", "{\"alert\":\"a\\\\r\\\\nb\",\"url\":\"http://example.com/x\"}");
		Notification shown = notification();
		// Announcements use APP_TITLE as their title.
		assertEquals(AndroidPluginConstants.APP_TITLE, text(shown, Notification.EXTRA_TITLE));
		assertEquals("a\nb", text(shown, Notification.EXTRA_TEXT));
		Intent view = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/x", view.getDataString());

		push(RECEIVE, "message", "{\"alert\":\"c\"}");
		// Without a url the notification has no content intent at all.
		assertNull(notification().contentIntent);
	}

	@Test
	public void announcementThatIsNotJsonShowsNothing() {
		// JsonUtils.parse gives null for unparseable text, and no notification is posted.
		push(RECEIVE, "message", "not json");
		assertNull(notification());
	}

	@Test
	public void typedPushForwardsExtrasAndShowsBigText() {
		// Type 0 shows the given title and data, and a tap reopens MainActivity.
		push(RECEIVE, "data", "D", "type", "0", "title", "T", "serverID", "s1", "roomID", "r2");
		Notification shown = notification();
		assertEquals("T", text(shown, Notification.EXTRA_TITLE));
		assertEquals("D", text(shown, Notification.EXTRA_TEXT));
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("s1", open.getStringExtra("serverID"));
		assertEquals("r2", open.getStringExtra("roomID"));
		// Only the invite extras reach the tap intent; type, title and data are dropped.
		assertFalse(open.hasExtra("type") || open.hasExtra("title") || open.hasExtra("data"));

		// Type 3 shows the data as big text with APP_TITLE as the summary. It replaces the first
		// notification, since both use id 0.
		push(RECEIVE, "data", "D", "type", "3");
		shown = notification();
		assertEquals(AndroidPluginConstants.APP_TITLE, text(shown, Notification.EXTRA_SUMMARY_TEXT));
		assertEquals("D", text(shown, Notification.EXTRA_BIG_TEXT));
	}

	@Test
	public void typedPushColoursTheTitle() {
		// 16711680 is 0xFF0000; the title gets it with full alpha, 0xFFFF0000.
		push(RECEIVE, "data", "D", "type", "1", "color", "16711680");
		assertEquals(0xFFFF0000, titleColour());
		// Without a color extra the title is yellow.
		push(RECEIVE, "data", "D", "type", "1");
		assertEquals(Color.YELLOW, titleColour());
	}

	@Test
	public void typedPushShowsTheLoadedPicture() throws Exception {
		File png = File.createTempFile("banner", ".png");
		png.deleteOnExit();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		push(RECEIVE, "data", "D", "type", "2", "imageURL", "file://" + png.getPath());
		// The notification appears only after the picture has loaded in the background.
		await(() -> notification() != null);
		assertNotNull(notification().extras.getParcelable(Notification.EXTRA_PICTURE));
	}

	@Test
	public void unknownTypesShowNothing() {
		// Type 9 posts nothing. "x" fails to parse, and the NumberFormatException is logged under
		// TAG rather than thrown.
		push(RECEIVE, "data", "D", "type", "9");
		push(RECEIVE, "data", "D", "type", "x");
		assertNull(notification());
		assertTrue(ShadowLog.getLogsForTag(AndroidPluginConstants.TAG).stream()
				.anyMatch(log -> log.throwable instanceof NumberFormatException));
	}

	@Test
	public void recoverableErrorIsLogged() {
		// SERVICE_NOT_AVAILABLE goes to onRecoverableError. The base class logs nothing there, so
		// the service's override must write this message first under that tag.
		register("error", "SERVICE_NOT_AVAILABLE");
		assertEquals("Received recoverable error: SERVICE_NOT_AVAILABLE",
				ShadowLog.getLogsForTag("GCMBaseIntentService").get(0).msg);
	}

	private static String text(Notification shown, String key) {
		// Throws NullPointerException when the key is absent, which fails the test.
		return shown.extras.getCharSequence(key).toString();
	}

	private int titleColour() {
		Notification shown = notification();
		int title = app.getResources().getIdentifier("push_title", "id", app.getPackageName());
		// Looks up push_title by name, applies the notification's RemoteViews, and reads that
		// TextView's current text colour.
		return ((TextView) shown.contentView.apply(app, null).findViewById(title)).getCurrentTextColor();
	}
}
