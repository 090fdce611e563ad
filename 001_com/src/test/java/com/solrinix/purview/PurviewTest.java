/*
 * Tests the permission model. Rights on a module are bit masks limited by the module's supported
 * rights, modules form a tree ordered by their sort value, and PurviewManager answers questions
 * from a user's granted rights.
 */
package com.solrinix.purview;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import com.solrinix.purview.data.Module;
import com.solrinix.purview.data.ModuleStructure;
import com.solrinix.purview.data.Purview;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.purview.util.PurviewManager;

public class PurviewTest {

	static Module module(String mkbm, String parent) {
		return new Module(mkbm, parent, mkbm, 0, true, null, null, null);
	}

	@Test
	public void rightsAreMaskedBySupportedRights() {
		Module m = module("01", null);
		m.syqx = 5;
		// syqx 5 allows bits 1 and 4: setting 7 keeps 5, removing 4 leaves 1, adding 2 does
		// nothing because bit 2 is not supported, and adding 4 restores 5.
		m.setRight(7);
		assertEquals(5, m.getRight());
		m.removeRight(4);
		assertEquals(1, m.getRight());
		m.addRight(2);
		assertEquals(1, m.getRight());
		m.addRight(4);
		assertEquals(5, m.getRight());
	}

	@Test
	public void moduleTree() {
		ModuleStructure root = new ModuleStructure();
		Module a = module("01", ""), b = module("02", null), child = module("0101", "01");
		a.shunx = 2;
		b.shunx = 1;
		assertTrue(root.addModule(a));
		assertTrue(root.addModule(b));
		// A duplicate code is refused, and so is a child whose parent "99" is absent; an empty
		// parent and a null parent both make a root.
		assertFalse(root.addModule(module("01", null)));
		assertTrue(root.addModule(child));
		assertFalse(root.addModule(module("9901", "99")));
		// Roots are sorted by shunx ascending, so b (1) comes before a (2).
		assertEquals(Arrays.asList(b, a), Arrays.asList(root.getRootModuleList()));
		assertSame(child, root.getModule("0101"));
		// getModule(null) returns the structure itself.
		assertSame(root, root.getModule(null));
		assertTrue(root.existsModule(child));
		assertTrue(root.deleteModule(child));
		assertFalse(root.existsModule(child));
		// 排序值相同的两个子模块都加入
		Module c1 = module("0102", "01"), c2 = module("0103", "01");
		c1.shunx = 5;
		c2.shunx = 5;
		assertTrue(root.addModule(c1));
		assertTrue(root.addModule(c2));
		assertEquals(Arrays.asList(c1, c2), Arrays.asList(a.getChildModuleList()));
	}

	@Test
	public void existsPurview() {
		UserInfoData user = new UserInfoData();
		Purview p = new Purview();
		p.setMkbm("01");
		p.setQx(3);
		user.addUserPurview(p);
		PurviewManager pm = new PurviewManager(user);
		assertTrue(pm.existsPurview("01"));
		assertFalse(pm.existsPurview("02"));
		// Right 3 covers bits 1 and 2, so 2 passes and 4 fails; a module the user lacks fails at
		// any right.
		assertTrue(pm.existsPurview("01", 2));
		assertFalse(pm.existsPurview("01", 4));
		assertFalse(pm.existsPurview("02", 1));
		// An empty module code passes even for right 4.
		assertTrue(pm.existsPurview("", 4));
	}
}
