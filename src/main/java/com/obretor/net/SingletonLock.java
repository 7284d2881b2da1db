package com.obretor.net;

import android.os.Environment;

import com.obretor.util.PushUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Makes one push service run for all SDK apps on the device: an exclusive lock on
 * obretor/service.lock on the external storage (the folder PushUtil logs to).
 */
public class SingletonLock {
	private FileChannel channel;
	private FileLock lock;

	/** True when this instance now holds the lock; false when another holds it or on any error. */
	public synchronized boolean tryLock() {
		if (lock != null) {
			return true;
		}
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "obretor");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			channel = new RandomAccessFile(new File(dir, "service.lock"), "rw").getChannel();
			lock = channel.tryLock();
		}
		catch (OverlappingFileLockException e) {
			lock = null;
		}
		catch (Exception e) {
			PushUtil.logException(e);
			lock = null;
		}
		if (lock == null) {
			closeChannel();
			return false;
		}
		return true;
	}

	public synchronized void release() {
		try {
			if (lock != null) {
				lock.release();
			}
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}
		lock = null;
		closeChannel();
	}

	private void closeChannel() {
		try {
			if (channel != null) {
				channel.close();
			}
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}
		channel = null;
	}
}
