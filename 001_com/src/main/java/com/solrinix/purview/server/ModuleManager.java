/*
 * Server-side administration of users, user groups and module permissions: manageOperation maps
 * numeric operation codes to methods that read or write the ZC_* tables through the shared DB
 * helper. Writes are collected as two parallel lists, one of SQL strings and one of parameters,
 * and each public write sends them to db.preparedUpdate in a single call. Reads turn result rows
 * (Vectors of column strings) into Module, ModuleStructure, UserGroup or Purview objects.
 * Permission values (qx) are bit masks: group edits OR a group's bits into each member's rights
 * and clear them with AND NOT. When a logger is supplied, adding, modifying or deleting a user
 * lets the logger append one more statement to the same batch.
 */
package com.solrinix.purview.server;

import com.zaldeza.frame.server.ServiceLog;
import com.solrinix.dbvisit.DB;
import com.solrinix.purview.data.Constant;
import com.solrinix.purview.data.Module;
import com.solrinix.purview.data.ModuleStructure;
import com.solrinix.purview.data.Purview;
import com.solrinix.purview.data.UserGroup;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.purview.data.YHXX;
import com.solrinix.purview.data.YHZXX;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.servlet.ZCSecureServlet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 权限管理服务类
 */
public class ModuleManager implements OperationInterface {
	/**
	 * Shared by every method; the constructor also reads the two per-group rights statements from
	 * this helper's pool properties.
	 */
	protected DB db;
	/**
	 * Clears a group's bits from every member's row for the same module with qx & ~B.qx, e.g. user
	 * 7 (111) and group 3 (011) give 4 (100). Its one parameter is the group code.
	 */
	protected String sqlDeleteUserRightByGroup;//按用户组撤消用户权限的sql
	/**
	 * ORs a group's bits into every member's existing row for the same module, e.g. 4 | 3 = 7.
	 * Both constructors reassign it, to either the configured statement or a default identical to
	 * this one.
	 */
	protected String sqlAddUserRightByGroup="UPDATE zc_yhmkqx SET qx=zc_yhmkqx.qx|B.qx\n" + 
			"FROM zc_yhyhzxx A, ZC_YHZMKQX B WHERE A.yhzbm=? AND A.yhzbm=B.yhzbm\n" + 
			"AND zc_yhmkqx.yhm=A.yhm AND zc_yhmkqx.mkbm=B.mkbm";
	/**
	 * Null when built with the single-argument constructor; then the user add, modify and delete
	 * methods append no extra statement.
	 */
	private ServiceLog logger;
	private String serviceName;
	/** 基本数据（用户名、用户组，用户最终权限）的查询语句，按表名 */
	private static final Map<String, String> BASIC_DATA_SQL = Map.of(
			"ZC_YHXX", "SELECT YHM,XM FROM ZC_YHXX ORDER BY YHM",
			"ZC_YHZ", "SELECT YHZBM,YHZMC FROM ZC_YHZ ORDER BY YHZBM",
			"ZC_YHMKQX", "SELECT YHM,MKBM,QX FROM ZC_YHMKQX ORDER BY YHM,MKBM");
	

	/**
	 * Delegates to ModuleManager(DB) first, so both SQL fields are resolved before the logger and
	 * service name are stored.
	 */
	public ModuleManager(DB db, String serviceName, ServiceLog logger) {
		this(db);
		this.logger = logger;
		this.serviceName = serviceName;
	}
	public ModuleManager(DB db) {
		this.db = db;
		// A missing or whitespace-only property falls back to the built-in statement; any other
		// value is used exactly as configured.
		String sql=db.getPool().getProperty("sqlDeleteUserRightByGroup");
		if(sql==null||sql.trim().length()==0){
			//未配置时使用默认语句
			sql="UPDATE zc_yhmkqx SET qx=zc_yhmkqx.qx&~B.qx\n" + 
					"FROM zc_yhyhzxx A, ZC_YHZMKQX B WHERE A.yhzbm=? AND A.yhzbm=B.yhzbm\n" + 
					"AND zc_yhmkqx.yhm=A.yhm AND zc_yhmkqx.mkbm=B.mkbm";
		}
		sqlDeleteUserRightByGroup=sql;
		sql=db.getPool().getProperty("sqlAddUserRightByGroup");
		if(sql==null||sql.trim().length()==0){
			//未配置时使用默认语句
			sql="UPDATE zc_yhmkqx SET qx=zc_yhmkqx.qx|B.qx\n" + 
					"FROM zc_yhyhzxx A, ZC_YHZMKQX B WHERE A.yhzbm=? AND A.yhzbm=B.yhzbm\n" + 
					"AND zc_yhmkqx.yhm=A.yhm AND zc_yhmkqx.mkbm=B.mkbm";
		}
		sqlAddUserRightByGroup=sql;
	}

	/**
	 * objs is null unless obj is an Object[], so a case that indexes objs throws
	 * NullPointerException for any other argument. Unmatched codes and all write operations return
	 * null.
	 */
	public Object manageOperation(int operation, Object obj, Object userName) throws Exception {
		Object[] objs=(Object[])(obj instanceof Object[]? obj:null);
		Object result = null;
		switch (operation) {

		case Constant.SYS_GETMODULE: // 获取权限信息
			result = getAllModule();
			break;
		case Constant.SYS_ADDYHZ:
			addUserGroup((YHZXX) objs[0]);
			break;
		case Constant.SYS_MODIFYYHZ:
			modifyUserGroup((YHZXX) objs[0],(Boolean)objs[1]);
			break;
		case Constant.SYS_DELETEYHZ:
			deleteUserGroup((String) obj);
			break;
		case Constant.SYS_GETMODIFYYHZ:
			result = getYHZMKQX((Vector) obj);
			break;
		case Constant.SYS_GETUSERGROUP:
			result = getUserInfo((String) obj);
			break;
		case Constant.SYS_GETUSERGROUPMKBM:
			result = getUserMkbm((String) obj);
			break;
		case Constant.SYS_ADDYH:
			addUser((YHXX) obj, userName.toString());
			break;
		case Constant.SYS_MODIFYYH:
			modifyUser((YHXX) obj, userName.toString());
			break;
		case Constant.SYS_DELETEYH:
			deleteUser((String) obj, userName.toString());
			break;
		case Constant.SYS_GETMODIFYYH:
			result = getYHMKQX((String) obj);
			break;
		case Constant.SYS_GETCSMODULE:
			result = getCSModule((String) obj);
			break;
		case Constant.SYS_GETQXID://获得模块权限
			result = getModuleQxID((String) obj);
			break;
		case Constant.SYS_MODULEUSERGROUP://获取授予某模权限的用户组
			result = getUsergroup((String) obj);
			break;
		case Constant.SYS_MODULEUSER://获取授予某模块权限的用户
			result = getUser((String) obj);
			break;
		case Constant.SYS_ADDUSERGROUPQX://为用户组添加某模块的权限
			addUsergroupQx((String)objs[0],(String)objs[1],
					(String)objs[2]);
			break;
		case Constant.SYS_DELUSERGROUPQX://用户组撤消某模块的权限
			delUsergroupQx((String)objs[0],(String)objs[1],
					(String)objs[2]);			
			break;
		case Constant.SYS_ADDUSERQX://为用户添加某模块的权限
			addUserQx((String)objs[0],(String)objs[1],
					(String)objs[2]);
			break;
		case Constant.SYS_DELUSERQX://为用户撤消某模块的权限
			delUserQx((String)objs[0],(String)objs[1],
					(String)objs[2]);
			break;
		case Constant.SYS_ADDMODUSERGROUP://以新建状态添加某一模块对某些用户组的权限
			addModUsergroup((String)objs[0],(String)objs[1],(String)objs[2]);
			break;
		case Constant.SYS_ADDMODUSER://以新建状态添加某一模块对某些用户的权限
			addModUser((String)objs[0],(String)objs[1],
					(String)objs[2]);
			break;
		case Constant.SYS_DELMODUSERGROUP://将某一模块对某些用户组的权限设为新建状态
			delModUsergroup((String)objs[0],(String)objs[1]);
			break;
		case Constant.SYS_DELMODUSER://将某一模块对某些用户的权限设为新建状态
			delModUser((String)objs[0], 
					(String)objs[1]);
			break;
		case Constant.SYS_GETDATA://获得基本数据 （用户名、用户组，用户最终权限），按表名取服务端的语句
			// The table name is upper-cased before lookup, so "zc_yhz" also matches. A null obj
			// becomes "NULL", which has no entry, so it throws.
			String basicDataSql = BASIC_DATA_SQL.get(String.valueOf(obj).toUpperCase());
			if (basicDataSql == null)
				throw new IllegalArgumentException("没有基本数据 " + obj);
			result = db
			.getVDataWithException(basicDataSql);
			break;
		case Constant.SYS_SAVE_USER_RIGHTS_2_USERGROUP:
			saveUserRightsToUserGroup((String)objs[0],(YHZXX)objs[1],(Boolean)objs[2]);
			break;
		}
		return result;
	}

	/**
	 * 获取平台模块权限信息
	 * 
	 * @param kfxtModZt 模块类型，为空时不过滤
	 * @return
	 */
	private ModuleStructure getCSModule(String kfxtModZt) {
		ModuleStructure moduledata = new ModuleStructure();
		// An empty string counts as no filter, the same as null.
		boolean needFilter=kfxtModZt!=null&&kfxtModZt.length()>0; 
		// The derived table T gives syqx, the sum of a module's QXID values (e.g. 1+2+4 = 7). The
		// inner join drops modules with no ZC_MODULEQX rows, and only modules with MKZT=1 are
		// returned.
		StringBuffer buffer = new StringBuffer(
				"SELECT B.MKBM,B.SJMKBM,B.MKMC,B.MKLX,B.BLSX1,B.BLSX2,B.BZ,B.shunx,T.syqx FROM ZC_MODULE B,"
						+ "(SELECT MKBM ID_mkbm, SUM(QXID) syqx FROM ZC_MODULEQX GROUP BY MKBM)T WHERE B.MKBM=T.ID_mkbm AND B.MKZT=1");
		if (needFilter) {
			buffer.append(" AND B.MKLX=?");
		}
		buffer.append(" ORDER BY B.shunx,B.SJMKBM,B.MKBM");
		String sql = buffer.toString();
		// Null parameters are passed when no MKLX filter is applied, since the statement then has
		// no placeholder.
		Vector data = db.getVDataWithPrepareStatement(sql,
				needFilter?new Object[] { kfxtModZt }:null);
		Module[] modules = new Module[data.size()];
		for (int i = 0; i < data.size(); i++) {
			Vector v = (Vector) data.get(i);
			int index = 0;
			// Columns 0 to 6 map in order to MKBM, SJMKBM, MKMC, MKLX (parsed as int), the
			// constant true, BLSX1, BLSX2 and BZ. After this index is 7, the shunx column.
			modules[i] = new Module((String) v.get(index++),
					(String) v.get(index++), (String) v
							.get(index++), Integer
							.parseInt((String) v.get(index++)),
					true, (String) v.get(index++), (String) v
							.get(index++),(String) v
							.get(index++));
			// When shunx is DB.NULL the module keeps its default shunx. Either way, ++index then
			// reads column 8, syqx.
			if (v.get(index) != DB.NULL)
				modules[i].shunx = Integer
						.valueOf((String) v.get(index));
			modules[i].syqx = Integer.parseInt((String) v
					.get(++index));
			moduledata.addModule(modules[i]);
		}
		return moduledata;
	}

/**
 * 将某一模块对某用户组的权限设为新建状态
 * @param mkbm
 * @param yhzbm
 */
	public void delModUsergroup(String mkbm, String yhzbm) {
		// Parameter order follows the column list: group code first, then module code.
		String sqlObj=DB.prepareDeleteStmt("ZC_YHZMKQX", new String[] { "YHZBM", "MKBM" });
		db.preparedUpdate(sqlObj,
				new Object[]{ yhzbm,mkbm }, true);		

	}
/**
 * 将某一模块对某用户的权限设为新建状态
 * @param mkbm
 * @param yhm
 */
		public void delModUser(String mkbm, String yhm) {
			String sqlObj=DB.prepareDeleteStmt("ZC_YHMKQX", new String[] { "YHM", "MKBM" });
			db.preparedUpdate(sqlObj,
					new Object[]{ yhm,mkbm }, true);		
		}
/**
 * 以新建状态添加某一模块对某用户组的权限
 * @param mkbm
 * @param yhzbm
 * @param qx
 */
	public void addModUsergroup(String mkbm, String yhzbm, String qx) {
		// Inserts a fresh row. For the same module and group, delModUsergroup is the matching
		// delete.
		String sqlObj=DB.prepareInsertStmt("ZC_YHZMKQX","MKBM,YHZBM,QX");
		db.preparedUpdate(sqlObj,
				new Object[]{ mkbm,yhzbm,qx }, true);		
	}
	/**
	 * 以新建状态添加某一模块对某用户的权限
	 * 
	 * @param mkbm
	 * @param yhm
	 * @param qx
	 */
		public void addModUser(String mkbm,String yhm,String qx) {
			String sqlObj=DB.prepareInsertStmt("ZC_YHMKQX","MKBM,YHM,QX");
			db.preparedUpdate(sqlObj,
					new Object[]{ mkbm,yhm,qx }, true);
		}

	
	public void addUsergroupQx(String mkbm, String yhzbm, String qx) {
		// Adds qx to the stored value as a number, e.g. stored 1 plus qx 2 gives 3. The same
		// pattern subtracts in delUsergroupQx and works on user rows in addUserQx and delUserQx.
		db.preparedUpdate("UPDATE ZC_YHZMKQX SET QX=QX+? WHERE MKBM=? AND ?=YHZBM"
				,new Object[]{qx,mkbm, yhzbm},true);
	}

	public void delUsergroupQx(String mkbm, String yhzbm, String qx) {
		db.preparedUpdate("UPDATE ZC_YHZMKQX SET QX=QX-? WHERE MKBM=? AND ?=YHZBM"
				,new Object[]{qx,mkbm, yhzbm},true);
	}

	public void addUserQx(String mkbm, String yhm, String qx) {
		db.preparedUpdate("UPDATE ZC_YHMKQX SET QX=QX+? WHERE MKBM=? AND ?=YHM"
				,new Object[]{qx,mkbm, yhm},true);
	}

	public void delUserQx(String mkbm, String yhm, String qx) {
		db.preparedUpdate("UPDATE ZC_YHMKQX SET QX=QX-? WHERE MKBM=? AND ?=YHM"
				,new Object[]{qx,mkbm, yhm},true);
	}

	/**
	 * 获取授权某一模块的用户组
	 */
	public Object getUsergroup(String mkbm) {
		return db.getVDataWithPrepareStatement(
				"SELECT A.YHZBM,A.YHZMC,B.QX FROM ZC_YHZ A,ZC_YHZMKQX B WHERE B.MKBM=? AND A.YHZBM = B.YHZBM ORDER BY A.YHZBM",mkbm);
	}
	/**
	 * 获取享有某一模块权限的用户
	 *
	 */
	public Object getUser(String mkbm) {
		return db.getVDataWithPrepareStatement(
				"SELECT A.YHM,A.XM,A.JBJS,B.QX FROM ZC_YHXX A,ZC_YHMKQX B WHERE B.MKBM=? AND A.YHM = B.YHM ORDER BY A.YHM",mkbm);
	}

	/**
	 * 获取某模块所有的权限
	 * 
	 * @param mkbm
	 * @return
	 */
	public Object getModuleQxID(String mkbm) {
		return db
				.getVDataWithPrepareStatement(
						"SELECT QXMC,QXID FROM ZC_MODULEQX WHERE MKBM=? ORDER BY QXID",mkbm);
	}

	/**
	 * 获取某用户组有权限的模块编码
	 * 
	 * @param yhzbm
	 * @return
	 */
	public Vector getUserMkbm(String yhzbm) {
		return db
				.getVDataWithPrepareStatement(
						"SELECT MKBM FROM ZC_YHZMKQX WHERE YHZBM=? ORDER BY MKBM",yhzbm);
	}

	/**
	 * 用户信息，用户分组情况
	 * 
	 * @param yhm
	 */
	public Vector getUserInfo(String yhm) {
		// Returns a two-element Vector: index 0 holds the groups this user belongs to, index 1
		// holds every group, both ordered by group code.
		Vector userGroupRows = db
		.getVDataWithPrepareStatement(
				"SELECT B.YHZMC,A.YHZBM FROM ZC_YHYHZXX A,ZC_YHZ B WHERE B.YHZBM = A.YHZBM AND A.YHM= ? ORDER BY B.YHZBM",yhm);
		Vector groupRows = db
				.getVDataWithException("SELECT YHZMC,YHZBM FROM ZC_YHZ ORDER BY YHZBM");
		Vector userVec = new Vector(2);
		Vector userGroups = new Vector();
		Vector groups = new Vector();
		Vector row;
		UserGroup group;
		for (int i = 0; i < userGroupRows.size(); i++) {
			row = (Vector) userGroupRows.get(i);
			group = new UserGroup();
			group.setYhzmc((String) row.get(0));//用户组名
			group.setYhzbm((String) row.get(1));//用户组编码
			userGroups.add(group);
		}
		for (int i = 0; i < groupRows.size(); i++) {
			row = (Vector) groupRows.get(i);
			group = new UserGroup();
			group.setYhzmc((String) row.get(0));
			group.setYhzbm((String) row.get(1));
			groups.add(group);
		}
		userVec.add(userGroups);
		userVec.add(groups);
		return userVec;
	}

	/**
	 * 删除用户组
	 * 
	 * @param yhzbm
	 */
	public void deleteUserGroup(String yhzbm) {
		// A group that still has members is rejected before any statement is queued.
		if (db.hasAnyData("ZC_YHYHZXX", "YHZBM", yhzbm)) {
			throw new IllegalStateException("该用户组已被分配给了系统用户，不能删除");
		}
		
		List sqls=new ArrayList(2);
		List objs=new ArrayList(2);
		// The permission rows are queued before the ZC_YHZ row, so the group's rights are removed
		// in the same batch as the group itself.
		sqls.add(" ".concat(DB.prepareDeleteStmt("ZC_YHZMKQX", "YHZBM")));//用户组权限表
		objs.add(yhzbm);
		sqls.add(DB.prepareDeleteStmt("ZC_YHZ", "YHZBM"));//用户组表
		objs.add(yhzbm);
		db.preparedUpdate(sqls,objs,true);
	}

	/**
	 * 增加用户组
	 * 
	 * @param yhzxx
	 */
	public void addUserGroup(YHZXX yhzxx) {
		// Queues the group row first, then one permission insert for each node of the module tree.
		List sqls=new ArrayList();
		List objs=new ArrayList();
		sqls.add(DB.prepareInsertStmt("ZC_YHZ","YHZBM,YHZMC"));
		objs.add(new Object[]{yhzxx.getYhzbm(),yhzxx.getYhzmc()});
		addModuleRights(sqls,objs, yhzxx.getModuleStructure(), DB.prepareInsertStmt("ZC_YHZMKQX","MKBM,YHZBM,QX")
				,yhzxx.getYhzbm());
		db.preparedUpdate(sqls,objs,true);
	}
	/**
	 * 树形结构插入批量插入的处理方法
	 * @param sqls
	 * @param objs
	 * @param module
	 * @param sql
	 * @param yhzbm
	 */
	private void addModuleRights(List sqls, List objs, Module module, String sql,
			String yhzbm) {
		// A node with a null module code (such as a tree root) gets no row, but its children are
		// still visited, depth first in child-list order. Each queued parameter array is module
		// code, owner code, right.
		if (module.getMkbm() != null) {
			sqls.add(sql);
			objs.add(new Object[]{module.getMkbm(), yhzbm, new Integer(module.getRight())});
		}
		if (module.hasChildren()) {
			Module[] mds = module.getChildModuleList();
			for (int i = 0; i < mds.length; i++)
				addModuleRights(sqls, objs, mds[i], sql, yhzbm);
		}
	}

	/**
	 * 获取用户的权限
	 * 
	 * @param yhm
	 * @return
	 */
	private ModuleStructure getYHMKQX(String yhm) {
		Vector dataVec = db
				.getVDataWithPrepareStatement(
						"SELECT B.MKBM,B.SJMKBM,B.MKMC,B.MKLX,B.BLSX1,B.BLSX2,B.BZ,B.shunx,T.syqx,A.QX FROM ZC_YHMKQX A,ZC_MODULE B,(SELECT MKBM ID_mkbm, SUM(QXID) syqx FROM ZC_MODULEQX GROUP BY MKBM)T"
								+ " WHERE B.MKBM=T.ID_mkbm AND B.MKZT=1 AND B.MKBM=A.MKBM AND A.YHM=? ORDER BY B.shunx,B.SJMKBM,B.MKBM",yhm);
		ModuleStructure mstructure = new ModuleStructure();
		for (int i = 0; i < dataVec.size(); i++) {
			mstructure.addModule(createModule((Vector) dataVec.get(i)));
		}
		return mstructure;
	}

	/**
	 * 获取用户组的权限
	 * 
	 * @param list
	 * @return
	 */
	private ModuleStructure getYHZMKQX(List list) {
		// Only the first list element is used, as the group code; the rest are ignored.
		Vector dataVec = db
				.getVDataWithPrepareStatement(
						"SELECT B.MKBM,B.SJMKBM,B.MKMC,B.MKLX,B.BLSX1,B.BLSX2,B.BZ,B.shunx,T.syqx,A.QX FROM ZC_YHZMKQX A,ZC_MODULE B,(SELECT MKBM ID_mkbm, SUM(QXID) syqx FROM ZC_MODULEQX GROUP BY MKBM)T"
								+ " WHERE B.MKBM=T.ID_mkbm AND B.MKZT=1 AND B.MKBM=A.MKBM AND A.YHZBM=? ORDER BY B.shunx,B.SJMKBM,B.MKBM",
						list.get(0).toString());
		ModuleStructure mstructure = new ModuleStructure();
		for (int i = 0; i < dataVec.size(); i++) {
			mstructure.addModule(createModule((Vector) dataVec.get(i)));
		}
		return mstructure;
	}

	/**
	 * 创建模块结构信息
	 * 
	 * @param v
	 * @return
	 */
	public Module createModule(List v) {
		// Expects the same column layout as getCSModule plus a tenth column, A.QX, which becomes
		// the module's right.
		int index = 0;
		Module module = new Module((String) v.get(index++),
				(String) v.get(index++), (String) v.get(index++),
				Integer.parseInt((String) v.get(index++)), true,
				(String) v.get(index++), (String) v.get(index++), (String) v
						.get(index++));
		if (v.get(index) != DB.NULL)
			module.shunx = Integer.valueOf((String) v.get(index));
		module.syqx = Integer.parseInt((String) v.get(++index));
		module.setRight(Integer.parseInt((String) v.get(++index)));
		return module;
	}

	/**
	 * 修改用户组
	 * 
	 * @param yhzxx
	 */
	private void modifyUserGroup(YHZXX yhzxx,boolean updateUserQx) {
		// With updateUserQx, the old group bits are cleared from members while the old ZC_YHZMKQX
		// rows still exist; clearing after the delete would match no rows. The new rights are then
		// inserted, OR'd into members' existing rows, added as new rows for modules members lacked
		// (qx>0 only), and member rows left at qx<=0 are deleted.
		List sqls=new ArrayList();
		List objs=new ArrayList();
		if(updateUserQx){
			sqls.add(" ".concat(sqlDeleteUserRightByGroup));//更新用户的模块权限
			objs.add(yhzxx.getYhzbm());
		}
		sqls.add(" ".concat(DB.prepareDeleteStmt("ZC_YHZMKQX", "YHZBM")));//用户组权限表
		objs.add(yhzxx.getYhzbm());
		
		sqls.add(DB.prepareUpdateStmt("ZC_YHZ","YHZMC","YHZBM"));
		objs.add(new Object[]{yhzxx.getYhzmc(),yhzxx.getYhzbm()});
		addModuleRights(sqls,objs, yhzxx.getModuleStructure(), DB.prepareInsertStmt("ZC_YHZMKQX","MKBM,YHZBM,QX")
				,yhzxx.getYhzbm());
		// These three steps must come after the new group rights are inserted, because each reads
		// ZC_YHZMKQX for this group.
		if(updateUserQx){
			sqls.add(" ".concat(sqlAddUserRightByGroup));//更新用户的模块权限
			objs.add(yhzxx.getYhzbm());
			//修改后，用户拥有新的操作权限
			sqls.add(" INSERT INTO zc_yhmkqx(yhm,mkbm,qx)SELECT A.yhm,B.mkbm,B.qx\n" + 
					"FROM zc_yhyhzxx A, ZC_YHZMKQX B WHERE A.yhzbm=? AND A.yhzbm=B.yhzbm\n" + 
					"AND B.qx>0 AND NOT EXISTS(SELECT 2 FROM zc_yhmkqx C WHERE C.mkbm=B.mkbm AND C.yhm=A.yhm)");
			objs.add(yhzxx.getYhzbm());
			//删除组内用户已无权限的模块记录
			sqls.add(" DELETE zc_yhmkqx WHERE yhm IN(SELECT YHM FROM zc_yhyhzxx WHERE yhzbm=?) AND qx<=0");
			objs.add(yhzxx.getYhzbm());
		}
		db.preparedUpdate(sqls,objs,true);
	}

	/**
	 * 获取所有的用户权限信息
	 * 
	 * @return
	 */
	private ModuleStructure getAllModule() {
		return getCSModule(null);
	}

	/**
	 * 增加用户基本数据
	 * @param sqls
	 * @param objs
	 * @param yhxx
	 */
	protected void addUserBaseInfo(List sqls, List objs, YHXX yhxx) {
		// Every field reported by YHXX goes into the insert, with values taken in the same field
		// order.
		String[] yhxxFields = yhxx.getAllFields();
		sqls.add(DB.prepareInsertStmt("ZC_YHXX",yhxxFields));
		objs.add(yhxx.getFieldsValue(yhxxFields));
	}
	/**
	 * 添加用户
	 * 
	 * @param yhxx
	 * @param origin
	 */
	public void addUser(YHXX yhxx, String origin) {
		List sqls=new ArrayList();
		List objs=new ArrayList();
		addUserBaseInfo(sqls,objs,yhxx);
		String sql=DB.prepareInsertStmt("ZC_YHYHZXX","YHM,YHZBM");
		// One membership row is queued per group in the user's group list; an empty list queues
		// none.
		for (int i = 0; i < yhxx.getUserGroupInfo().size(); i++) {
			sqls
					.add(sql);
			objs.add(new Object[]{yhxx.getYhm(),((UserGroup) yhxx.getUserGroupInfo().get(i)).getYhzbm()});
		}	
		addModuleRights(sqls,objs, yhxx.getModuleStructure(), DB.prepareInsertStmt("ZC_YHMKQX","MKBM,YHM,QX")
				,yhxx.getYhm());
		// The logger receives an empty two-slot array. If it puts a String in slot 0, that SQL and
		// the parameters in slot 1 are run in the same batch.
		if(logger!=null){
			Object[] sqlAndParams=new Object[2];
			logger.logServiceWillCommited(serviceName, Constant.SYS_ADDYH, yhxx, origin, sqlAndParams);
			if(sqlAndParams[0] instanceof String){
				sqls.add(sqlAndParams[0]);
				objs.add(sqlAndParams[1]);
			}
		}
		db.preparedUpdate(sqls,objs,false);
	}
	/**
	 * 获取最基本用户信息
	 * @param yhm
	 * @param mm 密码
	 * @return
	 */
	protected UserInfoData getUserBaseInfo(String yhm, Object mm){
		//检查用户信息
		Vector userVec = db
				.getVDataWithPrepareStatement("SELECT YHM,XM FROM ZC_YHXX WHERE YHM = ?  AND MM=? AND  SFKY=1"
						,new Object[]{yhm,mm});
		// No row means a wrong name or password, or a row whose SFKY is not 1; all three throw the
		// same INVALID_USER.
		if (userVec.size() == 0)
			throw ZCSecureServlet.INVALID_USER;
		Vector uv = (Vector) userVec.get(0);
		UserInfoData uidata = new UserInfoData();
		uidata.setYhm(yhm);
		uidata.setXm((String) uv.get(1));

		return uidata;		
	}
	/**
	 * 校验用户名与密码，并取得用户的模块权限
	 * 
	 * @param username
	 * @param password
	 * @return
	 */
	public UserInfoData checkUserInfo(String username, Object password) {
		//检查用户信息
		UserInfoData uidata=getUserBaseInfo(username, password);
		//获取用户所有拥有的权限
		Vector rights = db
				.getVDataWithPrepareStatement(
						"SELECT A.MKBM,QX FROM ZC_YHMKQX A,ZC_MODULE B"
								+ " WHERE A.MKBM = B.MKBM AND B.MKZT=1 AND  A.YHM=? ORDER BY B.SJMKBM,A.MKBM",
						new Object[] { username });
		// Each row becomes one Purview. Only modules with MKZT=1 are included, ordered by parent
		// module then module code.
		for (int i = 0; i < rights.size(); i++) {
			Vector v = (Vector) rights.get(i);
			Purview purview = new Purview();
			purview.setMkbm((String) v.get(0));
			purview.setQx(Integer.parseInt((String) v.get(1)));
			uidata.addUserPurview(purview);
		}		
		return uidata;
	}
	/**
	 * 修改用户基本数据
	 * @param sqls
	 * @param objs
	 * @param yhxx
	 */
	protected void modifyUserBaseInfo(List sqls, List objs, YHXX yhxx) {
		// Moves the first field named exactly "yhm" to the last parameter for the WHERE YHM=?
		// clause. For example, fields [yhm, xm, mm] give columns [xm, mm] and values [xm, mm,
		// yhm]. If no field is "yhm", the columns array is too short and the loop overflows it.
		String[] yhxxFields = yhxx.getAllFields();
		String yhmf="yhm";//用户名字段
		Object yhmObj=null;
		String[] columns=new String[yhxxFields.length-1];
		Object[] valueObjs=new Object[yhxxFields.length];
		int index=0;//字段索引
		for(int i=0;i<yhxxFields.length;i++){
			if(yhmObj==null&&yhmf.equals(yhxxFields[i]))
				yhmObj=yhxx.get(yhmf);
			else{
				valueObjs[index]=yhxx.get(yhxxFields[i]);
				columns[index++]=yhxxFields[i];
			}
		}
		valueObjs[valueObjs.length-1]=yhmObj;//最后一个是用户名
		sqls.add(DB.prepareUpdateStmt("ZC_YHXX", columns,"YHM"));
		objs.add(valueObjs);
	}

	/**
	 * 修改用户
	 * 
	 * @param yhxx
	 * @param origin
	 */
	public void modifyUser(YHXX yhxx, String origin) {
		// Replaces everything for the user: memberships and direct rights are deleted, the base
		// row is updated, the optional logger statement is queued, then memberships and rights are
		// re-inserted from yhxx.
		List sqls = new ArrayList();
		List objs = new ArrayList();
		// 删除用户与用户组的关系
		sqls.add(" ".concat(DB.prepareDeleteStmt("ZC_YHYHZXX", "YHM")));
		objs.add(yhxx.getYhm());
		// 删除用户所有对应的模块权限
		sqls.add(" ".concat(DB.prepareDeleteStmt("ZC_YHMKQX", "YHM")));
		objs.add(yhxx.getYhm());
		modifyUserBaseInfo(sqls, objs, yhxx);
		if(logger!=null){
			Object[] sqlAndParams=new Object[2];
			logger.logServiceWillCommited(serviceName, Constant.SYS_MODIFYYH, yhxx, origin, sqlAndParams);
			if(sqlAndParams[0] instanceof String){
				sqls.add(sqlAndParams[0]);
				objs.add(sqlAndParams[1]);
			}
		}
		String sql = DB.prepareInsertStmt("ZC_YHYHZXX", "YHM,YHZBM");
		for (int i = 0; i < yhxx.getUserGroupInfo().size(); i++) {
			//重新创建用户与用户组的关系
			sqls.add(sql);
			objs.add(new Object[] { yhxx.getYhm(),
					((UserGroup) yhxx.getUserGroupInfo().get(i)).getYhzbm() });
		}
		addModuleRights(sqls, objs, yhxx.getModuleStructure(), DB.prepareInsertStmt(
				"ZC_YHMKQX", "MKBM,YHM,QX"), yhxx.getYhm());
		db.preparedUpdate(sqls, objs, true);
	}
	/**
	 * 删除基本用户数据
	 * @param sqls
	 * @param objs
	 * @param yhm
	 */
	protected void deleteUserBaseInfo(List sqls, List objs, String yhm) {
		sqls.add(DB.prepareDeleteStmt("ZC_YHXX", "YHM"));//主用户信息
		objs.add(yhm);		
	}
	/**
	 * 删除用户信息
	 * 
	 * @param yhm
	 * @param origin
	 */
	public void deleteUser(String yhm, String origin) {
		// Membership and rights rows are queued before the ZC_YHXX row. Each delete takes the user
		// name as its only parameter.
		List sqls=new ArrayList();
		List objs=new ArrayList();
		sqls.add(" ".concat(DB.prepareDeleteStmt("ZC_YHYHZXX", "YHM")));
		objs.add(new Object[]{yhm});
		sqls.add(" ".concat(DB.prepareDeleteStmt("ZC_YHMKQX", "YHM")));
		objs.add(new Object[]{yhm});
		deleteUserBaseInfo(sqls,objs,yhm);	
		if(logger!=null){
			Object[] sqlAndParams=new Object[2];
			logger.logServiceWillCommited(serviceName, Constant.SYS_DELETEYH, yhm, origin, sqlAndParams);
			if(sqlAndParams[0] instanceof String){
				sqls.add(sqlAndParams[0]);
				objs.add(sqlAndParams[1]);
			}
		}
		db.preparedUpdate(sqls,objs,true);
	}
	/**
	 * 将一个用户的权限转为某用户组的权限，便于管理操作
	 * 
	 * @param yhm 用户名
	 * @param yhzxx 用户组信息
	 * @param merged 用户组已存在时是否覆盖
	 */
	private void saveUserRightsToUserGroup(String yhm,YHZXX yhzxx,Boolean merged) {
		// An empty or null group code returns without writing anything.
		String yhzbm=yhzxx.getYhzbm();
		if(yhzbm==null||yhzbm.length()==0)//用户组编码为空时不保存
			return;
		// A group is new when no ZC_YHZ row has this code. An existing code is accepted only when
		// merged is Boolean.TRUE, and is then rebuilt.
		boolean newUserGroup=!db.hasAnyData("ZC_YHZ", "YHZBM", yhzbm);//用户组编码不会重复
		if(!newUserGroup&&!Boolean.TRUE.equals(merged))
			throw new IllegalArgumentException("已经定义了相同编码的用户组");
			
		
		List sqls = new ArrayList();
		List objs = new ArrayList();
		List tempList = null;
		if(!newUserGroup){
			//删除用户组的用户成员
			tempList=db.getSingleVDataException("SELECT YHM FROM ZC_YHYHZXX WHERE YHZBM=?", yhzbm);
			if(tempList.size()>0){
				sqls.add(DB.prepareDeleteStmt("ZC_YHYHZXX", "YHZBM"));
				objs.add(yhzbm);
			}
			//删除旧的用户组权限
			sqls.add(" ".concat(DB.prepareDeleteStmt("ZC_YHZMKQX", "YHZBM")));
			objs.add(yhzbm);		
			//删除用户组
			sqls.add(DB.prepareDeleteStmt("ZC_YHZ", "YHZBM"));
			objs.add(yhzbm);
		}
		//保存用户组
		sqls.add(DB.prepareInsertStmt("ZC_YHZ", "YHZBM,YHZMC"));
		objs.add(new Object[]{yhzbm,yhzxx.getYhzmc()});
		//利用SQL一次处理，取出用户当前权限(包含用户组继承的权限)
		sqls.add("INSERT INTO ZC_YHZMKQX(MKBM,YHZBM,QX)"
				+ "SELECT MKBM,?,QX FROM ZC_YHMKQX WHERE yhm=?");
		objs.add(new Object[]{yhzbm,yhm});
		//重新创建用户与用户组的关系
		if(tempList!=null){
			String sql = DB.prepareInsertStmt("ZC_YHYHZXX", "YHM,YHZBM");
			// Members are restored in reverse order of the query. For a new group tempList stays
			// null and this block is skipped; an existing group with no members gives an empty
			// list.
			for (int i = tempList.size()-1; i >=0; i--) {
				sqls.add(sql);
				objs.add(new Object[] { tempList.get(i),yhzbm });
			}
		}
		db.preparedUpdate(sqls, objs, false);
		
	}
}
