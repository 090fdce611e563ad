package com.solrinix.servlet;

/**
 * 服务接口：ASService 按请求的服务目录找到已注册的实现，调用其操作。
 */
public interface OperationInterface {

	/**
	 * @param operation 操作号
	 * @param arg 客户端发来的对象
	 * @param extraPara 已登录的用户名
	 */
	Object manageOperation(int operation, Object arg, Object extraPara) throws Exception;
}
