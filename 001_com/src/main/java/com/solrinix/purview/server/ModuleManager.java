package com.solrinix.purview.server;

import com.zaldeza.frame.server.ServiceLog;
import com.solrinix.dbvisit.DB;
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
	protected DB db;
	protected String sqlDeleteUserRightByGroup;//按用户组撤消用户权限的sql
	protected String sqlAddUserRightByGroup="UPDATE zc_yhmkqx SET qx=zc_yhmkqx.qx|B.qx\n" + 
			"FROM zc_yhyhzxx A, ZC_YHZMKQX B WHERE A.yhzbm=? AND A.yhzbm=B.yhzbm\n" + 
			"AND zc_yhmkqx.yhm=A.yhm AND zc_yhmkqx.mkbm=B.mkbm";
	private ServiceLog logger;
	private String serviceName;
	/** 基本数据（用户名、用户组，用户最终权限）的查询语句，按表名 */
	private static final Map<String, String> BASIC_DATA_SQL = Map.of(
			"ZC_YHXX", "SELECT YHM,XM FROM ZC_YHXX ORDER BY YHM",
			"ZC_YHZ", "SELECT YHZBM,YHZMC FROM ZC_YHZ ORDER BY YHZBM",
			"ZC_YHMKQX", "SELECT YHM,MKBM,QX FROM ZC_YHMKQX ORDER BY YHM,MKBM");
	

	public ModuleManager(DB db, String serviceName, ServiceLog logger) {
		this(db);
		this.logger = logger;
		this.serviceName = serviceName;
	}
	public ModuleManager(DB db) {
		this.db = db;
		String s=db.getPool().getProperty("sqlDeleteUserRightByGroup");
		if(s==null||s.trim().length()==0){
			//未配置时使用默认语句
			s="UPDATE zc_yhmkqx SET qx=zc_yhmkqx.qx&~B.qx\n" + 
					"FROM zc_yhyhzxx A, ZC_YHZMKQX B WHERE A.yhzbm=? AND A.yhzbm=B.yhzbm\n" + 
					"AND zc_yhmkqx.yhm=A.yhm AND zc_yhmkqx.mkbm=B.mkbm";
		}
		sqlDeleteUserRightByGroup=s;
		s=db.getPool().getProperty("sqlAddUserRightByGroup");
		if(s==null||s.trim().length()==0){
			//未配置时使用默认语句
			s="UPDATE zc_yhmkqx SET qx=zc_yhmkqx.qx|B.qx\n" + 
					"FROM zc_yhyhzxx A, ZC_YHZMKQX B WHERE A.yhzbm=? AND A.yhzbm=B.yhzbm\n" + 
					"AND zc_yhmkqx.yhm=A.yhm AND zc_yhmkqx.mkbm=B.mkbm";
		}
		sqlAddUserRightByGroup=s;
	}

	public Object manageOperation(int operationid, Object obj, Object data) throws Exception {
		Object[] objs=(Object[])(obj instanceof Object[]? obj:null);
		int blsx1=(objs!=null&&objs[0] instanceof Integer)? ((Integer)objs[0]).intValue():-1;
		Object result = null;
		switch (operationid) {

		case 6: // 获取权限信息
			result = getAllModule();
			break;
		case 7:
			addUserGroup((YHZXX) objs[0]);
			break;
		case 8:
			modifyUserGroup((YHZXX) objs[0],(Boolean)objs[1]);
			break;
		case 9:
			deleteUserGroup((String) obj);
			break;
		case 10:
			result = getYHZMKQX((Vector) obj);
			break;
		case 11:
			result = getUserInfo((String) obj);
			break;
		case 12:
			result = getUserMkbm((String) obj);
			break;
		case 13:
			addUser((YHXX) obj, data.toString());
			break;
		case 14:
			modifyUser((YHXX) obj, data.toString());
			break;
		case 15:
			deleteUser((String) obj, data.toString());
			break;
		case 16:
			result = getYHMKQX((String) obj);
			break;
		case 17:
			result = getCSModule((String) obj);
			break;
		case 22://获得模块权限
			result = getModuleQxID((String) obj);
			break;
		case 23://获取授予某模权限的用户组
			result = getUsergroup((String) obj);
			break;
		case 24://获取授予某模块权限的用户
			result = getUser((String) obj);
			break;
		case 25://为用户组添加某模块的权限
			addUsergroupQx((String)objs[0],(String)objs[1],
					(String)objs[2]);
			break;
		case 26://用户组撤消某模块的权限
			delUsergroupQx((String)objs[0],(String)objs[1],
					(String)objs[2]);			
			break;
		case 27://为用户添加某模块的权限
			addUserQx((String)objs[0],(String)objs[1],
					(String)objs[2]);
			break;
		case 28://为用户撤消某模块的权限
			delUserQx((String)objs[0],(String)objs[1],
					(String)objs[2]);
			break;
		case 29://以新建状态添加某一模块对某些用户组的权限
			addModUsergroup((String)objs[0],(String)objs[1],(String)objs[2]);
			break;
		case 30://以新建状态添加某一模块对某些用户的权限
			addModUser((String)objs[0],(String)objs[1],
					(String)objs[2]);
			break;
		case 31://将某一模块对某些用户组的权限设为新建状态
			delModUsergroup((String)objs[0],(String)objs[1]);
			break;
		case 32://将某一模块对某些用户的权限设为新建状态
			delModUser((String)objs[0], 
					(String)objs[1]);
			break;
		case 3://获得基本数据 （用户名、用户组，用户最终权限），按表名取服务端的语句
			String basicDataSql = BASIC_DATA_SQL.get(String.valueOf(obj).toUpperCase());
			if (basicDataSql == null)
				throw new IllegalArgumentException("没有基本数据 " + obj);
			result = db
			.getVDataWithException(basicDataSql);
			break;
		case 33:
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
		boolean needFilter=kfxtModZt!=null&&kfxtModZt.length()>0; 
		StringBuffer buffer = new StringBuffer(
				"SELECT B.MKBM,B.SJMKBM,B.MKMC,B.MKLX,B.BLSX1,B.BLSX2,B.BZ,B.shunx,T.syqx FROM ZC_MODULE B,"
						+ "(SELECT MKBM ID_mkbm, SUM(QXID) syqx FROM ZC_MODULEQX GROUP BY MKBM)T WHERE B.MKBM=T.ID_mkbm AND B.MKZT=1");
		if (needFilter) {
			buffer.append(" AND B.MKLX=?");
		}
		buffer.append(" ORDER BY B.shunx,B.SJMKBM,B.MKBM");
		String condition = buffer.toString();
		Vector data = db.getVDataWithPrepareStatement(condition,
				needFilter?new Object[] { kfxtModZt }:null);
		Module[] moduleTemp = new Module[data.size()];
		for (int i = 0; i < data.size(); i++) {
			Vector v = (Vector) data.get(i);
			int index = 0;
			moduleTemp[i] = new Module((String) v.get(index++),
					(String) v.get(index++), (String) v
							.get(index++), Integer
							.parseInt((String) v.get(index++)),
					true, (String) v.get(index++), (String) v
							.get(index++),(String) v
							.get(index++));
			if (v.get(index) != DB.NULL)
				moduleTemp[i].shunx = Integer
						.valueOf((String) v.get(index));
			moduleTemp[i].syqx = Integer.parseInt((String) v
					.get(++index));
			moduledata.addModule(moduleTemp[i]);
		}
		return moduledata;
	}

/**
 * 将某一模块对某用户组的权限设为新建状态
 * @param mkbm
 * @param yhzbm
 */
	public void delModUsergroup(String mkbm, String yhzbm) {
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
		Vector v = db
				.getVDataWithPrepareStatement(
						"SELECT MKBM FROM ZC_YHZMKQX WHERE YHZBM=? ORDER BY MKBM",yhzbm);
		return v;
	}

	/**
	 * 用户信息，用户分组情况
	 * 
	 * @param yhm
	 */
	public Vector getUserInfo(String yhm) {
		Vector userTemp = db
		.getVDataWithPrepareStatement(
				"SELECT B.YHZMC,A.YHZBM FROM ZC_YHYHZXX A,ZC_YHZ B WHERE B.YHZBM = A.YHZBM AND A.YHM= ? ORDER BY B.YHZBM",yhm);
		Vector grouptemp = db
				.getVDataWithException("SELECT YHZMC,YHZBM FROM ZC_YHZ ORDER BY YHZBM");
		Vector userVec = new Vector(2);
		Vector userTemp2 = new Vector();
		Vector grouptemp2 = new Vector();
		Vector sv;
		UserGroup ui;
		for (int i = 0; i < userTemp.size(); i++) {
			sv = (Vector) userTemp.get(i);
			ui = new UserGroup();
			ui.setYhzmc((String) sv.get(0));//用户组名
			ui.setYhzbm((String) sv.get(1));//用户组编码
			userTemp2.add(ui);
		}
		for (int i = 0; i < grouptemp.size(); i++) {
			sv = (Vector) grouptemp.get(i);
			ui = new UserGroup();
			ui.setYhzmc((String) sv.get(0));
			ui.setYhzbm((String) sv.get(1));
			grouptemp2.add(ui);
		}
		userVec.add(userTemp2);
		userVec.add(grouptemp2);
		return userVec;
	}

	/**
	 * 删除用户组
	 * 
	 * @param yhzbm
	 */
	public void deleteUserGroup(String yhzbm) {
		if (db.hasAnyData("ZC_YHYHZXX", "YHZBM", yhzbm)) {
			throw new IllegalStateException("该用户组已被分配给了系统用户，不能删除");
		}
		
		List sqls=new ArrayList(2);
		List objs=new ArrayList(2);
		sqls.add(" ".concat(DB.prepareDeleteStmt("ZC_YHZMKQX", "YHZBM")));//用户组权限表
		objs.add(yhzbm);
		sqls.add(DB.prepareDeleteStmt("ZC_YHZ", "YHZBM"));//用户组表
		objs.add(yhzbm);
		db.preparedUpdate(sqls,objs,true);
	}

	/**
	 * 增加用户组
	 * 
	 * @param yhzm
	 */
	public void addUserGroup(YHZXX yhzm) {
		List sqls=new ArrayList();
		List objs=new ArrayList();
		sqls.add(DB.prepareInsertStmt("ZC_YHZ","YHZBM,YHZMC"));
		objs.add(new Object[]{yhzm.getYhzbm(),yhzm.getYhzmc()});
		creatObject(sqls,objs, yhzm.getModuleStructure(), DB.prepareInsertStmt("ZC_YHZMKQX","MKBM,YHZBM,QX")
				,yhzm.getYhzbm());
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
	private void creatObject(List sqls, List objs, Module module, String sql,
			String yhzbm) {
		if (module.getMkbm() != null) {
			sqls.add(sql);
			objs.add(new Object[]{module.getMkbm(), yhzbm, new Integer(module.getRight())});
		}
		if (module.hasChildren()) {
			Module[] mds = module.getChildModuleList();
			for (int i = 0; i < mds.length; i++)
				creatObject(sqls, objs, mds[i], sql, yhzbm);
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
	 * @param yhzm
	 */
	private void modifyUserGroup(YHZXX yhzm,boolean updateUserQx) {
		List sqls=new ArrayList();
		List objs=new ArrayList();
		if(updateUserQx){
			sqls.add(" ".concat(sqlDeleteUserRightByGroup));//更新用户的模块权限
			objs.add(yhzm.getYhzbm());
		}
		sqls.add(" ".concat(DB.prepareDeleteStmt("ZC_YHZMKQX", "YHZBM")));//用户组权限表
		objs.add(yhzm.getYhzbm());
		
		sqls.add(DB.prepareUpdateStmt("ZC_YHZ","YHZMC","YHZBM"));
		objs.add(new Object[]{yhzm.getYhzmc(),yhzm.getYhzbm()});
		creatObject(sqls,objs, yhzm.getModuleStructure(), DB.prepareInsertStmt("ZC_YHZMKQX","MKBM,YHZBM,QX")
				,yhzm.getYhzbm());
		if(updateUserQx){
			sqls.add(" ".concat(sqlAddUserRightByGroup));//更新用户的模块权限
			objs.add(yhzm.getYhzbm());
			//修改后，用户拥有新的操作权限
			sqls.add(" INSERT INTO zc_yhmkqx(yhm,mkbm,qx)SELECT A.yhm,B.mkbm,B.qx\n" + 
					"FROM zc_yhyhzxx A, ZC_YHZMKQX B WHERE A.yhzbm=? AND A.yhzbm=B.yhzbm\n" + 
					"AND B.qx>0 AND NOT EXISTS(SELECT 2 FROM zc_yhmkqx C WHERE C.mkbm=B.mkbm AND C.yhm=A.yhm)");
			objs.add(yhzm.getYhzbm());
			//删除组内用户已无权限的模块记录
			sqls.add(" DELETE zc_yhmkqx WHERE yhm IN(SELECT YHM FROM zc_yhyhzxx WHERE yhzbm=?) AND qx<=0");
			objs.add(yhzm.getYhzbm());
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
		String[] yhxxFields = yhxx.getAllFields();
		sqls.add(DB.prepareInsertStmt("ZC_YHXX",yhxxFields));
		objs.add(yhxx.getFieldsValue(yhxxFields));
	}
	/**
	 * 添加用户
	 * 
	 * @param yhxx
	 * @param orign
	 */
	public void addUser(YHXX yhxx, String orign) {
		List sqls=new ArrayList();
		List objs=new ArrayList();
		addUserBaseInfo(sqls,objs,yhxx);
		String sql=DB.prepareInsertStmt("ZC_YHYHZXX","YHM,YHZBM");
		for (int i = 0; i < yhxx.getUserGroupInfo().size(); i++) {
			sqls
					.add(sql);
			objs.add(new Object[]{yhxx.getYhm(),((UserGroup) yhxx.getUserGroupInfo().get(i)).getYhzbm()});
		}	
		creatObject(sqls,objs, yhxx.getModuleStructure(), DB.prepareInsertStmt("ZC_YHMKQX","MKBM,YHM,QX")
				,yhxx.getYhm());
		if(logger!=null){
			Object[] sql2=new Object[2];
			logger.logServiceWillCommited(serviceName, 13, yhxx, orign, sql2);
			if(sql2[0] instanceof String){
				sqls.add(sql2[0]);
				objs.add(sql2[1]);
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
		Vector quxian = db
				.getVDataWithPrepareStatement(
						"SELECT A.MKBM,QX FROM ZC_YHMKQX A,ZC_MODULE B"
								+ " WHERE A.MKBM = B.MKBM AND B.MKZT=1 AND  A.YHM=? ORDER BY B.SJMKBM,A.MKBM",
						new Object[] { username });
		for (int i = 0; i < quxian.size(); i++) {
			Vector v = (Vector) quxian.get(i);
			Purview q = new Purview();
			q.setMkbm((String) v.get(0));
			q.setQx(Integer.parseInt((String) v.get(1)));
			uidata.addUserPurview(q);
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
	 * @param orign
	 */
	public void modifyUser(YHXX yhxx, String orign) {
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
			Object[] sql2=new Object[2];
			logger.logServiceWillCommited(serviceName, 14, yhxx, orign, sql2);
			if(sql2[0] instanceof String){
				sqls.add(sql2[0]);
				objs.add(sql2[1]);
			}
		}
		String sql = DB.prepareInsertStmt("ZC_YHYHZXX", "YHM,YHZBM");
		for (int i = 0; i < yhxx.getUserGroupInfo().size(); i++) {
			//重新创建用户与用户组的关系
			sqls.add(sql);
			objs.add(new Object[] { yhxx.getYhm(),
					((UserGroup) yhxx.getUserGroupInfo().get(i)).getYhzbm() });
		}
		creatObject(sqls, objs, yhxx.getModuleStructure(), DB.prepareInsertStmt(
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
	 * @param orign
	 */
	public void deleteUser(String yhm, String orign) {
		List sqls=new ArrayList();
		List objs=new ArrayList();
		sqls.add(" ".concat(DB.prepareDeleteStmt("ZC_YHYHZXX", "YHM")));
		objs.add(new Object[]{yhm});
		sqls.add(" ".concat(DB.prepareDeleteStmt("ZC_YHMKQX", "YHM")));
		objs.add(new Object[]{yhm});
		deleteUserBaseInfo(sqls,objs,yhm);	
		if(logger!=null){
			Object[] sql2=new Object[2];
			logger.logServiceWillCommited(serviceName, 15, yhm, orign, sql2);
			if(sql2[0] instanceof String){
				sqls.add(sql2[0]);
				objs.add(sql2[1]);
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
		String yhzbm=yhzxx.getYhzbm();
		if(yhzbm==null||yhzbm.length()==0)//用户组编码为空时不保存
			return;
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
			for (int i = tempList.size()-1; i >=0; i--) {
				sqls.add(sql);
				objs.add(new Object[] { tempList.get(i),yhzbm });
			}
		}
		db.preparedUpdate(sqls, objs, false);
		
	}
}
