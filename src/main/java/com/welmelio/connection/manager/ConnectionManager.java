/*
 * Runs HttpConnection tasks on a pausable thread pool and relays their events to listeners on the
 * main thread. doRequest submits a connection and records its Future for cancel and its context's
 * class name for cancelAll; when a run ends, afterExecute posts a cleanup that drops both records.
 * send queues a CONNECTION_ code with its connection to MyHandler, which calls each listener.
 * Pausing holds queued tasks before they start and holds events of paused connections until resume
 * replays them.
 */
package com.welmelio.connection.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public enum ConnectionManager {
	instance;
	public static final int CONNECTION_COMPLETE = 0;
	public static final int CONNECTION_START = 1;
	public static final int CONNECTION_ERROR = 2;
	public static final int CONNECTION_RESPONSE = 3;
	public static final int CONNECTION_HEADER = 4;
	public static final int CONNECTION_FINISH = 5;

	/**
	 * With the pool at its maximum size and the queue full, submit throws
	 * RejectedExecutionException under the default handler; idle threads above the core size end
	 * after 1000 ms.
	 */
	private ConnectionExecutor mExecutor = new ConnectionExecutor(
			Constants.MANAGER_MIN_POOL_SIZE, Constants.MANAGER_MAX_POOL_SIZE,
			1000, TimeUnit.MILLISECONDS,
			new ArrayBlockingQueue<Runnable>(Constants.MANAGER_QUEUE_TASK_SIZE));
	/**
	 * Each connection's latest Future, used by cancel and isRunning.
	 */
	private Map<Runnable, Future<?>> map = new HashMap<Runnable, Future<?>>();
	/**
	 * Keyed by class name, so two instances of one context class share a list.
	 */
	private Map<String, List<HttpConnection>> connByContext = new HashMap<String, List<HttpConnection>>();
	private MyHandler mHandler = new MyHandler(Looper.getMainLooper());

	public void doRequest(HttpConnection conn) {
		map.put(conn, mExecutor.submit(conn));
		String className = conn.getContext().getClass().getName();
		List<HttpConnection> list = connByContext.get(className);
		if (list == null) {
			list = new ArrayList<HttpConnection>();
		}
		list.add(conn);
		connByContext.put(className, list);
	}

	public void cancelAll(Context context) {
		String className = context.getClass().getName();
		final List<HttpConnection> list = connByContext.get(className);
		if (list == null)
			return;
		for (HttpConnection conn : list) {
			// Flags each connection only; futures are not cancelled, and entries leave the list
			// through forget as runs end.
			conn.cancel();
		}
		// A second pass on the main thread, ahead of messages already queued there; handleMessage
		// drops messages of cancelled connections.
		mHandler.postAtFrontOfQueue(new Runnable() {

			@Override
			public void run() {
				for (HttpConnection conn : list) {
					conn.cancel();
				}
			}
		});
	}

	public void cancel(HttpConnection conn) {
		Future<?> f = map.get(conn);
		if (f != null) {
			// true interrupts a started task; one not yet started will never run.
			f.cancel(true);
		}
		mExecutor.remove(conn);
	}

	public void pauseAllConnections() {
		mExecutor.pause();
	}

	public void resumeAllConnections() {
		mExecutor.resume();
		// Replayed events are checked again in handleMessage, so those of a still-paused
		// connection are held anew.
		mHandler.resume();
	}

	// The executor runs and lists the task that submit returned, not the connection itself.
	public boolean isRunning(Runnable r) {
		return mExecutor.isRunning((Runnable) map.get(r));
	}

	// Drops a finished run's entries, on the main thread where requests and cancels use them. A
	// newer run of the same connection keeps its future.
	private void forget(HttpConnection conn, Future<?> f) {
		if (map.get(conn) == f) {
			map.remove(conn);
		}
		// One occurrence goes per finished run, matching the one add per doRequest.
		for (List<HttpConnection> list : connByContext.values()) {
			if (list.remove(conn)) {
				break;
			}
		}
	}

	public void enableCache(Context context) {

		try {
			File httpCacheDir = new File(context.getCacheDir(), "http");
			// Failures are swallowed, leaving caching off; 10485760 bytes is a 10 MiB limit.
			Class.forName("android.net.http.HttpResponseCache")
					.getMethod("install", File.class, long.class)
					.invoke(null, httpCacheDir, 10485760L);
		} catch (Exception e) {
		}

	}

	public void disableCache(Context context) {
		try {
			Class<?> cache = Class.forName("android.net.http.HttpResponseCache");
			// With no cache installed getInstalled gives null and invoke throws, which the catch
			// absorbs.
			cache.getMethod("delete").invoke(cache.getMethod("getInstalled").invoke(null));
		} catch (Exception e) {
		}
	}

	public void clearCache() {
		try {
			// HttpResponseCache exists from API level 13 on.
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				HttpResponseCache cache = (HttpResponseCache) Class.forName("android.net.http.HttpResponseCache")
						.getMethod("getInstalled").invoke(null);

				if (cache != null) {
					// Writes buffered data to storage; cached entries are kept.
					cache.flush();
				}
			}
		} catch (Exception e) {
		}
	}

	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected();
	}

	public void send(int what, HttpConnection conn) {
		mHandler.obtainMessage(what, conn).sendToTarget();
	}

	static class MyHandler extends Handler {
		private static final int CONNECTION_COMPLETE = 0;
		private static final int CONNECTION_START = 1;
		private static final int CONNECTION_ERROR = 2;
		private static final int CONNECTION_RESPONSE = 3;
		private static final int CONNECTION_HEADER = 4;
		private static final int CONNECTION_FINISH = 5;
		
		private Stack<Message> pendingMessages = new Stack<Message>();

		public MyHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Popping newest first and putting each at the front restores arrival order ahead of
		 * waiting messages: held START, HEADER, RESPONSE pop as RESPONSE, HEADER, START and end up
		 * queued START, HEADER, RESPONSE.
		 */
		public void resume() {
			while (!pendingMessages.empty())
				sendMessageAtFrontOfQueue(pendingMessages.pop());
		}

		@Override
		public void handleMessage(Message msg) {
			HttpConnection conn = (HttpConnection) msg.obj;
			
			// Events of a cancelled connection or one with a null context are dropped, not held.
			if (conn.isCancelled() || conn.getContext() == null)
				return;

			if (conn.isPaused()) {
				// Copied because the looper recycles msg once this method returns.
				pendingMessages.push(Message.obtain(msg));
				return;
			}
			
			// Codes other than 0 to 5 are ignored.
			switch (msg.what) {
			case CONNECTION_COMPLETE:
				for (ConnectionListener l : conn.getListeners()) {
					l.onConnectionComplete(conn, conn.getResponse());
				}
				break;
			case CONNECTION_START:
				for (ConnectionListener l : conn.getListeners()) {
					l.onConnectionStart(conn);
				}
				break;
			case CONNECTION_ERROR:
				for (ConnectionListener l : conn.getListeners()) {
					l.onConnectionError(conn, conn.getException(),
							conn.getErrorCode());
				}
				break;
			case CONNECTION_RESPONSE:
				for (ConnectionListener l : conn.getListeners()) {
					l.onConnectionResponse(conn, conn.getResponseCode());
				}
				break;
			case CONNECTION_HEADER:
				for (ConnectionListener l : conn.getListeners()) {
					l.onConnectionHeader(conn, conn.getHeaders());
				}
				break;
			case CONNECTION_FINISH:
				for (ConnectionListener l : conn.getListeners()) {
					l.onConnectionFinish(conn);
				}
				break;
			}
		}
	}

	class ConnectionExecutor extends ThreadPoolExecutor {
		private boolean isPaused;
		private ReentrantLock pauseLock = new ReentrantLock();
		private Condition unpaused = pauseLock.newCondition();
		/**
		 * Future from submit to its connection; the executor hands that Future to beforeExecute
		 * and afterExecute, so pause, resume and cleanup find connections here.
		 */
		Map<Future<?>, HttpConnection> map = new HashMap<Future<?>, HttpConnection>();
		private List<Runnable> mRunningList = new ArrayList<Runnable>();
		
		public ConnectionExecutor(int corePoolSize, int maximumPoolSize,
				long keepAliveTime, TimeUnit unit,
				BlockingQueue<Runnable> workQueue) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		}

		@Override
		protected void beforeExecute(Thread t, Runnable r) {
			super.beforeExecute(t, r);
			pauseLock.lock();
			try {
				// Workers wait here while paused, so queued tasks don't start; an interrupted wait
				// sets the flag again and the task runs without joining mRunningList.
				while (isPaused)
					unpaused.await();
				mRunningList.add(r);
			} catch (InterruptedException ie) {
				t.interrupt();
			} finally {
				pauseLock.unlock();
			}
		}
		
		@Override
		public Future<?> submit(Runnable r) {
			Future<?> f = super.submit(r);
			// Only HttpConnection may be passed, as the cast follows the submit.
			map.put(f, (HttpConnection)r);
			return f;
		}

		@Override
		protected void afterExecute(final Runnable r, Throwable t) {
			super.afterExecute(r, t);
			pauseLock.lock();
			try {
				mRunningList.remove(r);
			} finally {
				pauseLock.unlock();
			}
			// Posted so the maps are changed on the main thread; r is the submit Future, keying
			// both.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					HttpConnection conn = map.remove(r);
					if (conn != null) {
						forget(conn, (Future<?>) r);
					}
				}
			});
		}
		
		public boolean isRunning(Runnable r) {
			return mRunningList.contains(r);
		}

		public void pause() {
			pauseLock.lock();
			try {
				isPaused = true;
				for(Runnable r : mRunningList) {
					// Running tasks pause through their connections; queued ones wait in
					// beforeExecute.
					map.get(r).pause();
				}
			} finally {
				pauseLock.unlock();
			}
		}

		public void resume() {
			pauseLock.lock();
			try {
				isPaused = false;
				for(Runnable r : mRunningList) {
					map.get(r).resume();
				}
				unpaused.signalAll();
			} finally {
				pauseLock.unlock();
			}
		}
	}
}
