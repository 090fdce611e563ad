/*
 * A service calls this before commit to add its own SQL and parameters.
 */
package com.zaldeza.frame.server;

/**
 * 服务日志：服务提交事务前调用，sqlAndParams[0] 放入要一并执行的 SQL，sqlAndParams[1] 放入其参数。
 */
public interface ServiceLog {

	void logServiceWillCommited(String serviceName, int operation, Object data, String origin,
			Object[] sqlAndParams);
}
