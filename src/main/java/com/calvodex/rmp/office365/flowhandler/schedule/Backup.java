package com.calvodex.rmp.office365.flowhandler.schedule;

import java.util.concurrent.locks.ReentrantLock;

/** A Microsoft 365 backup: its lock lets one job at a time work on its indices. */
public class Backup
{
	public final ReentrantLock lock = new ReentrantLock();

	public void lockCheck()
	{
		lock.lock();
	}

	public void lockRelease()
	{
		// Must run on the thread that locked, once for each lockCheck, or unlock throws
		// IllegalMonitorStateException.
		lock.unlock();
	}
}
