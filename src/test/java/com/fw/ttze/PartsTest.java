/*
 * Robolectric tests of the com.fw.ttze parts. The download test serves files over a local
 * HttpServer and stores two entities before handing results to AdDownloadHandler. The task tests
 * pump the main Looper by hand so that main-thread callbacks run. The pager tests build an
 * activity and advance the main Looper's clock to drive scrolling.
 */
package com.fw.ttze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.fw.ttze.ads.AdDownloadHandler;
import com.fw.ttze.db.EntityDao;
import com.fw.ttze.lidroid.xutils.d.b;
import com.fw.ttze.lidroid.xutils.d.c;
import com.fw.ttze.model.BusinessDataContext;
import com.fw.ttze.model.bean.AdInfo;
import com.fw.ttze.model.bean.DownloadInfoEntity;
import com.fw.ttze.v4.viewpager.ViewPager;
import com.fw.ttze.widget.AutoScrollViewPager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/** Ad downloads, the prioritized task and its executor, the pager, the auto-scrolling pager. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

	/**
	 * Also true for an empty table, so the callers save rows first.
	 */
	private static boolean allComplete(EntityDao<DownloadInfoEntity> dao) {
		return dao.findAll().stream().allMatch(e -> e.complete);
	}

	@Test
	public void okResultCompletesStoredDownloads() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			// The body echoes the request path, so the file for /b must read "file /b".
			byte[] body = ("file " + x.getRequestURI().getPath()).getBytes();
			x.sendResponseHeaders(200, body.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		Context context = RuntimeEnvironment.getApplication();
		EntityDao<DownloadInfoEntity> dao = new EntityDao<DownloadInfoEntity>(context);
		File dir = Files.createTempDirectory("dl").toFile();
		for (String name : new String[] {"a", "b"}) {
			dao.save(new DownloadInfoEntity("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name, new File(dir, name).getPath()));
		}
		AdDownloadHandler<AdInfo> handler = new AdDownloadHandler<AdInfo>();
		// With state code 500 the test expects no download: after half a second, file a must not
		// exist.
		handler.onResult(new BusinessDataContext<AdInfo>(context, 500));
		Thread.sleep(500);
		assertFalse(new File(dir, "a").exists());
		handler.onResult(new BusinessDataContext<AdInfo>(context, 200));
		// Polls up to 100 times at 50 ms, about five seconds, for both rows to read complete.
		for (int i = 0; i < 100 && !allComplete(dao); i++) Thread.sleep(50);
		assertTrue(allComplete(dao));
		assertEquals("file /b", new String(Files.readAllBytes(new File(dir, "b").toPath())));
		server.stop(0);
	}

	static class Task extends c<String, Integer, String> {
		final List<String> seen = new ArrayList<String>();

		private void see(String what) {
			// A hook run off the main thread is recorded with " off main", which would break the
			// expected lists.
			seen.add(what + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
		}

		@Override
		protected void d() {
			see("first");
		}

		@Override
		protected String c(String... params) {
			// The test expects this value back in b(Integer...) as "progress 1", on the main
			// thread.
			d(1);
			return params[0] + "!";
		}

		@Override
		protected void b(Integer... values) {
			see("progress " + values[0]);
		}

		@Override
		protected void a(String result) {
			see("result " + result);
		}

		@Override
		protected void b(String result) {
			see("cancelled " + result);
		}
	}

	@Test
	public void taskReportsOnTheMainThreadAndRunsOnce() throws Exception {
		Task task = new Task();
		task.a(c.a, "go");
		// Waits for three records, draining the main Looper's queue after each pause.
		for (int i = 0; i < 100 && task.seen.size() < 3; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(List.of("first", "progress 1", "result go!"), task.seen);
		try {
			// Starting the same task a second time must throw IllegalStateException.
			task.a(c.a, "again");
			fail();
		} catch (IllegalStateException expected) {
		}
		List<Runnable> held = new ArrayList<Runnable>();
		Task cancelled = new Task();
		// This Executor only keeps the Runnable, so the task is cancelled before its work runs.
		cancelled.a((Executor) held::add, "late");
		cancelled.a(true);
		held.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		// Only d and the cancelled hook are expected, the latter with a null result.
		assertEquals(List.of("first", "cancelled null"), cancelled.seen);
	}

	@Test
	public void waitingTasksRunByPriority() throws Exception {
		CountDownLatch first = new CountDownLatch(1), rest = new CountDownLatch(1);
		List<String> order = Collections.synchronizedList(new ArrayList<String>());
		class Named extends c<String, Integer, String> {
			@Override
			protected String c(String... name) {
				try {
					if (name[0].equals("first")) first.await();
					if (name[0].equals("busy")) rest.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				order.add(name[0]);
				return name[0];
			}
		}
		// All five threads busy; when the first is free, the waiting tasks run on it one by one.
		new Named().a(c.a, "first");
		for (int i = 0; i < 4; i++) new Named().a(c.a, "busy");
		// Gives the five tasks time to take every thread before the prioritized ones arrive.
		Thread.sleep(200);
		// Started lowest priority first, so the expected order a, b, c is the reverse of their
		// arrival.
		for (b priority : new b[] {b.c, b.b, b.a}) {
			Named task = new Named();
			task.a(priority);
			task.a(c.a, priority.name());
		}
		first.countDown();
		// Waits for first plus the three tasks queued behind it.
		for (int i = 0; i < 100 && order.size() < 4; i++) Thread.sleep(20);
		// copied before the busy tasks are let go, which add to order while it is compared
		List<String> ran = new ArrayList<String>(order.subList(0, Math.min(4, order.size())));
		rest.countDown();
		assertEquals(List.of("first", "a", "b", "c"), ran);
	}

	/**
	 * Adds three plain pages, sets the pager as the content view and idles the Looper so the pager
	 * is measured and laid out.
	 */
	private static <P extends ViewPager> P pager(P pager) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		for (int i = 0; i < 3; i++) pager.addView(new View(activity));
		activity.setContentView(pager);
		shadowOf(Looper.getMainLooper()).idle();
		return pager;
	}

	@Test
	public void pagerEndsAMoveIdleOnTheNewPage() {
		ViewPager pager = pager(new ViewPager(RuntimeEnvironment.getApplication()));
		int width = pager.getWidth();
		assertTrue(width > 0);
		pager.setCurrentItem(2);
		assertEquals(ViewPager.SCROLL_STATE_SETTLING, pager.getScrollState());
		// One second of Looper time covers the 300 ms scroll and the end that is posted after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ViewPager.SCROLL_STATE_IDLE, pager.getScrollState());
		assertEquals(2 * width, pager.getScrollX());
		// Page 2's left edge shows that the pages were laid out again once the pager was idle.
		assertEquals(2 * width, pager.getChildAt(2).getLeft());
	}

	@Test
	public void autoScrollMovesAPageEachIntervalAndWraps() {
		AutoScrollViewPager pager = pager(new AutoScrollViewPager(RuntimeEnvironment.getApplication()));
		pager.startAutoScroll(2000);
		int[] pages = new int[4];
		for (int i = 0; i < 4; i++) {
			// Each 2000 ms step lets one scheduled move run and settle.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
			pages[i] = pager.getCurrentItem();
		}
		// Three pages wrap, so four moves from page 0 give 1, 2, 0, 1, ending one width in.
		assertEquals("[1, 2, 0, 1]", java.util.Arrays.toString(pages));
		assertEquals(pager.getWidth(), pager.getScrollX());
	}
}
