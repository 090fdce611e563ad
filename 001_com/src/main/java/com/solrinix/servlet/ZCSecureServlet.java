/*
 * Adds login state on top of ASService. Catalog -1 checks the user and argument through
 * userManager and stores the result in a new or existing session, catalog -2 invalidates any
 * session, and every other catalog needs a UserInfoData already in the session.
 */
package com.solrinix.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.solrinix.purview.data.UserInfoData;
import com.solrinix.purview.server.ModuleManager;

/**
 * 带登录校验的应用服务：目录 -1 登录（请求对象为加密后的口令）、-2 注销，其它调用须先登录。
 */
public class ZCSecureServlet extends ASService {

	public static final RuntimeException INVALID_USER = new RuntimeException("用户名或密码错误");

	public static final String USER_INFO = "USUN_USER_INFO";

	/** 校验用户的权限服务 */
	protected ModuleManager userManager;

	protected Object service(HttpServletRequest req, int catalog, int opr, Object arg, String user)
			throws Exception {
		if (catalog == -1) {
			UserInfoData userInfo = userManager.checkUserInfo(user, arg);
			req.getSession(true).setAttribute(USER_INFO, userInfo);
			return userInfo;
		}
		HttpSession session = req.getSession(false);
		if (catalog == -2) {
			if (session != null) {
				session.invalidate();
			}
			return null;
		}
		UserInfoData userInfo = session == null ? null : (UserInfoData) session.getAttribute(USER_INFO);
		if (userInfo == null) {
			throw new IllegalStateException("未登录或会话已失效，请重新登录");
		}
		// The user name passed on comes from the session's UserInfoData, not from the "us" header.
		return super.service(req, catalog, opr, arg, userInfo.getYhm());
	}
}
