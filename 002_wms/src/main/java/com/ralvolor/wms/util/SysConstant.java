package com.ralvolor.wms.util;

/**
 * WMS 服务的公共常量接口。
 */
public interface SysConstant {
}
