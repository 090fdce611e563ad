package com.solrinix.security;

/**
 * 数据库口令解密器。ConnectionPool 按系统属性 db.config.encryptor 指定的类名实例化。
 */
public interface Encryptor {

	String dencrypt(String encrypted);
}
