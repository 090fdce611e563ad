/*
 * Handles client requests for inbound documents (cprkd), their detail lines (cprkdmx), barcode
 * rows (crkdjwltm) and job rows (cprkzl). manageOperation unpacks an Object[] whose first element
 * is a function code and routes by operation number to maintainRkd, maintainCprkdmx,
 * maintainCprkzl, the generateRkzl overloads, autoGenerateRkzl or generateCkzlForCprkd, each
 * inside a monitor on a string literal or an interned table name. Most write paths build a
 * statement list and a matching parameter list, then run them with a single db.preparedUpdate
 * call. Some branches first call HandService or JkglManager for JSON replies and throw a
 * RuntimeException when the reply reports failure, before anything is written.
 */
package com.ralvolor.wms.cpgl.server;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.zaldeza.frame.server.PublicManager;
import com.ralvolor.wms.bbgl.server.CpbbManager;
import com.ralvolor.wms.cpgl.data.Cprkzl;
import com.ralvolor.wms.cpgl.data.WlRkzlItem;
import com.ralvolor.wms.jkgl.server.JkglManager;
import com.ralvolor.wms.server.HandService;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.util.SerialNumber;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CprkglManager implements OperationInterface, SysConstant {

	/**
	 * Main store, used by every method in this class.
	 */
	private final DB db;
	/**
	 * Used only when a finish is reversed, where it is handed to JkglManager together with db.
	 */
	private final DB erpdb;
	
	public CprkglManager(DB db, DB erpdb) {
		this.db = db;
		this.erpdb = erpdb;
	}
	
	/**
	 * @param arg 客户端传过来的要处理的数据
	 */
	public Object manageOperation(int operation, Object arg, Object extraPara)
		throws Exception
	{
		// args is null whenever arg is not an Object[]. Case 8 reads arg itself as the list, so it
		// does not depend on args.
		Object[] args = arg == null ? null : arg instanceof Object[] ? (Object[]) arg : null;
		// Missing or non-Integer first element gives func -1. For example, args {7, map} gives
		// func 7.
		int func = args == null || !(args[0] instanceof Integer) ? -1 : ((Integer) args[0]).intValue();
		Object ret = null;
		switch (operation) {
		case 0://维护入库单
			// String literals are interned, so this monitor is shared by any code that
			// synchronizes on the same literal. Taking cprkd before cprkdmx keeps the nesting
			// order, and case 1 only ever takes cprkdmx.
			synchronized ("cprkd") {
				synchronized ("cprkdmx") {
					// Function 7 is a lookup that returns early for rklx 1001, 1003 and 1004. For
					// any other rklx it continues to maintainRkd with operation 7.
					if (func == 7) {
						Map params = (Map) args[1];
						String rklx = (String) params.get("rklx");
						if (rklx.equals("1001")) {
							HandService hs = new HandService();
							String orderJson = hs.getInOutOrderHand(rklx,(String)params.get("djbh"));
							JsonObject order = Json.parse(orderJson).asObject();
							// Returns only the message text of the order lookup reply.
							return order.get("message").asString();
						}
						if (rklx.equals("1003") || rklx.equals("1004")) {
							HandService hs = new HandService();
							String bjtxm = (String)params.get("bjtxm");				// 标签条码
							String cpxxJsonString =  hs.getMaterialHand(bjtxm);
							JsonObject cpxxJson = Json.parse(cpxxJsonString).asObject();
							if (cpxxJson.get("success").asBoolean()) {
								JsonArray cpxx = cpxxJson.get("cpxx").asArray();
								Map retmap = new HashMap();
								// Only the first entry of the cpxx array is read. The result map
								// pairs its cpbh with the scanned bjtxm.
								retmap.put("cpbh", cpxx.get(0).asObject().get("cpbh").asString());
								retmap.put("bjtxm", bjtxm);
								return retmap;
							} else {
								throw new RuntimeException(cpxxJson.get("message").asString());
							}
						}
					}
					
					// args[2] is optional. When it is absent, rs is null and maintainRkd reads
					// ysdh and lx from cond.
					ret = maintainRkd(func, (Map) args[1], args.length > 2 ? (Map) args[2] : null);
				}// end synchronized
			}// end synchronized
			break;
		case 1://维护入库单明细
			synchronized ("cprkdmx") {
				// Argument order is swapped here: args[2] is the new record and args[1] is the
				// record as it was before the change.
				ret = maintainCprkdmx(func, (Map) args[2], (Map)args[1]);
			}// end synchronized
			break;
		case 2://维护入库作业
			synchronized ("cprkzl") {
				// args[1] is the original job row and args[2] is the new one.
				ret = maintainCprkzl(func, (Cprkzl) args[1], (Cprkzl) args[2]);
			}
			break;
		case 8:
			synchronized ("cprkzl") {
				generateCkzlForCprkd((List<Cprkzl>) arg);
			}
			break;
		case 10:
			// The table name is passed through DB.checkName because it is concatenated into SQL
			// text.
			String tableName = DB.checkName((String) args[1]);
			// Calls the private four-argument overload. extraPara's text becomes the czr value,
			// and args[2] is the optional starting zlbh.
			ret = generateRkzl((WlRkzlItem[]) args[0], tableName, (Integer) args[2], extraPara.toString());
			break;
		case 13:
			final String queryTable = DB.checkName((String) args[1]);
			// Interning the checked name means concurrent calls for the same table share one
			// monitor, while calls for different tables run in parallel.
			synchronized (queryTable.intern()) {
				autoGenerateRkzl((Map) args[0], queryTable);
			}
			
			break;
		default:
			throw new RuntimeException("未知操作");
		}

		return ret;
	}// end manageOperation
	
	/**
	 * Returns the text before position pos, for example "A01-X" with pos 3 gives "A01". A pos of 0
	 * or less gives "".
	 */
	static String getCode(String value, int pos) {
		return pos > 0 ? value.substring(0, pos) : "";
	}
	/**
	 * Returns the text after the separator at pos, for example "A01-X" with pos 3 gives "X". A pos
	 * of 0 or less gives "".
	 */
	static String getName(String value, int pos) {
		return pos > 0 ? value.substring(1 + pos) : "";
	}
	
	/**
	 * <P>维护入库单</P>
	 * @throws InterruptedException 
	 */	
	public Object maintainRkd(int operation, Map cond, Map rs) throws InterruptedException {
		List sqlList = new ArrayList();
		List paraList = new ArrayList();
		
		String ysdh = (String) (rs != null ? rs : cond).get("ysdh");
		// rkck is taken out of rs and put back as ckbh, so the header is written with ckbh rather
		// than rkck.
		Object ckbh =  rs != null ? rs.remove("rkck") : null;
		String rklx = (String) (rs != null ? rs : cond).get("lx");
		if (ckbh != null) rs.put("ckbh", ckbh);

		// The mx detail vector is removed so that createInsertSQL and createUpdateSQL do not treat
		// it as a column.
		List mx = rs != null ? (Vector) rs.remove("mx") : null;

		switch (operation) {
		case MaintainType.INSERT://新增
			// A blank ysdh gets the next serial from the "cprkd" sequence. It is stored in rs
			// before the insert is built, so the details and the link update below use the same
			// number.
			if (ysdh == null || ysdh.length() == 0) {
				//插入验收单号
				ysdh = SerialNumber.getSerialNumber("cprkd");
				rs.put("ysdh", ysdh);
			}
			PublicManager.createInsertSQL("cprkd", rs, sqlList, paraList);

			//生成入库单时，同步其采购检验单对应的入库单号
			if (!ServerUtil.isNull(rs.get("djbh"))) {
				String table = null;
				// For rklx 06 the target table is chosen by djlx: C, X, or anything else. Other
				// types read the table name from blsx1 of the CRKDLX code row matching lx.
				if ("06".equals(rklx)) {//质检入库
					Object djlx = rs.get("djlx");

					if (djlx.equals("C")) {//采购检验单
						table = "pur_chk_mast"; 
					} else if (djlx.equals("X")) {//销售单
						table = "mar_dhys_mast";
					} else {//质检检验单
						table = "qc_recheck_mast";
					}
				} else {
					//实现多次入库时，设置单号对应关系
					table  = (String) db.getSingleField("SELECT blsx1 FROM usun_dm_mc_dzb WHERE sbm=? AND dm=?"
							, new Object[]{"CRKDLX", rs.get("lx")});
				}
				// When no table name is found, no link column is updated.
				if (table != DB.NULL && table.length() > 0) {

					// The link column name is built from the type. For 03 and 04 the zl value is
					// appended, so zl "2" gives ckrkdh2.
					String ckrkdh = "06".equals(rklx) ? "bhgpRkdh" : "ckrkdh";

					if (rklx.equals("03") || rklx.equals("04")) {
						ckrkdh += rs.get("zl");
					}
					// The added IS NULL condition keeps a source row that already points to
					// another ysdh from being overwritten. Parameters are the new ysdh followed by
					// djbh.
					sqlList.add(DB.prepareUpdateStmt(table, ckrkdh, "djbh") + " AND " + ckrkdh + " IS NULL");
					paraList.add(new Object[]{ysdh, rs.get("djbh")});
				}
			}
			//新增时同样处理明细
		case MaintainType.UPDATE://修改
			if (operation == MaintainType.UPDATE) {
				// zt is removed from rs and passed with ysdh as the key values for the header
				// update.
				PublicManager.createUpdateSQL("cprkd", new String[]{"ysdh", "zt"}, new Object[]{
						ysdh, rs.remove("zt")}, rs, sqlList, paraList);

				if ("10".equals(rklx)) {
					// Pending phxx rows of this ysdh (zt 0, no rkdh) are deleted here and rebuilt
					// further down from the current details.
					sqlList.add(" DELETE phxx WHERE scrkTzdh=? AND zt=0 AND rkdh IS NULL");
					paraList.add(ysdh);
				}
			}
			// The first pass counts details without an mxbh so that all their serials can be
			// fetched in one call. For example, 3 blank out of 5 details fetch 3 serials.
			int howMany = 0;
			int len = mx.size();
			int mine = 0 ;
			for (mine = 0; mine < len; ++mine) {
				final Map record = (Map) mx.get(mine);
				final String mxbh = (String) record.get("mxbh");		//明细流水号
				if (mxbh == null || mxbh.length() == 0)					//新增的明细记录
					++howMany;
			}
			//获取入库明细流水号
			String[] mxbhlist = null;

			if (howMany > 0) {
				// Types 1003 and 1004 number barcode rows from the CRKDJWLTM sequence; all other
				// types use cprkmxbh.
				if (!rklx.equals("1003") &&!rklx.equals("1004")) {
					mxbhlist = SerialNumber.getMultiSerialNumber("cprkmxbh",howMany);
				}else{
					mxbhlist =	SerialNumber.getMultiSerialNumber("CRKDJWLTM",howMany);//条码流水号
				}
			}
			mine = 0;
			int used = 0;//已使用的流水号个数
			//累积入库明细合并
			List tpmxsqlList = new ArrayList();
			List tpmxparaList = new ArrayList();
			
			// The second pass hands out mxbhlist[used++] in list order. Details that already carry
			// an mxbh add no statement here.
			for (mine = 0; mine < len; ++mine) {
				final Map record = (Map) mx.get(mine);
				// wapsl is dropped so it is not written as a column.
				record.remove("wapsl");
				final String mxbh = (String) record.get("mxbh");		//明细流水号
				if (mxbh == null || mxbh.length() == 0) {				//新增的明细记录
					record.put("mxbh", new Integer(mxbhlist[used++]));
					if (rklx.equals("1003") || rklx.equals("1004")) {					
						if(operation==2){
							//累积入库：待合并的明细是否已完成合并，如果明细已存在记录，则忽略它
							boolean isNewInfo=true; 
							// Both the update and the insert entries hold cpbh at index 0. This
							// scan therefore queries the database for an existing cprkdmx row at
							// most once per cpbh within a call.
							for(int comci=0;comci<tpmxparaList.size();comci++){
								Object[] rowData=(Object[]) tpmxparaList.get(comci);

								if(rowData[0].equals(record.get("cpbh"))){
									isNewInfo = false;
									break;
								}
							}
							//单据中已有相同产品的明细时，在其数量上合并
							if(isNewInfo){
								Map tpInfo = db.getSingleRow("select mxbh, rksl from cprkdmx where ysdh = ? AND cpbh = ?", new Object[]{ysdh, record.get("cpbh")});
								if(tpInfo!=null){
									tpmxsqlList.add(DB.prepareUpdateStmt("cprkdmx", new String[]{"cpbh","rksl"}, "mxbh"));
									// The parameters match the set columns cpbh and rksl, followed
									// by the key mxbh. rksl is parsed from its stored text.
									tpmxparaList.add(new Object[]{record.get("cpbh"), Integer.parseInt((String) tpInfo.get("rksl")), tpInfo.get("mxbh")});
								}
							}
						}
						// ServerUtil.combine is asked about the pending row whose index-0 value is
						// this cpbh. When it returns false, a new cprkdmx row with rksl 1 and its
						// own cprkmxbh serial is queued.
						boolean isSuccess = ServerUtil.combine(tpmxparaList, 0, 1, (String) record.get("cpbh"));
						if(!isSuccess){
							tpmxsqlList.add(DB.prepareInsertStmt("cprkdmx", "cpbh,rksl,ysdh,mxbh"));
							tpmxparaList.add(new Object[]{record.get("cpbh"), new Integer(1), ysdh, SerialNumber.getSerialNumber("cprkmxbh")});
						}
						// Each barcode row stands for one unit: SL 1, not printed ("0"), CODE
						// equal to cpbh, and djh pointing to ysdh.
						record.put("djh", ysdh);
						record.put("SL", 1);
						record.put("isPrinted", "0"); //未打印的条码
						record.put("CODE", record.get("cpbh"));
						PublicManager.createInsertSQL("crkdjwltm", record, sqlList, paraList);
					}else{
						// For other types, the detail gets ysdh and is inserted into cprkdmx as
						// given.
						record.put("ysdh", ysdh);
						PublicManager.createInsertSQL("cprkdmx", record, sqlList, paraList);
					}
				}
			}
			// The merged cprkdmx statements are appended after the barcode inserts, so the whole
			// batch runs in one preparedUpdate.
			sqlList.addAll(tpmxsqlList);
			paraList.addAll(tpmxparaList);
			
			if("10".equals(rklx)) {
				// Rebuilds phxx from every cprkdmx row of this ysdh, with yapsl as scsl and status
				// 0. The two extra parameters are ysrq and ghs.
				sqlList.add(" INSERT INTO phxx(cpbh,lpxx,scsl,scrq,scrkTzdh,zt,jzl,zjyhrq,scdw)" +
								"\nSELECT cpbh,lpxx,yapsl,scrq,ysdh,0,jzl,?,?" +
								"\nFROM cprkdmx a WHERE ysdh=?");
				paraList.add(new Object[]{rs.get("ysrq"), rs.get("ghs"), ysdh});
			}


			// sflz "1" appends the stored procedure that assigns storage locations, so it runs
			// after the details have been written.
			if ("1".equals(rs.get("sflz"))) {
				sqlList.add("{CALL p_自动安排入库库位 (?,?)}");
				paraList.add(new Object[]{"cprkd", ysdh});
			}
			
			db.preparedUpdate(sqlList, paraList, true);
			break;
		case -MaintainType.FINISH://取消审核
		case MaintainType.FINISH://审核
			// Only a reversal (-FINISH) does this cleanup. When ERP_inteface_mode is "2" or "3",
			// vouchers are removed through erpdb first.
			if (operation == -MaintainType.FINISH) {
				String config = ServerUtil.getConfig(db, "ERP_inteface_mode");
				if ("2".equals(config) || "3".equals(config)) {
					JkglManager.deleteErpVoucherWrittenByWMS(db, erpdb, "rkd", ysdh);
				}
				if ("10".equals(rklx)) {
					//生产入库的批次记录必须仍处于待验状态
					String lpxx = (String) db.getSingleField("SELECT a.lpxx FROM cprkdmx a JOIN phxx b ON a.cpbh=b.cpbh AND a.lpxx=b.lpxx\nWHERE a.ysdh=? AND b.zt!=0", ysdh);
					if (lpxx != DB.EMPTY) {
						throw new IllegalStateException(lpxx + "批次记录不是待验状态。");
					}
				}
			}
			// finally makes sure finishCheckInventoryVoucher runs for the same rkck even when the
			// prepare step throws.
			try {
				//检查进销存库存是否正确可用
				CpbbManager.prepareCheckInventoryVoucher(db, cond.get("rkck"), (String) cond.get("ysrq"));
			} finally {
				CpbbManager.finishCheckInventoryVoucher(cond.get("rkck"));
			}
			if (rklx.equals("1001")) {
				// For 1001, each cprkdmx row becomes one StorageUnits entry. ddbh and yapsl are
				// parsed as ints, so non-numeric values throw before any remote call is made.
				List sysOrderData = db.getMappedRowsData("SELECT mxbh,cpbh,yapsl,bz,ddbh FROM cprkdmx WHERE ysdh=?", ysdh);
				JsonObject checkSysOrder = Json.object();
				checkSysOrder.add("Description",(String) cond.get("bz"))
						.add("WorkerJobCodes",Json.array().add("W001").add("W002").add("W003"))
						.add("TaskNo",(String) cond.get("djbh"));
				JsonArray arr = Json.array();
				for (int i = 0; i < sysOrderData.size(); i++) {
					Map rkDataMap = (Map) sysOrderData.get(i);
					JsonObject obj = Json.object();
					obj.add("SourceID",Integer.parseInt((String) rkDataMap.get("ddbh")))
							.add("TaskNo",(String) cond.get("djbh"))
							.add("Code",(String) rkDataMap.get("cpbh"))
							.add("InAmount",Integer.parseInt((String) rkDataMap.get("yapsl")))
							.add("Description",(String) rkDataMap.get("bz"));
					arr.add(obj);
				}
				checkSysOrder.add("StorageUnits",arr);
				String sysOrderResultString = JkglManager.getCheckSysOrder(rklx, checkSysOrder.toString(),"0");
				JsonObject sysOrderResult = Json.parse(sysOrderResultString).asObject();
				// A non-zero c in the reply aborts with its m text. At this point no statement has
				// been executed.
				if(sysOrderResult.get("c").asInt() != 0) throw new RuntimeException(sysOrderResult.get("m").asString());
			}else if (rklx.equals("1003") || rklx.equals("1004")) {
				// For 1003 and 1004 the units are the barcode rows of this ysdh. The d value of
				// the reply becomes the new djbh of the header, queued before the finish
				// procedure.
				List manualOrderData = db.getMappedRowsData("SELECT bjtxm,bz FROM crkdjwltm WHERE djh=?",ysdh);
				JsonObject checkManualOrder = Json.object();
				checkManualOrder.add("Description",(String) cond.get("bz"))
						.add("WorkerJobCodes",Json.array().add("W001").add("W002").add("W003"));
				JsonArray arr = Json.array();
				for (int i = 0; i < manualOrderData.size(); i++) {
					Map rkDataMap = (Map) manualOrderData.get(i);
					JsonObject obj = Json.object();
					obj.add("Barcode",(String) rkDataMap.get("bjtxm"))
							.add("Description",(String) rkDataMap.get("bz"));
					arr.add(obj);
				}
				checkManualOrder.add("StorageUnits",arr);
				String manualOrderResultString = JkglManager.getCheckManualOrder(rklx, checkManualOrder.toString(),"0");
				JsonObject manualOrderResult = Json.parse(manualOrderResultString).asObject();
				if(manualOrderResult.get("c").asInt() != 0) throw new RuntimeException(manualOrderResult.get("m").asString());
				String newDjbh = manualOrderResult.get("d").asString();
				sqlList.add("update cprkd set djbh = ? where ysdh = ?");
				paraList.add(new Object[]{newDjbh, ysdh});
			}
			sqlList.add("{CALL p_finishRkd (?,?)}");
			// p_finishRkd receives 1 for FINISH and -1 for the reversal, so both directions share
			// one procedure.
			paraList.add(new Object[]{ysdh, new Integer(operation == MaintainType.FINISH ? 1 : -1)});

			db.preparedUpdate(sqlList, paraList, true);
			break;
		case MaintainType.DELETE://删除
			// Barcode rows and pending phxx rows are removed before p_deleteCprkd, all in the same
			// batch.
			if("1003".equals(rklx) || "1004".equals(rklx)){
				sqlList.add("DELETE crkdjwltm WHERE djh=?");
				paraList.add(ysdh);
			}
			if("10".equals(rklx)) {//生产入库，删除去向
				sqlList.add("DELETE phxx WHERE scrkTzdh=? AND zt=0 AND rkdh IS NULL");
				paraList.add(ysdh);
			}
			
			sqlList.add("{CALL p_deleteCprkd (?)}");
			paraList.add(ysdh);

			//删除入库单时，删除对应其采购检验单对应的入库单号
			if (!ServerUtil.isNull(cond.get("djbh"))) {
				String table = null;
				if ("06".equals(rklx)) {//质检入库
					Object djlx = cond.get("djlx");

					if (djlx.equals("C")) {//采购检验单
						table = "pur_chk_mast"; 
					} else if (djlx.equals("X")) {//销售单
						table = "mar_dhys_mast";
					} else {//质检检验单
						table = "qc_recheck_mast";
					}
				} else {
					//实现多次入库时，设置单号对应关系
					table  = (String) db.getSingleField("SELECT blsx1 FROM usun_dm_mc_dzb WHERE sbm=? AND dm=?"
							, new Object[]{"CRKDLX", cond.get("lx")});
				}
				if (table != DB.NULL && table.length() > 0) {

					String ckrkdh = "06".equals(rklx) ? "bhgpRkdh" : "ckrkdh";

					if (rklx.equals("03") || rklx.equals("04")) {
						ckrkdh += cond.get("zl");
					}

					// The WHERE clause matches both djbh and the link column equal to ysdh, so a
					// link that points to another document is left alone. Parameters are null,
					// djbh and ysdh.
					sqlList.add(DB.prepareUpdateStmt(table, ckrkdh, new String[]{"djbh", ckrkdh}));
					paraList.add(new Object[]{null, cond.get("djbh"), ysdh});
				}
			}

			db.preparedUpdate(sqlList, paraList,true);
			break;
		}

		//操作日志按单号归并记录
		String operName = (String) db.getSingleField("SELECT mc FROM usun_dm_mc_dzb WHERE dm=? AND sbm='CRKDLX'", rklx);
		if (operation == -MaintainType.FINISH) {
			String qxshyy = (String) cond.get("qxshyy");
			if (qxshyy != null) operName += "." + qxshyy;
		}
		// The log is keyed by cond when it is given, otherwise by rs.
		ServerUtil.log(db, "cprkd", operation, "ysdh", cond != null ? cond : rs, operName);

		return rs;
	}// end maintainRkd
	
	/**
	 * <P>维护入库单明细</P>
	 * 
	 * @param mqcondition 明细记录
	 * @param cond 修改前的明细记录
	 * @return 明细流水号
	 */
	public Object maintainCprkdmx(final int operation, final Map mqcondition, final Map cond) {
		//**.检查是否有权修改单据
		{//检查是单据
			final String djh = (String) mqcondition.get("djh");
			if (djh != null) {//关联单据就是单据号
				if (djh.startsWith("R")) {//任务单号
					if (!db.hasAnyData("SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0", djh)) {
						throw new RuntimeException("只有单据处于未审核状态下时才能调整其明细");
					}
				} else if (!db.hasAnyData("SELECT 2 FROM ckd WHERE ckdh=? AND zt=0", djh)) {
					throw new RuntimeException("只有单据处于未审核状态下时才能调整其明细");
				}
			} else if (!db.hasAnyData("SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0", mqcondition.get("ysdh"))) {
				throw new RuntimeException("只有单据处于未审核状态下时才能调整其明细");
			}
		}
		
		List alSqlStatement = new ArrayList(2);
		List alSqlParameter = new ArrayList(2);

		final String mxbh = (String) mqcondition.get("mxbh");
		final String djh = (String) mqcondition.get("djh");
		switch (operation) {
		case MaintainType.DELETE://删除
			// Deleting a barcode row also lowers the count on the matching product line. For
			// example, rksl "3" becomes 2, while rksl "1" deletes the line.
			if (djh != null) {//条码孤立在单据中
				PublicManager.createDeleteSQL("crkdjwltm", "mxbh", mqcondition, alSqlStatement, alSqlParameter);
				if(djh.startsWith("R")){
					Map originRkData = db.getSingleRow("select rksl,mxbh from cprkdmx where ysdh = ? AND cpbh =?", new Object[]{djh ,mqcondition.get("cpbh")});
					if (Integer.parseInt((String) originRkData.get("rksl"))>1) {
						alSqlStatement.add(DB.prepareUpdateStmt("cprkdmx", "rksl", "mxbh"));
						alSqlParameter.add(new Object[]{Integer.parseInt((String) originRkData.get("rksl")) - 1,originRkData.get("mxbh")});
					}else {
						alSqlStatement.add(DB.prepareDeleteStmt("cprkdmx", "mxbh"));
						alSqlParameter.add(new Object[]{originRkData.get("mxbh")});
					}
				} else {
					// A non-"R" djh keeps its counts in ckdmx.shsl instead of cprkdmx.rksl.
					Map originCkData = db.getSingleRow("select shsl,mxbh from ckdmx where ckdh = ? AND cpbh =?", new Object[]{djh ,mqcondition.get("cpbh")});
					if (Integer.parseInt((String) originCkData.get("shsl"))>1) {
						alSqlStatement.add(DB.prepareUpdateStmt("ckdmx", "shsl", "mxbh"));
						alSqlParameter.add(new Object[]{Integer.parseInt((String) originCkData.get("shsl")) - 1,originCkData.get("mxbh")});
					}else {
						alSqlStatement.add(DB.prepareDeleteStmt("ckdmx", "mxbh"));
						alSqlParameter.add(new Object[]{originCkData.get("mxbh")});
					}
				}
			} else {//产品明细
				PublicManager.createDeleteSQL("cprkdmx", "mxbh", mqcondition, alSqlStatement, alSqlParameter);
			}
			db.preparedUpdate(alSqlStatement, alSqlParameter,true);
			break;
		case MaintainType.UPDATE://修改
			if (djh != null) {//条码孤立在单据中
				// The barcode row is updated first. When cpbh changes, the old product line loses
				// one unit and the new product line gains one, or is created with count 1 and a
				// new serial.
				PublicManager.createUpdateSQL("crkdjwltm", "mxbh", null, mqcondition, alSqlStatement, alSqlParameter);
				Object changecpbh = mqcondition.get("cpbh");
				if (!cond.get("cpbh").equals(changecpbh)) {//产品编号发生改变
					//体现产品明细变更
					if(djh.startsWith("R")){
						Map originRkData = db.getSingleRow("select rksl,mxbh from cprkdmx where ysdh = ? AND cpbh =?", new Object[]{djh ,cond.get("cpbh")});
						if (Integer.parseInt((String) originRkData.get("rksl"))>1) {
							alSqlStatement.add(DB.prepareUpdateStmt("cprkdmx", "rksl", "mxbh"));
							alSqlParameter.add(new Object[]{Integer.parseInt((String) originRkData.get("rksl")) - 1,originRkData.get("mxbh")});
						}else {
							alSqlStatement.add(DB.prepareDeleteStmt("cprkdmx", "mxbh"));
							alSqlParameter.add(new Object[]{originRkData.get("mxbh")});
						}
						Map rkData = db.getSingleRow("select rksl,mxbh from cprkdmx where ysdh = ? AND cpbh =?", new Object[]{djh ,mqcondition.get("cpbh")});
						if (rkData != null) {
							alSqlStatement.add(DB.prepareUpdateStmt("cprkdmx", new String[]{"rksl"}, "mxbh"));
							alSqlParameter.add(new Object[]{Integer.parseInt((String) rkData.get("rksl")) + 1,rkData.get("mxbh")});
						}else {
							alSqlStatement.add(DB.prepareInsertStmt("cprkdmx", "cpbh,rksl,ysdh,mxbh"));
							// A new inbound line takes a cprkmxbh serial. The outbound branch
							// below uses cpckmxbh.
							alSqlParameter.add(new Object[]{mqcondition.get("cpbh"), new Integer(1), mqcondition.get("djh"), SerialNumber.getSerialNumber("cprkmxbh")});
						}
					} else {
						Map originCkData = db.getSingleRow("select shsl,mxbh from ckdmx where ckdh = ? AND cpbh =?", new Object[]{djh ,cond.get("cpbh")});
						if (Integer.parseInt((String) originCkData.get("shsl"))>1) {
							alSqlStatement.add(DB.prepareUpdateStmt("ckdmx", "shsl", "mxbh"));
							alSqlParameter.add(new Object[]{Integer.parseInt((String) originCkData.get("shsl")) - 1,originCkData.get("mxbh")});
						}else {
							alSqlStatement.add(DB.prepareDeleteStmt("ckdmx", "mxbh"));
							alSqlParameter.add(new Object[]{originCkData.get("mxbh")});
						}
						Map ckData = db.getSingleRow("select shsl,mxbh from ckdmx where ckdh = ? AND cpbh =?", new Object[]{djh ,mqcondition.get("cpbh")});
						if (ckData != null) {
							alSqlStatement.add(DB.prepareUpdateStmt("ckdmx", new String[]{"shsl"}, "mxbh"));
							alSqlParameter.add(new Object[]{Integer.parseInt((String) ckData.get("shsl")) + 1,ckData.get("mxbh")});
						}else {
							alSqlStatement.add(DB.prepareInsertStmt("ckdmx", "cpbh,shsl,ckdh,mxbh"));
							alSqlParameter.add(new Object[]{mqcondition.get("cpbh"), new Integer(1), mqcondition.get("djh"), SerialNumber.getSerialNumber("cpckmxbh")});
						}
					}
				}
			} else {//产品明细
				// After a product detail is updated, the new cpbh or lpxx is copied into the
				// cprkzl rows that share mxbh, through a subquery, so those jobs follow the
				// detail.
				PublicManager.createUpdateSQL("cprkdmx", "mxbh", null, mqcondition, alSqlStatement, alSqlParameter);
				if(mqcondition.containsKey("cpbh")) {//关联扫描库位
					alSqlStatement.add(" UPDATE cprkzl SET cpbh=(SELECT cpbh FROM cprkdmx WHERE mxbh=?) WHERE mxbh=?");
					alSqlParameter.add(new Object[]{mxbh, mxbh});
				}
				if(mqcondition.containsKey("lpxx")) {//关联扫描库位
					alSqlStatement.add(" UPDATE cprkzl SET lpxx=(SELECT lpxx FROM cprkdmx WHERE mxbh=?) WHERE mxbh=?");
					alSqlParameter.add(new Object[]{mxbh, mxbh});
				}
			}
			db.preparedUpdate(alSqlStatement, alSqlParameter,true);
		}

		if (operation == MaintainType.UPDATE) {
			ServerUtil.log(db, "cprkd", "入库单明细修改", (String) mqcondition.get("cpbh"));
		} else if (operation == MaintainType.DELETE) {
			ServerUtil.log(db, "cprkd", "入库单明细删除", (String) mqcondition.get("cpbh"));
		}

		return mxbh;
	}
	
	/**
	 * <p>维护入库作业</p>
	 * @param operation 操作
	 * @param zlcond 原记录
	 * @param rs 新记录
	 * @return 删除时返回明细的已安排与未安排数量
	 */
	public Map maintainCprkzl(final int operation, final Cprkzl zlcond, final Cprkzl rs) {
		//**.检查是否有权修改单据
		final String pzbh = (zlcond != null ? zlcond : rs).pzbh;
		if (!ServerUtil.isNull(pzbh) && !db.hasAnyData("SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0", pzbh)) {
			throw new RuntimeException("只有单据处于未审核状态下时才能调整其明细");
		}
		
		java.util.List alSqlStatement = new ArrayList(2);
		java.util.List alSqlParameter = new ArrayList(2);
		Map map = null;

		switch (operation) {
		case MaintainType.DELETE://删除
			if (RemoteAccesser.getServerURL() != null) {//使用ROS时
				// When RemoteAccesser has a server URL, the remote request keyed by zlbh must
				// succeed before any row is deleted.
				final ObjectFromServlet ofs = RemoteAccesser.commitRequest(99, 39, Integer.valueOf(zlcond.getZlbh()));
				if (!ofs.isSuccess()) {
					throw new RuntimeException(ofs.getReturnedValue().toString());
				}
			}
			// 如果有流水号
			if (zlcond.jlh != null) {
				if (!ServerUtil.isNull(pzbh)) {
					db.preparedUpdate(DB.prepareDeleteStmt("cprkzl", "jlh")
								+ " AND zt!=2 AND EXISTS("
								 + "SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0)"
							, new Object[]{zlcond.jlh, pzbh}, true);
				} else {
					db.preparedUpdate(DB.prepareDeleteStmt("cprkzl", "jlh") + " AND zt!=2"
							, zlcond.jlh, true);
				}
				
			// 按指令编号删除
			} else {
				if (!ServerUtil.isNull(pzbh)) {
					db.preparedUpdate(DB.prepareDeleteStmt("cprkzl", "zlbh") + " AND zt!=2"
								+ " AND EXISTS("
								+ "SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0)"
							, new Object[]{zlcond.getZlbh(), pzbh}, true);
				} else {
					db.preparedUpdate(DB.prepareDeleteStmt("cprkzl", "zlbh") + " AND zt!=2", zlcond.getZlbh(), true);
				}
				
			}
			
			final StringBuffer buf = new StringBuffer();
			//需要记录详细变更记录
			if (rs != null) {
				if (!zlcond.kwbh.equals(rs.kwbh)) {
					buf.append("库位")
						.append(zlcond.kwbh)
						.append("改成").append(rs.kwbh);
				}
				if (!zlcond.tpbh.equals(rs.tpbh)) {
					buf.append("托盘号")
						.append(zlcond.tpbh)
						.append("改成").append(rs.tpbh);
				}
				if (rs.rksl != null && !zlcond.rksl.equals(rs.rksl)) {
					buf.append("数量 ")
						.append(zlcond.rksl)
						.append("改成").append(rs.rksl);
				}
			} else {//直接删除
				buf.append("库位").append(zlcond.kwbh)
					.append("托盘").append(zlcond.tpbh);
			}
			String zlbh = zlcond.getZlbh();//多次入库时，再加入单号
			// For example, zlbh 15 with pzbh R1 is logged as "15@R1".
			if (pzbh != null) {
				zlbh += "@" + pzbh;
			}
			ServerUtil.log(db, "cprkzl", "删除", zlbh, buf.toString());
			
			if (zlcond.mxbh != null) {
				// The remaining yapsl and wapsl of the detail are returned. map stays null when
				// mxbh is null.
				final String sql = "SELECT yapsl,wapsl FROM cpRkdMx_v WHERE mxbh=?";
				map = db.getSingleRow(sql, zlcond.mxbh);
			}
			
			break;
		case MaintainType.UPDATE://修改
			Object ykcs = null;
			// A non-empty kwbh must exist in kwjbxx. On a change of location, a non-null shelf
			// zlzt must equal the job's zlzt, except that shelf "2" also accepts job "1".
			if (!ServerUtil.isNull(rs.kwbh)) {
				final Map shelf = db.getSingleRow(
					"SELECT zsl,zlzt,ckmc FROM kwjbxx WHERE kwbh=?", new Object[]{rs.kwbh});
					
				if (shelf == null) {
					throw new IllegalStateException("不存在的库位 " + rs.kwbh);
				} else if (!rs.kwbh.equals(zlcond.kwbh)) {
					//检查新货位限定存放质量状态是否与待入库物资的质量状态一致，保证不冲货位
					Object xhwzt = shelf.get("zlzt");
					if (xhwzt != DB.NULL) {//非任意状态
						Object zlzt = db.getSingleField(
								"SELECT zlzt FROM cprkzl WHERE zlbh=?", zlcond.getZlbh());
						if (!xhwzt.equals(zlzt)//直接相同
							//隔离货位允许不合格品存放
							&& (!xhwzt.equals("2") || !"1".equals(zlzt))) {
							throw new IllegalArgumentException("新库位限定存放物资质量状态和待入库物资的质量状态不匹配");
						}
					}
				}
				// The shelf's zsl is written as ykcs in the update below.
				ykcs = shelf.get("zsl");	//取货位总数量
			}
			
			java.util.List paraList = new ArrayList();
			// Without a kwbh, tpbh, kwbh and ykcs are left unchanged. Both forms skip rows with zt
			// 2.
			if (rs.kwbh == null) {
				alSqlStatement.add("UPDATE cprkzl SET kcbz=?,gyslpxx=?,scrq=?,sl=?,color=? WHERE zlbh=? AND zt<>2");
				paraList.add(new Object[]{rs.kcbz,rs.gyslpxx,rs.scrq,rs.sl,rs.color, zlcond.getZlbh()});
			} else {
				alSqlStatement.add("UPDATE cprkzl SET tpbh=?,kwbh=?,ykcs=? ,kcbz=?,gyslpxx=?,scrq=?,sl=?,color=? WHERE zlbh=? AND zt<>2");
				paraList.add(new Object[]{rs.tpbh,rs.kwbh, ykcs,rs.kcbz,rs.gyslpxx,rs.scrq,rs.sl,rs.color, zlcond.getZlbh()});
			}
			
			//修改数量时，同一流水号的记录一并修改
			if (rs.rksl != null && !zlcond.rksl.equals(rs.rksl)) {
				if (!ServerUtil.isNull(pzbh)) {
					alSqlStatement.add("UPDATE cprkzl SET sl=? WHERE jlh=? AND EXISTS("
									+ "SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0)");
					paraList.add(new Object[]{rs.rksl, zlcond.jlh, pzbh});
				} else {
					alSqlStatement.add("UPDATE cprkzl SET sl=? WHERE jlh=? AND zt!=2");
					paraList.add(new Object[]{rs.rksl, zlcond.jlh});
				}
			}
			
			if (alSqlStatement.size() > 0) {
				db.preparedUpdate(alSqlStatement, paraList, true);
				//更新日志
				if (!zlcond.kwbh.equals(rs.kwbh)) {
					ServerUtil.log(db, "cprkzl", "修改库位", zlcond.getZlbh(), zlcond.kwbh + ">" + rs.kwbh);
				}
			}
			
			break;
		}

		return map;
	}
	
	/**
	 * 按仓库与库位分组生成入库作业
	 * @param items 入库作业项
	 * @param tableName 作业表
	 * @param zlbh 指令编号，为空时自动取号
	 * @param czr 操作人
	 * @return 最后使用的指令编号
	 */
	private Integer generateRkzl(WlRkzlItem[] items, String tableName, Integer zlbh, String czr) {
		Hashtable groups = new Hashtable();
		for (int i = 0; i < items.length; i++) {
			WlRkzlItem item = items[i];
			String key = (String) item.ckdm + item.kwbh;
			List group;
			if ((group = (List) groups.get(key)) == null) {
				group = new ArrayList(1);
				groups.put(key, group);
			}
			group.add(item);
		}
		Enumeration keys = groups.keys();
		List sqlList = new ArrayList(5);
		List paraList = new ArrayList(5);
		int next = zlbh == null ? ServerUtil.nextInstNo(db, groups.size()).intValue() : zlbh.intValue();
		// jlh is computed inside each INSERT as MAX(jlh)+1 of the table. item.jcbh fills the lpxx
		// column.
		String sql = "INSERT INTO " + tableName
				+ "(jlh,zlbh,ckmc,kwbh,tpbh,ykcs,sl,pzbh,mxbh,cpbh,lpxx,txm,cfwzxx,czr,kcbz,color)"
				+ "\nSELECT jlh,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
				+ "\nFROM (SELECT ISNULL(MAX(jlh), 0)+1 jlh FROM " + tableName + ")z";
		while (keys.hasMoreElements()) {
			List group = (List) groups.get(keys.nextElement());
			int size = group.size();
			zlbh = new Integer(next++);
			for (int j = 0; j < size; j++) {
				WlRkzlItem item = (WlRkzlItem) group.get(j);
				sqlList.add(sql);
				paraList.add(new Object[]{zlbh, item.ckdm, item.kwbh, item.tpbh, item.ykcs, item.sl, item.pzbh,
						item.mxbh, item.cpbh, item.jcbh, item.txm, item.cfwzxx, czr, item.kcbz, item.color});
			}
		}
		db.preparedUpdate(sqlList, paraList, false);
		return zlbh;
	}
	
	/**
	 * 按仓库与库位分组生成入库作业
	 * @param items 入库作业项
	 * @param tableName 作业表
	 * @param zlbh 指令编号，为空时自动取号
	 * @return 最后使用的指令编号
	 */
	public Integer generateRkzl(WlRkzlItem[] items, String tableName, Integer zlbh) {
		Hashtable groups = new Hashtable();
		WlRkzlItem item = null;
		for (int i = 0; i < items.length; i++) {
			item = items[i];
			String key = (String) item.ckdm + item.kwbh;
			List group;
			if ((group = (List) groups.get(key)) == null) {
				group = new ArrayList();
				groups.put(key, group);
			}
			group.add(item);
		}
		Enumeration keys = groups.keys();
		List sqlList = new ArrayList(5);
		List paraList = new ArrayList(5);
		String maxJlhSql = "SELECT ISNULL(MAX(jlh), 0)+1 FROM " + tableName;
		int next = zlbh == null ? ServerUtil.nextInstNo(db, groups.size()).intValue() : zlbh.intValue();
		int jlh = Integer.parseInt((String) db.getSingleVDataException(maxJlhSql).get(0));
		String sql = DB.prepareInsertStmt(tableName, "jlh,ckmc,kwbh,tpbh,ykcs,sl,mxbh,zlbh,pzbh,cpbh,lpxx,BOXNO,czr,zlzt");
		while (keys.hasMoreElements()) {
			List group = (List) groups.get(keys.nextElement());
			int size = group.size();
			zlbh = new Integer(next++);
			for (int j = 0; j < size; j++) {
				Integer rowJlh = new Integer(jlh++);
				item = (WlRkzlItem) group.get(j);
				sqlList.add(sql);
				paraList.add(new Object[]{rowJlh, item.ckdm, item.kwbh, item.tpbh, item.ykcs, item.sl, item.mxbh,
						zlbh, item.pzbh, item.cpbh, item.lpxx, item.BoxNo, item.yhm, item.gongchang});
			}
		}
		db.preparedUpdate(sqlList, paraList, false);
		return zlbh;
	}
	
	/**
	 * 为指定物资入库记录安排库位
	 * @param list 包含批次号、明细流水号与记录号的入库作业
	 */
	public void generateCkzlForCprkd(final List<Cprkzl> list) {
		final List paramsList = new ArrayList();
		Cprkzl rd = null;
		for (Iterator it = list.iterator(); it.hasNext(); ) {
			rd = (Cprkzl) it.next();
			paramsList.add(new Object[]{rd.pzbh, rd.mxbh, rd.jlh});
		}
		
		db.callProcedure("p_cprk_ckap", paramsList);
		ServerUtil.log(db, "cprkd", "安排出库库位", rd.pzbh, rd.mxbh);
	}
	
	/**
	 * 将指定条件的明细记录生成入库作业
	 * @param cond 条件：明细记录的列名与值
	 * @param queryTable 查询表
	 */
	public void autoGenerateRkzl(final Map cond, final String queryTable) {
		List values = new ArrayList();
		StringBuffer buf = new StringBuffer("SELECT A.cfck,C.zjcfkw,A.cpbh,A.rkpz,A.mxbh,A.sl-A.yapsl wapsl,A.lpxx");
		buf.append(" FROM ");
		buf.append(queryTable);
		buf.append(" A JOIN cpxx C ON A.cpbh=C.cpbh WHERE C.zjcfkw IS NOT NULL AND ");
		buf.append(ServerUtil.conditions(cond, "A.", values));
		buf.append(" ORDER BY C.zjcfkw,A.cpbh");
		
		final List data = db.getVDataWithPrepareStatement(buf.toString(), values.toArray());
		int rowCount = data.size();
		if (rowCount == 0) return;
		
		//记录安排的库位
		List list = new ArrayList(2);
		String tpbh = "";
		String ykcs = "";
		Vector rowData;
		WlRkzlItem rkzlItem = null;
		
		String oldkwbh = "";//曾经处理过的货位（以确定是否需要取货位信息）
		String oldckdm = "";//曾经处理过的仓库
		
 		for (int xh = 0; xh < rowCount; ++xh) {
			rowData = (Vector) data.get(xh);
			rkzlItem = new WlRkzlItem();
			rkzlItem.ckdm = rowData.get(0);			//仓库代码
			rkzlItem.kwbh = (String) rowData.get(1);//库位编号
			rkzlItem.cpbh = (String) rowData.get(2);//产品编号
			rkzlItem.pzbh = (String) rowData.get(3);//批次编号
			rkzlItem.mxbh = (String) rowData.get(4);//入库单明细编号
			rkzlItem.sl = (String) rowData.get(5);
			rkzlItem.lpxx = (String) rowData.get(6);
			
			
			// The kwjbxx lookup for tpbh and zsl runs when this row's kwbh or ckdm differs from
			// oldkwbh or oldckdm. Otherwise the previous values are reused.
			if (!oldkwbh.equals(rkzlItem.kwbh) || !oldckdm.equals(rkzlItem.ckdm)) {
				//取货位的托盘号与总数
				final Map row = db.getSingleRow(
						"SELECT tpbh,zsl FROM kwjbxx WHERE ckmc=? AND kwbh=?"
						, new Object[]{rkzlItem.ckdm, rkzlItem.kwbh});
				tpbh = (String) row.get("tpbh");
				ykcs = (String) row.get("zsl");
			}
			rkzlItem.tpbh = tpbh;
			rkzlItem.ykcs = ykcs;
			
			list.add(rkzlItem);
		}
 		
		//安排入库库位
 		generateRkzl((WlRkzlItem[]) list.toArray(new WlRkzlItem[list.size()]), "cprkzl", null);
 		
 		// The log records the last item's pzbh and kwbh.
 		ServerUtil.log(db, queryTable, "自动安排入库库位", rkzlItem.pzbh, rkzlItem.kwbh);
	}

}// end CprkglManager
