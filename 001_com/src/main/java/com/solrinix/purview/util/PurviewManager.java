/*
 * Answers permission checks for one current user by passing each lookup to its UserInfoData. One
 * shared instance is created by the first setSingleInstance call, and later calls only swap that
 * instance's user.
 */
package com.solrinix.purview.util;

import com.solrinix.purview.data.Purview;
import com.solrinix.purview.data.UserInfoData;

public class PurviewManager
{
	public static PurviewManager single = null;

	/**
	 * 判断是否存在指定权限。
	 * 
	 * @param ids 权限标识。
	 * @return <code>true</code>表示拥有该权限。
	 */
	public boolean existsPurview(String ids)
	{
		return user.existsUserPurview(ids);
	}

	/**
	 * 判断是否存在指定权限。
	 * 
	 * @param ids 权限标识。
	 * @param cap 权限。
	 * @return <code>true</code>表示拥有该权限。
	 */
	public boolean existsPurview(String ids, int cap)
	{
		// A null or empty id counts as granted whatever the cap.
		if (ids == null || "".equals(ids))
			return true;
		if (user.existsUserPurview(ids)) {
			Purview qx = getPurview(ids);
			// cap is a bit mask tested against the stored bits; for example, cap 2 with qx 3 gives
			// 2 & 3 = 2, so the result is true.
			return (cap & qx.getQx()) != 0;
		}

		return false;
	}

	/**
	 * 根据标识获取相应权限的信息结构。
	 * 
	 * @param ids 权限标识。
	 * @return 权限信息。
	 */
	public Purview getPurview(String ids)
	{
		return user.getUserPurview(ids);
	}

	/**
	 * 获取当前用户。
	 * 
	 * @return 用户信息。
	 */
	public UserInfoData getUser()
	{
		return user;
	}

	public PurviewManager(UserInfoData user)
	{
		this.user = user;
	}

	public static PurviewManager getSingleInstance()
	{
		// Returns null until setSingleInstance has run once.
		return single;
	}

	public static void setSingleInstance(UserInfoData single)
	{
		if (PurviewManager.single == null)
			PurviewManager.single = new PurviewManager(single);
		else
			PurviewManager.single.user = single;
	}

	public String toString()
	{
		return user.toString();
	}

	private UserInfoData user;
}
