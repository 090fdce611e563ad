/*
 * Makes voucher generation exclusive per warehouse. prepareCheckInventoryVoucher takes a
 * per-warehouse ReentrantLock and then rejects the warehouse if any stock row is negative, and
 * finishCheckInventoryVoucher releases that lock. Both calls must come from the same thread,
 * because finish only unlocks a lock that the current thread holds.
 */
package com.ralvolor.wms.bbgl.server;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import com.ralvolor.wms.util.ServerUtil;
import com.solrinix.dbvisit.DB;

/**
 * 产品报表管理：生成凭证前检查进销存库存是否正确可用，并在检查到凭证完成期间独占该仓库。
 */
public final class CpbbManager {

	/**
	 * One lock per warehouse key, kept for the life of the class; entries are only ever added.
	 */
	private static final Map<Object, ReentrantLock> locks = new HashMap<Object, ReentrantLock>();

	private CpbbManager() {
	}

	/**
	 * synchronized so that two threads asking for the same new warehouse get one shared lock
	 * object rather than creating one each.
	 */
	private static synchronized ReentrantLock lockOf(Object warehouse) {
		ReentrantLock lock = locks.get(warehouse);
		if (lock == null) {
			locks.put(warehouse, lock = new ReentrantLock());
		}
		return lock;
	}

	/**
	 * 独占仓库的库存账，并检查其库存可用：没有负数库存
	 */
	public static void prepareCheckInventoryVoucher(DB db, Object warehouse, String bookDate)
			throws InterruptedException {
		// lockInterruptibly lets a thread that is still waiting for the warehouse be interrupted
		// instead of blocking forever.
		lockOf(warehouse).lockInterruptibly();
		int negative = ServerUtil.getInt(db.getSingleField(
				"SELECT COUNT(*) FROM cpkcxx WHERE ckmc=? AND sl<0", warehouse));
		if (negative > 0) {
			throw new IllegalStateException("仓库 " + warehouse + " 有 " + negative + " 条负数库存，库存不可用");
		}
	}

	/** 释放 prepareCheckInventoryVoucher 独占的仓库 */
	public static void finishCheckInventoryVoucher(Object warehouse) {
		ReentrantLock lock = lockOf(warehouse);
		// This guard turns a finish without a matching prepare, or one made from another thread,
		// into a no-op instead of an IllegalMonitorStateException.
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}
}
