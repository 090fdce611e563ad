/*
 * Exercises the purview catalog of the running test server end to end: each test sends an
 * operation number and its argument through ok or refused, then reads the rows it wrote straight
 * from the database with one, qx and gqx. rights, group and user build the ModuleStructure, YHZXX
 * and YHXX arguments those operations take. All tests share one server, one database and one
 * session, so each test works on its own group and user codes, and tests that switch the session
 * log admin back in before finishing.
 */
package com.ralvolor.wms.server;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.purview.data.Constant;
import com.solrinix.purview.data.Module;
import com.solrinix.purview.data.ModuleStructure;
import com.solrinix.purview.data.UserGroup;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.purview.data.YHXX;
import com.solrinix.purview.data.YHZXX;
import com.solrinix.purview.util.PurviewManager;

/** 权限管理（目录 1）各操作，经 RemoteAccesser 调用运行中的服务 */
public class PurviewJobsTest {

	/**
	 * Runs once before all tests; every call below goes to the server it brings up.
	 */
	@BeforeClass
	public static void start() throws Exception {
		WmsTestServer.start();
	}

	/**
	 * Sends op with arg to the purview catalog and hands back the call's returned value.
	 */
	static Object ok(int op, Object arg) {
		return WmsTestServer.ok(WmsServlet.CATALOG_PURVIEW, op, arg);
	}

	/**
	 * Counterpart of ok whose String result the tests search for the server's refusal message.
	 */
	static String refused(int op, Object arg) {
		return WmsTestServer.fails(WmsServlet.CATALOG_PURVIEW, op, arg);
	}

	/**
	 * String.valueOf turns the single field into text; where no row should match, the assertions
	 * expect "".
	 */
	static String one(String sql, Object p) {
		return String.valueOf(WmsTestServer.db().getSingleField(sql, p));
	}

	/**
	 * Right value one user holds on one module in ZC_YHMKQX; gqx reads the same for a group from
	 * ZC_YHZMKQX.
	 */
	static String qx(String yhm, String mkbm) {
		return one("SELECT QX FROM ZC_YHMKQX WHERE YHM=? AND MKBM=?", new Object[] { yhm, mkbm });
	}

	static String gqx(String yhzbm, String mkbm) {
		return one("SELECT QX FROM ZC_YHZMKQX WHERE YHZBM=? AND MKBM=?", new Object[] { yhzbm, mkbm });
	}

	/** 模块编码与权限成对给出 */
	static ModuleStructure rights(Object... codeRight) {
		// Arguments alternate code and right, so rights("1001", 3, "10400001", 1) yields two
		// modules. An odd count throws at codeRight[i + 1], a non-String code or non-Integer right
		// throws ClassCastException, and no arguments give an empty structure.
		ModuleStructure ms = new ModuleStructure();
		for (int i = 0; i < codeRight.length; i += 2) {
			Module m = new Module((String) codeRight[i], null, null, 0, true, null, null, null);
			m.syqx = Constant.PURVIEW;
			m.setRight((Integer) codeRight[i + 1]);
			ms.addModule(m);
		}
		return ms;
	}

	static YHZXX group(String yhzbm, String yhzmc, ModuleStructure ms) {
		YHZXX g = new YHZXX();
		g.setYhzbm(yhzbm);
		g.setYhzmc(yhzmc);
		g.setModuleStructure(ms);
		return g;
	}

	static YHXX user(String yhm, String xm, String group, ModuleStructure ms) {
		YHXX u = new YHXX();
		u.setYhm(yhm);
		u.setYhxm(xm);
		// The password is "p" followed by the user code, which the u13 login with "pu13" relies
		// on.
		u.setPassword("p" + yhm);
		u.setIsUse("1");
		Vector groups = new Vector();
		// With group null the vector stays empty, so the user is sent without memberships; op14
		// uses this to drop u14 from group 01.
		if (group != null) {
			UserGroup g = new UserGroup();
			g.setYhzbm(group);
			groups.add(g);
		}
		u.setUserGroupInfo(groups);
		u.setModuleStructure(ms);
		return u;
	}

	@Test
	public void loginGivesRightsForPurviewManagerAndWrongPasswordIsRefused() {
		ObjectFromServlet r = WmsTestServer.login("admin", "wrong");
		assertFalse(r.isSuccess());
		assertEquals("用户名或密码错误", r.getReturnedValue());
		r = WmsTestServer.login("admin", "admin");
		assertTrue(r.isSuccess());
		// The login value is a UserInfoData; installing it as the PurviewManager singleton lets
		// existsPurview answer from it.
		PurviewManager.setSingleInstance((UserInfoData) r.getReturnedValue());
		PurviewManager pm = PurviewManager.getSingleInstance();
		// Admin's right 131 on 10400005 is 128 + 2 + 1, so bit 0x80 is present.
		assertTrue(pm.existsPurview("10400005", 0x80));
		assertFalse(pm.existsPurview("10400001", 8));
		assertFalse(pm.existsPurview("99"));
	}

	@Test
	public void logoutEndsTheSessionAndCallsWithoutOneAreRefused() {
		// A request with catalog -2 and operation 1 ends the session; afterwards operation 6 is
		// refused with the not-logged-in message.
		assertTrue(RemoteAccesser.commitRequest(WmsTestServer.WMS, -2, 1, null).isSuccess());
		assertEquals("未登录或会话已失效，请重新登录", refused(6, null));
		// Logging admin back in is needed because every other test in the class runs on this same
		// session.
		assertTrue(WmsTestServer.login("admin", "admin").isSuccess());
	}

	@Test
	public void op3BasicDataByTable() {
		// Operation 3 takes a table name and returns its rows as vectors; ZC_MODULE is refused
		// with a no-basic-data message.
		Vector rows = (Vector) ok(3, "ZC_YHXX");
		assertTrue(rows.contains(new Vector(Arrays.asList("admin", "系统管理员"))));
		assertTrue(refused(3, "ZC_MODULE").contains("没有基本数据"));
	}

	@Test
	public void op6AllModulesAsTree() {
		ModuleStructure ms = (ModuleStructure) ok(6, null);
		assertEquals(2, ms.getRootModuleList().length);
		assertEquals("104", ms.getModule("10400005").getParentModule());
		assertEquals(131, ms.getModule("10400005").syqx);
	}

	@Test
	public void op17ModulesOfOneType() {
		// Operation 17 filters by module type "2": 10400001 belongs to it, 1001 does not.
		ModuleStructure ms = (ModuleStructure) ok(17, "2");
		assertNotNull(ms.getModule("10400001"));
		assertNull(ms.getModule("1001"));
	}

	@Test
	public void op22RightsOfAModule() {
		// Operation 22 lists a module's defined rights as [name, value] rows; the third row of
		// 10400005 is the 128 checked at login.
		Vector rows = (Vector) ok(22, "10400005");
		assertEquals(3, rows.size());
		assertEquals("下发出库作业", ((Vector) rows.get(2)).get(0));
		assertEquals("128", ((Vector) rows.get(2)).get(1));
	}

	@Test
	public void op7AddGroupWithRights() {
		// Operation 7 takes a one-element array holding the group; it writes the group row and one
		// ZC_YHZMKQX row per module.
		ok(7, new Object[] { group("g7", "组7", rights("1001", 3, "10400001", 1)) });
		assertEquals("组7", one("SELECT YHZMC FROM ZC_YHZ WHERE YHZBM=?", "g7"));
		assertEquals("3", gqx("g7", "1001"));
		assertEquals("1", gqx("g7", "10400001"));
	}

	@Test
	public void op8ModifyGroupWithAndWithoutItsUsersRights() {
		// Setup: group g8 holds 10400001:3 and 1001:1, and member u8 has its own 10400001:7 and
		// 1001:1.
		ok(7, new Object[] { group("g8", "组8", rights("10400001", 3, "1001", 1)) });
		ok(13, user("u8", "用户8", "g8", rights("10400001", 7, "1001", 1)));
		// With FALSE only the group is replaced: 1001 leaves the group, while u8 keeps 7 and 1.
		ok(8, new Object[] { group("g8", "组8a", rights("10400001", 1)), Boolean.FALSE });
		assertEquals("组8a", one("SELECT YHZMC FROM ZC_YHZ WHERE YHZBM=?", "g8"));
		assertEquals("", gqx("g8", "1001"));
		assertEquals("7", qx("u8", "10400001"));
		assertEquals("1", qx("u8", "1001"));
		// 用户权限随组更新：去掉组的旧权限，加上新权限，新模块加行，无权限的行删除
		ok(8, new Object[] { group("g8", "组8", rights("10400001", 2, "10400005", 2)), Boolean.TRUE });
		// Worked from the asserted values: u8 held 7 and the group's old right was 1, so 7 without
		// 1 is 6 and adding the new 2 keeps 6; 10400005 is new to u8 and gets a row with 2; 1001
		// was not in the group and stays 1.
		assertEquals("6", qx("u8", "10400001"));
		assertEquals("2", qx("u8", "10400005"));
		assertEquals("1", qx("u8", "1001"));
		// Next pass takes away the group's 2 and adds 4: 6 without 2 is 4, plus 4 stays 4;
		// 10400005 drops from 2 to 0, so its row is deleted and qx returns "".
		ok(8, new Object[] { group("g8", "组8", rights("10400001", 4)), Boolean.TRUE });
		assertEquals("4", qx("u8", "10400001"));
		assertEquals("", qx("u8", "10400005"));
		// A group code that does not exist is refused.
		assertTrue(refused(8, new Object[] { group("g8x", "无", rights()), Boolean.FALSE }).contains("不存在"));
	}

	@Test
	public void op9DeleteGroupRefusedWhileUsersBelongToIt() {
		ok(7, new Object[] { group("g9", "组9", rights("1001", 1)) });
		ok(13, user("u9", "用户9", "g9", rights()));
		// Deletion is refused while u9 is a member; deleting u9 with operation 15 first lets the
		// group and its module rights go.
		assertEquals("该用户组已被分配给了系统用户，不能删除", refused(9, "g9"));
		ok(15, "u9");
		ok(9, "g9");
		assertEquals("0", one("SELECT COUNT(*) FROM ZC_YHZ WHERE YHZBM=?", "g9"));
		assertEquals("", gqx("g9", "1001"));
	}

	@Test
	public void op10RightsOfAGroup() {
		// Operation 10 takes a vector of group codes and returns their rights as one
		// ModuleStructure.
		Vector arg = new Vector();
		arg.add("01");
		ModuleStructure ms = (ModuleStructure) ok(10, arg);
		assertEquals(131, ms.getModule("10400005").getRight());
		assertEquals(3, ms.getModule("1001").getRight());
	}

	@Test
	public void op11GroupsOfAUserAndAllGroups() {
		// Operation 11 returns the user's groups first, then all groups, so the second vector is
		// at least as long.
		Vector v = (Vector) ok(11, "admin");
		assertEquals("01", ((UserGroup) ((Vector) v.get(0)).get(0)).getYhzbm());
		assertTrue(((Vector) v.get(1)).size() >= ((Vector) v.get(0)).size());
	}

	@Test
	public void op12ModuleCodesOfAGroup() {
		// Operation 12 lists the module codes of a group as rows: five for 01, the first being
		// "10".
		Vector rows = (Vector) ok(12, "01");
		assertEquals(5, rows.size());
		assertEquals("10", ((Vector) rows.get(0)).get(0));
	}

	@Test
	public void op13AddUserWithGroupsRightsAndLog() {
		// Adding u13 writes its membership, module right and a zc_czrz row keyed by the user code
		// with admin as acting user.
		ok(13, user("u13", "用户13", "01", rights("1001", 1)));
		assertEquals("01", one("SELECT YHZBM FROM ZC_YHYHZXX WHERE YHM=?", "u13"));
		assertEquals("1", qx("u13", "1001"));
		assertEquals("admin", one("SELECT yhm FROM zc_czrz WHERE gjz=? AND cz='新增用户'", "u13"));
		// Adding the same user code again is refused.
		refused(13, user("u13", "用户13", null, rights()));
		// Logging in as u13 replaces the admin session, so admin logs back in before the assertion
		// on r; a failing assertion then cannot leave later tests running as u13.
		ObjectFromServlet r = WmsTestServer.login("u13", "pu13");
		assertTrue(WmsTestServer.login("admin", "admin").isSuccess());
		assertTrue(((UserInfoData) r.getReturnedValue()).existsUserPurview("1001"));
	}

	@Test
	public void op14ModifyUserAndLogInOneTransaction() {
		ok(13, user("u14", "用户14", "01", rights("1001", 1)));
		// Operation 14 replaces name, groups and rights as a whole: null groups clear the
		// membership, 1001 disappears, and one log row is written.
		ok(14, user("u14", "新名", null, rights("10400001", 2)));
		assertEquals("新名", one("SELECT XM FROM ZC_YHXX WHERE YHM=?", "u14"));
		assertEquals("0", one("SELECT COUNT(*) FROM ZC_YHYHZXX WHERE YHM=?", "u14"));
		assertEquals("", qx("u14", "1001"));
		assertEquals("2", qx("u14", "10400001"));
		assertEquals("1", one("SELECT COUNT(*) FROM zc_czrz WHERE gjz=? AND cz='修改用户'", "u14"));
		// 日志与修改同一事务：日志之后的语句失败时一并撤消
		refused(14, user("u14", "又名", null, rights("123456789012345678901", 1)));
		// Neither the new name nor a second log row survives the refused call.
		assertEquals("新名", one("SELECT XM FROM ZC_YHXX WHERE YHM=?", "u14"));
		assertEquals("1", one("SELECT COUNT(*) FROM zc_czrz WHERE gjz=? AND cz='修改用户'", "u14"));
		assertTrue(refused(14, user("u14x", "无", "01", rights())).contains("不存在"));
	}

	@Test
	public void op15DeleteUser() {
		ok(13, user("u15", "用户15", "01", rights("1001", 1)));
		ok(15, "u15");
		// The three counts cover the user row, its memberships and its module rights; their sum
		// must be 0.
		assertEquals("0", one("SELECT (SELECT COUNT(*) FROM ZC_YHXX WHERE YHM=?)+(SELECT COUNT(*) FROM ZC_YHYHZXX"
				+ " WHERE YHM='u15')+(SELECT COUNT(*) FROM ZC_YHMKQX WHERE YHM='u15')", "u15"));
		assertEquals("1", one("SELECT COUNT(*) FROM zc_czrz WHERE gjz=? AND cz='删除用户'", "u15"));
		assertTrue(refused(15, "u15").contains("不存在"));
	}

	@Test
	public void op16RightsOfAUser() {
		// Operation 16 returns a user's own rights.
		ModuleStructure ms = (ModuleStructure) ok(16, "admin");
		assertEquals(131, ms.getModule("10400005").getRight());
	}

	@Test
	public void op23And24GroupsAndUsersHoldingAModule() {
		// Operation 23 lists groups holding a module with the right in column 2; operation 24
		// lists users with the right in column 3.
		Vector g = (Vector) ok(23, "10400005");
		assertEquals("01", ((Vector) g.get(0)).get(0));
		assertEquals("131", ((Vector) g.get(0)).get(2));
		Vector u = (Vector) ok(24, "10400005");
		assertEquals("admin", ((Vector) u.get(0)).get(0));
		assertEquals("131", ((Vector) u.get(0)).get(3));
	}

	@Test
	public void op25To28GrantAndRevokeOneRight() {
		ok(7, new Object[] { group("g25", "组25", rights("10400001", 1)) });
		// Argument is {module, group or user, right}; 25 and 26 add and take a right on a group,
		// 27 and 28 on a user: 1 with 2 gives 3, 3 without 1 gives 2, 1 with 4 gives 5, 5 without
		// 1 gives 4.
		ok(25, new Object[] { "10400001", "g25", "2" });
		assertEquals("3", gqx("g25", "10400001"));
		ok(26, new Object[] { "10400001", "g25", "1" });
		assertEquals("2", gqx("g25", "10400001"));
		ok(13, user("u27", "用户27", null, rights("10400001", 1)));
		ok(27, new Object[] { "10400001", "u27", "4" });
		assertEquals("5", qx("u27", "10400001"));
		ok(28, new Object[] { "10400001", "u27", "1" });
		assertEquals("4", qx("u27", "10400001"));
		// 未拥有该模块时不能授权
		assertTrue(refused(27, new Object[] { "1001", "u27", "1" }).contains("不存在"));
	}

	@Test
	public void op29To32AddAndRemoveAModule() {
		ok(7, new Object[] { group("g29", "组29", rights()) });
		// Operations 29 and 30 add a module with a right to a group or user, 31 and 32 remove it;
		// removing one the group no longer has is refused.
		ok(29, new Object[] { "1001", "g29", "3" });
		assertEquals("3", gqx("g29", "1001"));
		ok(31, new Object[] { "1001", "g29" });
		assertEquals("", gqx("g29", "1001"));
		assertTrue(refused(31, new Object[] { "1001", "g29" }).contains("不存在"));
		ok(13, user("u30", "用户30", null, rights()));
		ok(30, new Object[] { "1001", "u30", "1" });
		assertEquals("1", qx("u30", "1001"));
		ok(32, new Object[] { "1001", "u30" });
		assertEquals("", qx("u30", "1001"));
	}

	@Test
	public void op33SaveUserRightsAsGroup() {
		ok(13, user("u33", "用户33", null, rights("1001", 3, "10400001", 1)));
		// Argument is {user, group, merge flag}; with null the user's rights become a new group
		// g33 with the same codes and values, and the same code again is refused.
		ok(33, new Object[] { "u33", group("g33", "组33", null), null });
		assertEquals("3", gqx("g33", "1001"));
		assertEquals("1", gqx("g33", "10400001"));
		assertEquals("已经定义了相同编码的用户组", refused(33, new Object[] { "u33", group("g33", "组33", null), null }));
		// 合并到已有的组：组权限换成用户的，组员保留
		ok(13, user("u33b", "用户33b", "g33", rights("10400005", 2)));
		// With TRUE the existing g33 is reused: its rights become those of u33b, so 1001 goes and
		// 10400005:2 arrives, while u33b stays a member.
		ok(33, new Object[] { "u33b", group("g33", "组33b", null), Boolean.TRUE });
		assertEquals("2", gqx("g33", "10400005"));
		assertEquals("", gqx("g33", "1001"));
		assertEquals("g33", one("SELECT YHZBM FROM ZC_YHYHZXX WHERE YHM=?", "u33b"));
	}
}
