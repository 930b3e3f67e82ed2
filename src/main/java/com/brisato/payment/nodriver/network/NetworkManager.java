package com.brisato.payment.nodriver.network;

import android.content.Context;

import com.brisato.payment.gen.util.DeviceStatusProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 网络任务管理
 *  Runs each NetworkTask on its own worker thread and keeps the server address up to date
 *  through its NetworkMonitor.
 */
public final class NetworkManager {

	/**
	 * Read and updated by every NetworkTask after its request.
	 */
	NetworkMonitor monitor;

	private DeviceStatusProvider paramFilter;

	private ExecutorService executor = Executors.newCachedThreadPool();

	private List<NetworkTask> tasks = new CopyOnWriteArrayList<NetworkTask>();

	/**
	 * Starts CheckThread once, so the check URL's answer can switch the server address.
	 */
	public NetworkManager(Context context) {
		paramFilter = new DeviceStatusProvider(context);
		monitor = new NetworkMonitor(context, new ServerConfig(), "payment", null, null);
		new CheckThread(monitor).start();
	}

	/**
	 * Sends the task's request off the calling thread; its reply goes to the task's handler.
	 * @return the task once its reply is handed on
	 */
	public Future<NetworkTask> execute(NetworkTask task) {
		task.setManager(this);
		task.setParamFilter(paramFilter);
		task.prependBaseUrl();
		tasks.add(task);
		return executor.submit(task, task);
	}

	public void removeTask(NetworkTask task) {
		tasks.remove(task);
	}

	/**
	 * Stops every task not yet answered, so none of them reports any more.
	 */
	public void close() {
		for (NetworkTask task : new ArrayList<NetworkTask>(tasks)) {
			task.stopTask();
		}
		executor.shutdown();
	}
}
