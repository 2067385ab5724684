/*
 * Collects the Unity messages logged by UnityPlayer, and polls a condition while draining the main
 * looper, failing after about ten seconds.
 */
package com.dalraren.zh.line;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: the messages Unity was sent, and a bounded wait for background work. */
final class TestSupport {
	static List<String> unity() {
		List<String> sent = new ArrayList<String>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			sent.add(item.msg);
		}
		return sent;
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// 500 tries with a 20 ms sleep is roughly ten seconds. Idling before each check lets
		// main-thread posts from background work run.
		for(int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if(done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("background work did not finish");
	}
}
