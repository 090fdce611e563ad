/*
 * Loads db.properties from the class path once, inside a lazily created singleton, and builds one
 * ConnectionPool for each key ending in ".url", stored under the text before that suffix. Each
 * pool gets its own LogWriter writing to standard error at the level named by "<name>.loglevel",
 * and it receives the whole Properties object to read its own settings. getConnectionPool and
 * tryRecreatePools both lock the manager, so a lookup never sees the map while a rebuild is under
 * way.
 */
package com.solrinix.dbpool;

import com.solrinix.log.LogWriter;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 连接池管理器：按类路径上的配置文件 db.properties 为每个连接池（以 "池名.url" 定义）建立一个 ConnectionPool。
 */
public final class PoolManager {

	public static final String CONFIG_FILE = "db.properties";

	private static PoolManager instance;

	private final Properties config = new Properties();

	private final Map<String, ConnectionPool> pools = new HashMap<String, ConnectionPool>();

	private long createdTime;

	private PoolManager() {
		// A missing resource yields a null stream rather than an exception, hence the explicit
		// check.
		try (InputStream in = PoolManager.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
			if (in == null) {
				throw new IllegalStateException("找不到配置文件 " + CONFIG_FILE);
			}
			config.load(new java.io.InputStreamReader(in, "UTF-8"));
		} catch (java.io.IOException ex) {
			throw new IllegalStateException("读取配置文件 " + CONFIG_FILE + " 失败：" + ex);
		}
		createPools();
	}

	public static synchronized PoolManager getInstance() {
		if (instance == null) {
			instance = new PoolManager();
		}
		return instance;
	}

	/** 配置文件中的一项设置 */
	public String getProperty(String key) {
		return config.getProperty(key);
	}

	public synchronized ConnectionPool getConnectionPool(String name) {
		ConnectionPool pool = pools.get(name);
		if (pool == null) {
			throw new IllegalArgumentException("未配置连接池 " + name);
		}
		return pool;
	}

	/**
	 * 连接出错后重建所有连接池；不强制时，距上次建立不足一分钟则不重建。
	 *
	 * @return 是否已重建
	 */
	public synchronized boolean tryRecreatePools(boolean mandatory) {
		// Example: with pools built at time 0, an unforced call at 30000 ms returns false, while
		// one at 60000 ms or later, or any forced call, releases every pool before refilling the
		// map.
		if (!mandatory && System.currentTimeMillis() - createdTime < 60000L) {
			return false;
		}
		for (ConnectionPool pool : pools.values()) {
			pool.release();
		}
		pools.clear();
		createPools();
		return true;
	}

	private void createPools() {
		for (String key : config.stringPropertyNames()) {
			if (key.endsWith(".url")) {
				// "db1.url" gives the pool name "db1"; 4 is the length of ".url".
				String name = key.substring(0, key.length() - 4);
				LogWriter lw = new LogWriter(name, LogWriter.getLogLevel(config.getProperty(name + ".loglevel")),
						new PrintWriter(System.err, true));
				pools.put(name, new ConnectionPool(name, lw, config));
			}
		}
		// The time is taken after all pools exist, so the one-minute window counts from a finished
		// build.
		createdTime = System.currentTimeMillis();
	}
}
