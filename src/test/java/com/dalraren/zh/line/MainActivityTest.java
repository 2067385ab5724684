/*
 * Robolectric tests that launch MainActivity and drive it directly. They check push-token
 * forwarding and the GCM register request, ad-type caching behind a local HTTP proxy, invite
 * intents, installed-app lookups, permission callbacks, the half-ad panel and isPC. Messages to
 * Unity are read back from the log with TestSupport.unity, and background work is polled with
 * await. The singleton and the stored token are static, so each test clears them first to keep
 * them from leaking between tests. Tests that point http.proxyHost at a local server clear it in
 * finally, so later tests do not go through a server that has been stopped.
 */
package com.dalraren.zh.line;

import static com.dalraren.zh.line.TestSupport.await;
import static com.dalraren.zh.line.TestSupport.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void reset() {
		MainActivity.singleton = null;
		MainActivity.mInitPushToken = null;
	}

	/**
	 * Adds a bare PackageInfo to the shadow package manager, so lookups find the package; it
	 * brings no activities with it.
	 */
	static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Runs the create-start-resume lifecycle. Each call makes a new instance, which the cache test
	 * relies on when it relaunches three times.
	 */
	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The half-ad panel of the overlay that the ad task builds once it has the ad type. */
	static LinearLayout halfAd(MainActivity activity) throws InterruptedException {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The overlay is added in the background, so wait for the content frame to get a child
		// before indexing into it. The panel is the first child of that first child.
		await(() -> content.getChildCount() > 0);
		return (LinearLayout) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void launch() throws InterruptedException {
		// Without the gsf package GCMRegistrar.checkDevice throws, so installing it lets the
		// launch go on to the REGISTER request.
		install("com.google.android.gsf");
		// A token held before launch is forwarded to Unity, and is the only message sent.
		MainActivity.mInitPushToken = "tok-0";
		MainActivity activity = start();

		assertSame(activity, MainActivity.get());
		assertEquals(Arrays.asList("AndroidManager.nativeHandlePushToken: tok-0"), unity());
		// The REGISTER intent comes from GCMRegistrar.register: it is aimed at the gsf package and
		// carries the sender id.
		Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals(AndroidPluginConstants.GCM_SENDER, register.getStringExtra("sender"));
		// The panel starts GONE until showHalfAD is called.
		assertEquals(View.GONE, halfAd(activity).getVisibility());
		await(() -> activity.isAppInstalled("com.google.android.gsf"));
	}

	@Test
	public void adTypeIsFetchedOnlyWhenTheCacheIsStale() throws Exception {
		AtomicInteger fetches = new AtomicInteger();
		AtomicInteger status = new AtomicInteger(200);
		// Port 0 lets the OS pick a free port. The handler counts requests and answers with the
		// single byte '2' under a status the test can change.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			fetches.incrementAndGet();
			exchange.sendResponseHeaders(status.get(), 1);
			exchange.getResponseBody().write('2');
			exchange.close();
		});
		server.start();
		// HttpURLConnection honours these system properties, so the activity's plain HTTP request
		// goes to this server whatever its host.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			SharedPreferences cache = RuntimeEnvironment.getApplication().getSharedPreferences("KERNYS", 0);
			// On the first launch the cache is empty, so one fetch stores adType 2 and a
			// lastUpdated from the last minute.
			halfAd(start());
			assertEquals(2, cache.getInt("adType", 0));
			assertTrue(cache.getLong("lastUpdated", 0) > System.currentTimeMillis() - 60000);
			// A second launch with a fresh cache makes no request, so the count stays at 1.
			halfAd(start());
			assertEquals(1, fetches.get());

			// A lastUpdated of 1 ms after the epoch makes the cache stale, and the 500 status
			// makes the refetch fail.
			cache.edit().putInt("adType", 5).putLong("lastUpdated", 1).commit();
			status.set(500);
			halfAd(start());
			// The stale cache forces a second request, but the failed reply leaves both cached
			// values as they were.
			assertEquals(2, fetches.get());
			assertEquals(5, cache.getInt("adType", 0));
			assertEquals(1, cache.getLong("lastUpdated", 0));
		}
		finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}

	@Test
	public void adConfigConnectionIsClosedAfterReading() throws Exception {
		// A raw socket with a backlog of 1 acts as the proxy, so the test can see whether the
		// client closes its end.
		try(ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(10000);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
			start();
			try(Socket client = server.accept()) {
				client.setSoTimeout(5000);
				BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
				// Reads past the request line and headers, up to the blank line that ends them.
				while(!request.readLine().isEmpty()) {
				}
				// HTTP/1.0 with no Content-Length means the body ends only when one side closes
				// the connection.
				client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n3\n".getBytes());
				// read gives -1 only after the activity has closed the connection. Otherwise the 5
				// s timeout throws and the test fails.
				assertEquals(-1, request.read());
			}
		}
		finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void invitesGoToUnity() {
		// The spaces around serverID are trimmed in the Unity message, which joins serverID and
		// roomID with a newline.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("serverID", " s1 ").putExtra("roomID", "r2")).setup();
		controller.get().getIntentOnUnity();
		// A serverID without a roomID adds no message.
		controller.newIntent(new Intent().putExtra("serverID", "s3"));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zhline://invite?zhid=p7")));
		controller.newIntent(new Intent(Intent.ACTION_VIEW));

		assertEquals(Arrays.asList("AndroidManager.nativeHandleInvitedRoom: s1\nr2", "AndroidManager.OnLineInvited: p7"), unity());
		// One of these intents must have raised a NullPointerException that was caught and logged
		// under TAG rather than crashing the activity.
		assertTrue(ShadowLog.getLogsForTag(AndroidPluginConstants.TAG).stream()
				.anyMatch(log -> log.throwable instanceof NullPointerException));
	}

	@Test
	public void installedAppsAreCheckedMatchedAndOpened() throws Exception {
		install("com.foo.bar");
		ComponentName main = new ComponentName("com.foo.bar", "com.foo.bar.Main");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(main);
		// A MAIN/LAUNCHER filter gives the package a launch intent, and openApp starts that
		// intent.
		packages.addIntentFilterForActivity(main, filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
		MainActivity activity = start();
		// No known cheat package is installed yet, so checkCheats gives null.
		assertNull(activity.checkCheats());
		// "FOO" matches com.foo.bar, so the match ignores case and looks at part of the package
		// name.
		assertTrue(activity.isAppInstalled("FOO"));
		assertFalse(activity.isAppInstalled("com.absent"));

		activity.openApp("com.foo.bar");
		assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
		// An app that is not installed opens its Play Store page with hl=ko instead.
		activity.openApp("com.absent");
		assertEquals("https://play.google.com/store/apps/details?id=com.absent&hl=ko",
				shadowOf(activity).getNextStartedActivity().getDataString());

		install("cc.madkite.freedom");
		// After cc.madkite.freedom is installed, a fresh activity's checkCheats returns that
		// package name.
		assertEquals("cc.madkite.freedom", start().checkCheats());
	}

	private static IntentFilter filter(String action, String category) {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(category);
		return filter;
	}

	@Test
	public void permissionsAreCheckedRequestedAndAnswered() {
		String camera = "android.permission.CAMERA";
		MainActivity activity = start();
		assertFalse(activity.HasPermission(camera));
		// Granting the permission on the application shadow is what HasPermission sees.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
		assertTrue(activity.HasPermission(camera));
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
		assertTrue(activity.ShouldShowRequestPermissionRationale(camera));

		activity.RequestPermission(camera);
		// RequestPermission uses request code 1501, the code the result callback answers to.
		assertEquals(1501, shadowOf(activity).getLastRequestedPermission().requestCode);
		String[] asked = {camera};
		activity.onRequestPermissionsResult(1501, asked, new int[] {PackageManager.PERMISSION_GRANTED});
		activity.onRequestPermissionsResult(1501, asked, new int[] {PackageManager.PERMISSION_DENIED});
		// An empty result array, as when the request is interrupted, counts as a failure just like
		// a denial.
		activity.onRequestPermissionsResult(1501, asked, new int[0]);
		assertEquals(Arrays.asList("AndroidManager.OnRequestPermissionSuccess: ",
				"AndroidManager.OnRequestPermissionFailed: ", "AndroidManager.OnRequestPermissionFailed: "), unity());
	}

	@Test
	public void halfAdPanelShowsHidesAndCloses() throws InterruptedException {
		MainActivity activity = start();
		LinearLayout panel = halfAd(activity);
		activity.showHalfAD(true);
		assertEquals(View.VISIBLE, panel.getVisibility());
		activity.showHalfAD(false);
		// false hides the panel with INVISIBLE, which keeps its layout space; a click on the close
		// child sets GONE.
		assertEquals(View.INVISIBLE, panel.getVisibility());
		activity.showHalfAD(true);
		panel.getChildAt(0).performClick();
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void isPCFollowsOsVersion() {
		MainActivity activity = start();
		String saved = System.getProperty("os.version");
		try {
			// An x86_64 kernel string counts as a PC and an arm64 one does not. A cleared property
			// gives false rather than an exception.
			System.setProperty("os.version", "3.10.20-x86_64");
			assertTrue(activity.isPC());
			System.setProperty("os.version", "3.10.20-arm64");
			assertFalse(activity.isPC());
			System.clearProperty("os.version");
			assertFalse(activity.isPC());
		}
		finally {
			System.setProperty("os.version", saved);
		}
	}
}
