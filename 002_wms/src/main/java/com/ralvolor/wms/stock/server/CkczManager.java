/*
 * Maps integer operation codes from manageOperation onto methods that read and write the WMS
 * tables through wmsdb, and exchange Instruction objects with a remote monitoring system via
 * RemoteAccesser; erpdb, f5db and f6db serve a few codes. An inbound pallet goes through
 * 获取指定托盘号的组盘任务, which finds its pending record, picks a slot with a configured SQL search and
 * stores it; 生成托盘对应的入库作业指令 then wraps the result. Status feedback comes back through 监控系统反馈指令执行状态,
 * which uses each Instruction's footprint (status column, table) to find the row. serviceURL is
 * captured lazily and reused as feedbackURL, and several slot-changing steps synchronize on the
 * interned literal "TM".
 */
package com.ralvolor.wms.stock.server;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.zaldeza.frame.server.PublicManager;
import com.ralvolor.wms.bbgl.server.CpbbManager;
import com.ralvolor.wms.jkgl.server.JkglManager;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.stock.data.Pdd;
import com.ralvolor.wms.stock.data.PddMx;
import com.ralvolor.wms.stock.data.Qtzl;
import com.ralvolor.wms.stock.data.Zkzl;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.ASService;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.util.SerialNumber;
import com.solrinix.util.StringKit;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Gets the INSERT, UPDATE, DELETE and FINISH constants used in its switch statements from the
 * implemented interfaces. One instance holds the database handles, plus the cached slot-search
 * statement and serviceURL that are shared across calls.
 */
public class CkczManager implements OperationInterface, MaintainType,SysConstant {

    /**
     * WMS数据库连接
     */
    private final DB wmsdb;

    /**
     * ERP数据库连接
     */
    private final DB erpdb;

    /**
     * Null until 下发指令给监控系统 or 下发动作给监控系统 first runs; those methods set it from the cached servlet
     * request URL. Other methods copy it into Instruction.feedbackURL as it stands, so before that
     * first call they copy null.
     */
    private String serviceURL;



    /**
     * 系统日志记录器
     */
    private final LogWriter logWriter;

    /**
     * 缺省仓库代码，如果该版本只支持一个仓库，则取该仓库的代码
     */
    private final String 缺省仓库代码;

    /**
     * Cell databases for the registration request (code 36): a device ID ending in "C17" reads
     * from f5db, any other device ID reads from f6db.
     */
    final DB f5db, f6db;

    /**
     * Parameters are the device ID, then the pallet. Only bound cells still in runStatus '待分选' get
     * the arrival time and position, so an arrival reported after sorting has started changes no
     * cell.
     */
    private static final String sqlMarkPalletArrived = " UPDATE sc_cells SET zjsmsj=getdate(),zjsmwz=?\nWHERE tpbh=? AND isBinding='Y' AND runStatus='待分选'";
    private static final String sqlMarkStackEnd = " UPDATE sc_cells SET runStatus='等待'\nWHERE tpbh=? AND isBinding='Y' AND runStatus='已分选'";
    /**
     * Returns dczt of every bound cell on a pallet, sorted ascending; 监控系统请求注册托盘 uses only the
     * first row's value.
     */
    private static final String sql获取56楼服务器上存储的电池数据 = "SELECT dczt FROM sc_cells WHERE tpbh=? AND isBinding='Y' ORDER BY 1";
    /**
     * Besides stamping the time and position, unbinds (isBinding='N') the pallet's cells whose
     * runStatus is '完成'. Bound cells in any other runStatus keep their binding.
     */
    private static final String sql分选空盘注册点解绑 = " UPDATE sc_cells SET zjsmsj=getdate(), zjsmwz=?,isBinding='N'\nWHERE tpbh=? AND isBinding='Y' AND runStatus IN('完成')";
    /**
     * Bind order: pallet count, instruction number, pallet (NULL keeps the current tpbh), then the
     * empty-pallet count three times, as the test and value of the two CASE expressions. With a
     * count of 3, sfwzzl becomes 'T' and zsl becomes 3; with 0, both columns keep their values.
     * Only slots with xnkw 0 or 3 are touched.
     */
    static final String 更改入库库位托盘状态语句 = " UPDATE kwjbxx SET 托盘个数=?,最近托盘放入时间=getdate(),最近放托盘指令号=?,tpbh=ISNULL(?,tpbh),sfwzzl=CASE WHEN ?>0 THEN 'T' ELSE sfwzzl END,zsl=CASE WHEN ?>0 THEN ? ELSE zsl END\nWHERE kwbh=? AND xnkw IN(0,3)";

    /**
     * 构造函数
     * 
     * @param wmsdb WMS 数据库连接
     * @param erpdb ERP 数据库连接
     * @param writer 日志记录器
     */
    public CkczManager(DB wmsdb, DB erpdb, DB f5db, DB f6db, LogWriter writer) {
        this.wmsdb = wmsdb;
        this.erpdb = erpdb;
        this.f5db = f5db;
        this.f6db = f6db;

        logWriter = writer;
        // Read once at construction. It is the warehouse for empty-pallet inbound records, and the
        // fallback when an InstructionFacade carries no ckdm.
        缺省仓库代码 = (String) wmsdb.getSingleField("SELECT dm FROM ckxx", null);
    }

    @Override
    public Object manageOperation(int operation, Object object, Object user) throws Exception {
        // args is non-null only when the payload is an Object[]; i is its first element when that
        // is an Integer, otherwise -1. Codes that index args directly need an array payload.
        Object[] args = object != null && object instanceof Object[] ? (Object[]) object : null;
        int i = args != null && args[0] instanceof Integer ? ((Integer) args[0]).intValue() : -1;
        Object retVal = null;

        // Each case casts the payload to the type its method expects. An undefined code throws
        // IllegalArgumentException with the code in the message.
        switch (operation) {
        case 0: // 校验托盘是否可用，不可用时返回异常对象
            try {
                // Code 0 hands a validation failure back as the return value instead of throwing,
                // so a null result means the pallet passed both checks.
                checkPalletUsable(wmsdb, (String) object);
            } catch (Exception e) {
                retVal = e;
            }
            break;
        case 1: // 监控系统反馈指令执行状态
            retVal = 监控系统反馈指令执行状态((Instruction) object);
            break;
        case 2: // 下发指令给监控系统
            retVal = 下发指令给监控系统((InstructionFacade) object);
            break;
        case 3: // 查询指定排的库位状态
            retVal = 获取指定排号的库位状态((String) object);
            break;
        case 4:
            // The table name passes through DB.checkName before maintainZkzl splices it into SQL;
            // the user's string form becomes the operator.
            maintainZkzl((Integer) args[0], (Zkzl) args[1], DB.checkName((String) args[2]), user.toString());
            break;
        case 6:
            // The status column defaults to "zt" when the caller sends only three elements.
            maintainInstruction(i, (Object[]) args[1], (String) args[2], args.length > 3 ? (String) args[3] : "zt", (String) user);
            break;
        case 7:
            return maintainCpPdd(user.toString(), (Integer) args[0], args[1], (Pdd) args[2]);
        case 8: // 获取托盘上库存的产品信息，条件为列名与值
        {
            List<Object> values = new ArrayList<>();
            // The returned text is appended after "AND", and the collected values are bound to the
            // statement's placeholders in the order they were added.
            String where = ServerUtil.conditions((Map<String, Object>) object, "", values);
            // The constant NULL and 0 columns keep the 21-column row layout. Rows are joined to
            // slot data on both warehouse (ckmc) and slot code, then ordered by slot and product.
            return wmsdb
                    .getVDataWithPrepareStatement(
                            new StringBuilder(
                                    "SELECT jlh,kwbh,cpkcxx.tpbh,NULL,0,0,cpbh,cpmc,cpgg1,cpgg2,cpgg3,lpxx,txm,zlzt,jldw,jzl,sl,NULL,NULL,gydw,NULL FROM cpkcxx,(SELECT ckmc ck, kwbh kw,tpbh,pai,lie,ceng,xnkw FROM kwjbxx)T WHERE ckmc=ck AND kwbh=kw AND ")
                                    .append(where).append(" ORDER BY kwbh,cpbh").toString(), values.toArray());
        }
        case 15: // 记录盘点结果
        {
            Object[] pars = (Object[]) object;
            recordPddJg((String) pars[0], (PddMx) pars[1]);
            break;
        }
        case 16: // 查询指定托盘号的组盘任务
            // Elements 2 to 4 are optional and arrive as null when missing; a null height (wpgd)
            // makes the lookup skip slot allocation.
            retVal = 获取指定托盘号的组盘任务((String) args[0], (String) args[1], (Integer) (args.length > 2 ? args[2] : null), (Integer) (args.length > 3 ? args[3] : null),
                    (String) (args.length > 4 ? args[4] : null));
            break;
        case 17:
            deleteKcxx(object);
            break;
        case 20:
            // i is the maintenance type. Only INSERT creates records; other types return null.
            retVal = maintainQtzl(i, (List) args[1]);
            break;
        case 21: // 监控系统请求生成指定堆垛机的可执行指令
            retVal = 获取可执行的任务((String) args[0], (Object[]) args[1], (String) args[2], (String) args[3]);
            break;
        case 22: // 监控系统通知 WMS 系统指定托盘上的物料即将出库
            通知托盘要出库((String) args[0], (String) args[1]);
            break;
        case 23: // 监控系统请求补充空托盘
            retVal = 监控系统请求生成空托盘入库指令((Number) args[0], (String) args[1], (String) args[2], (Integer) (args.length > 3 ? args[3] : null),
                    (String) (args.length > 4 ? args[4] : null));
            break;
        case 24: // 监控系统请求空托盘出库指令
            retVal = 监控系统请求生成空托盘出库指令((String) args[0], (Integer) args[1], (String) args[2]);
            break;
        case 25:
            chkQckc((String) object);
            break;
        case 26: // 删除指定的期初库存记录
            deleteQckc(object);
            break;
        case 27: // 生成期初库存记录
            retVal = addQckc((Map) object);
            break;
        case 28: // 监控系统上报托盘确认回库
            // String literals are interned, so every block in the JVM that locks on "ckzl" shares
            // this monitor. The break inside the block leaves the switch after the lock is
            // released.
            synchronized ("ckzl") {
                retVal = 监控系统上报托盘确认回库((Integer) object);
                break;
            }
        case 29: // 获取转入浅货位
            // Shares the "TM" monitor with the slot-changing procedure calls in this class, so
            // within this JVM the search runs one at a time with them. An array payload may carry
            // an exclusion list in element 1; a plain string payload has none.
            synchronized ("TM") {
                if (args != null) {
                    retVal = 获取转入浅货位((String) args[0], args.length > 1 ? (String) args[1] : null, false);
                } else {
                    retVal = 获取转入浅货位((String) object, null, false);
                }
                break;
            }
        case 30: // 生成整托盘转库指令
            synchronized ("TM") {
                // The device or operator recorded on the transfer is args[3] when present,
                // otherwise the calling user.
                retVal = 生成整托盘转库指令((Instruction) args[0], (String) args[1], (String) args[2], args.length > 3 ? args[3].toString() : user.toString());
                break;
            }
        case 32: // 监控系统向 WMS 上报堆垛机放货完成
            监控系统反馈堆垛机放货完成状态((Instruction) object);
            break;
        case 33: // 查询指定托盘的位置信息
            retVal = 获取托盘位置信息((String) object);
            break;
        case 34: // 库存托盘直接出库
        {
            String owner = user.toString();
            库存托盘直接出库(owner, (Map) object);
            break;
        }
        case 35:
            retVal = 自动将出库托盘转入库((String) args[0], (Instruction) args[1]);
            break;
        case 36: // 监控系统请求 WMS 注册托盘
        {
            String device = (String) args[1];
            // The device suffix only selects which database supplies battery states; the
            // registration updates themselves go through wmsdb.
            DB db = device.endsWith("C17") ? f5db : f6db;
            retVal = 监控系统请求注册托盘(wmsdb, db, device, (String) args[0]);
            break;
        }
        case 38: // 监控系统通知托盘抵达指定设备
            监控系统通知托盘抵达指定设备((String) args[0], (String) args[1]);
            break;
        case 39: // 库位锁定
            lockInventory((String) args[0], (String) args[1]);
            break;
        case 40: // 库位解锁
            unlockInventory((String) args[0], (String) args[1]);
            break;
        case 42:
            修改库存记录字段((String) args[0], (String) args[1], args[2], DB.checkName((String) args[3]));
            break;
        case 999: // 获取盘点明细
            return 盘点明细((String) object);
        case 1000: // 下发动作给监控系统
            return 下发动作给监控系统((InstructionFacade) object);
        default:
            throw new IllegalArgumentException("未定义" + operation);
        }

        return retVal;
    }

    /**
     * Returns the count rows of one document in jlh order, or null instead of an empty list when
     * the document has none.
     */
    private List<Map<String, String>> 盘点明细(String dh) {
        @SuppressWarnings("unchecked")
        List<Map<String, String>> list = (List<Map<String, String>>) wmsdb.getMappedRowsData("SELECT cpbh,cpmc,cpgg1,jldw,ykcs,sjsl,yk,bz FROM cpPddMx WHERE dh=? ORDER BY jlh", dh);
        return list.size() > 0 ? list : null;
    }

    /**
     * Reads the column before and after the update, so the log entry records both values. The
     * column name zdm must already have passed DB.checkName, as code 42 does, because it is
     * spliced into both statements.
     */
    private void 修改库存记录字段(String tph, String kwbh, Object val, String zdm) {
        String sql = new StringBuilder("SELECT ").append(zdm).append(" FROM cpkcxx WHERE kwbh=? AND tpbh=?").toString();
        String zdzwq = (String) wmsdb.getSingleField(sql, new Object[] { kwbh, tph });

        String sql2 = new StringBuilder("UPDATE cpkcxx SET ").append(zdm).append("=? WHERE kwbh=? AND tpbh=?").toString();
        wmsdb.preparedUpdate(sql2, new Object[] { val, kwbh, tph }, true);
        String zdzxh = (String) wmsdb.getSingleField(sql, new Object[] { kwbh, tph });
        ServerUtil.log(wmsdb, "cpkcxx", new StringBuilder("修改").append(zdm).toString(), kwbh,
                new StringBuilder(String.valueOf(tph)).append(" 新值 ").append(zdzxh).append(" 之前值 ").append(zdzwq).toString());
    }

    /**
     * Restores sfsd to the number of the first unfinished instruction that still touches the slot,
     * so a slot with pending work stays locked by that instruction. The search order is sc_gcgzb
     * (qx or ly), ckzl, cprkzl, cpzkzl (either end), then qtzl. With no pending instruction sfsd
     * becomes 0. Example: an unfinished ckzl row 1234 on the slot gives sfsd=1234.
     */
    private void unlockInventory(String owner, String kwbh) {
        Object zlbh = wmsdb.getSingleField("SELECT zlbh FROM sc_gcgzb WHERE (qx=? OR ly=?) AND zt!=2", new Object[] { kwbh, kwbh });
        if (zlbh == DB.EMPTY) {
            zlbh = wmsdb.getSingleField("SELECT zlbh FROM ckzl WHERE zt!=2 AND kwbh=?", kwbh);
            if (zlbh == DB.EMPTY) {
                zlbh = wmsdb.getSingleField("SELECT zlbh FROM cprkzl WHERE zt!=2 AND kwbh=?", kwbh);
                if (zlbh == DB.EMPTY) {
                    zlbh = wmsdb.getSingleField("SELECT zlbh FROM cpzkzl WHERE zt!=2 AND (zckw=? OR zrkw=?)", new Object[] { kwbh, kwbh });
                    if (zlbh == DB.EMPTY) {
                        zlbh = wmsdb.getSingleField("SELECT zlbh FROM qtzl WHERE zt!=2 AND kwbh=?", kwbh);
                    }
                }
            }
        }
        // Only slots with stock, or with the -2 lock set by lockInventory, are updated; an empty
        // slot with any other lock value keeps it.
        wmsdb.preparedUpdate("UPDATE kwjbxx SET sfsd=? WHERE kwbh=? AND (zsl>0 OR sfsd=-2)", new Object[] { zlbh == DB.EMPTY ? Integer.valueOf(0) : zlbh, kwbh }, false);
        ServerUtil.log(wmsdb, "kwjbxx", "库位解锁", kwbh, owner);
    }

    /**
     * Uses -2 as the lock marker, the value 获取托盘位置信息 reports as 设备故障锁. Slots without stock are not
     * locked, but the log entry is written either way.
     */
    private void lockInventory(String owner, String kwbh) {
        wmsdb.preparedUpdate("UPDATE kwjbxx SET sfsd=-2 WHERE kwbh=? AND zsl>0", kwbh, false);
        ServerUtil.log(wmsdb, "kwjbxx", "库位锁定", kwbh, owner);
    }

    private void 修改预约出库时间(String tph, String kwbh, Object newTime) {
        String 之前 = (String) wmsdb.getSingleField("SELECT 预约出库时间 FROM cpkcxx WHERE kwbh=? AND tpbh=?", new Object[] { kwbh, tph });
        wmsdb.preparedUpdate("UPDATE cpkcxx SET 预约出库时间=? WHERE kwbh=? AND tpbh=?", new Object[] { newTime, kwbh, tph }, true);
        String 之后 = (String) wmsdb.getSingleField("SELECT 预约出库时间 FROM cpkcxx WHERE kwbh=? AND tpbh=?", new Object[] { kwbh, tph });
        ServerUtil.log(wmsdb, "cpkcxx", "修改预约出库时间", kwbh, new StringBuilder(String.valueOf(tph)).append(" 新的时间 ").append(之后).append(" 之前时间 ").append(之前).toString());
    }

    private void 监控系统通知托盘抵达指定设备(String sbid, String tph) {

        // Both updates go in one preparedUpdate call, in list order: first the cells waiting for
        // sorting, then sbcs3 of the device row, which the registration request later checks.
        List<String> sqls = new ArrayList<>(2);
        List<Object[]> argsList = new ArrayList<>(2);
        sqls.add(sqlMarkPalletArrived);
        argsList.add(new Object[] { sbid, tph });

        sqls.add("UPDATE wxzd_sbztxx SET sbcs3=? WHERE sbid=?");
        argsList.add(new Object[] { tph, sbid });
        wmsdb.preparedUpdate(sqls, argsList, false);
    }

    /**
     * 监控系统通知 WMS 系统分选系统已经准备好接收某物料
     * 
     * @param sbid String 分选系统设备号
     * @param tph String 托盘号
     * @return UD09 分选设备时为托盘上电池的状态，否则为设备记录的 sbcs4 值，未匹配时为 null
     */
    public static String 监控系统请求注册托盘(DB wmsdb, DB cellDb, String sbid, String tph) {
        // With a device row, a device ID starting with "UD09" returns the first dczt of the
        // pallet's bound cells from cellDb, and throws when none are bound. Any other device
        // returns sbcs4 after unbinding finished cells, but only when sbcs3 is empty; otherwise it
        // returns null with no update. Without a device row, finished cells are unbound and null
        // is returned.
        String result = null;
        Map<String, String> map = wmsdb.getSingleRow("SELECT sbcs3,sbcs4 FROM wxzd_sbztxx WHERE sbid=?", sbid);
        if (map != null) {
            String monitorSBCS3 = map.get("sbcs3");
            if (sbid.startsWith("UD09")) {
                List<List<String>> r = cellDb.getVDataWithPrepareStatement(sql获取56楼服务器上存储的电池数据, tph);
                if (r.size() == 0)
                    throw new RuntimeException("未找到绑定电池记录");
                result = r.get(0).get(0);
                ServerUtil.log(wmsdb, "sc_cells", "分选盘注册", tph, new StringBuilder(String.valueOf(sbid)).append(" > ").append(result).toString());
            } else if (ServerUtil.isNull(monitorSBCS3)) {
                wmsdb.preparedUpdate(sql分选空盘注册点解绑, new Object[] { sbid, tph }, false);
                result = map.get("sbcs4");
            }
        } else {
            wmsdb.preparedUpdate(sql分选空盘注册点解绑, new Object[] { sbid, tph }, false);
            result = null;
        }
        return result;
    }

    /**
     * Builds the inbound move for a pallet that returns after the outbound instruction cached. It
     * tries, in order: the target (qx) of that instruction's sc_gcgzb row, then the destination
     * configured for the device in wxzd_sbztxx, then the pallet's pending inbound record. A cached
     * instruction without a pallet number is rejected.
     */
    private Instruction 自动将出库托盘转入库(String device, Instruction cached) {
        String carrier = cached.getCarrier();
        if (ServerUtil.isNull(carrier))
            throw new RuntimeException(new StringBuilder("出库指令“").append(cached.getProducer()).append('.').append(cached.getNo()).append("”未指定托盘号，无法自动转入库").toString());

        Instruction ins = null;
        // When the tracking row names a target known to kwjbxx, the pallet is registered again to
        // that slot, with the row's wczlzt as its status. A target unknown to kwjbxx yields a bare
        // 入库 instruction that reuses the outbound number.
        Map<String, Object> zlxx = wmsdb.getSingleRow("SELECT wczlzt,qx FROM sc_gcgzb WHERE zlbh=?", cached.getNo());
        if (zlxx != null) {
            String kwbh = (String) zlxx.get("qx");
            String wczlzt = (String) zlxx.get("wczlzt");
            if (!ServerUtil.isNull(kwbh)) {
                zlxx = wmsdb.getSingleRow("SELECT ckmc,zsl FROM kwjbxx WHERE kwbh=?", kwbh);
                if (zlxx != null) {
                    List<List<String>> info = wmsdb.getVDataWithPrepareStatement(sql获取回库托盘信息, carrier);
                    if (info.size() == 0)
                        throw new RuntimeException("未找到出库托盘的物料信息");
                    // A pending v_zyzl record for the pallet means its inbound record already
                    // exists, so that record is reused with height and weight 0 instead of a
                    // second one being written.
                    if (!wmsdb.hasAnyData("SELECT 2 FROM v_zyzl WHERE tph=?", carrier)) {
                        return 生成托盘对应的入库作业指令(carrier, 生成组盘入库指令记录(info, (String) zlxx.get("ckmc"), carrier, device, wczlzt, null, kwbh, (String) zlxx.get("zsl")), kwbh, info, "cprkzl", "zt");
                    }
                    return 获取指定托盘号的组盘任务(device, carrier, 0, 0, null);
                }
                ins = new Instruction(cached.getNo());
                ins.setType("入库");
                ins.setCarrier(carrier);
                ins.setTo(new StockCell(kwbh));
                ins.setRemark("WMS出库转入库程序");
                return ins;
            }
        }

        // Fallback to sbcs3 and sbcs4 of the device row. Each may hold two comma-separated
        // alternatives; the part after the comma applies when the pallet has bound cells marked
        // '待定' or 'NG'. In this method kwbh carries the sbcs3 value, which is matched against
        // zlzt, not against a slot code.
        zlxx = wmsdb.getSingleRow("SELECT sbcs3,sbcs4 FROM wxzd_sbztxx WHERE sbid=?", device);
        String kwbh = null, zlzt = "", ckkw = null;
        if (zlxx != null) {
            kwbh = (String) zlxx.get("sbcs3");
            int pos = kwbh.indexOf(',');
            String depTowers = (String) zlxx.get("sbcs4");
            if (pos >= 0) {
                int pos2 = depTowers.indexOf(',');
                // Both columns must be split the same way; a comma in sbcs3 with none in sbcs4 is
                // reported as a configuration mismatch.
                if (pos2 < 0)
                    throw new RuntimeException(new StringBuilder("wxzd_sbztxx表，sbid=").append(device).append(" 记录的sbcs3和sbcs4配置不匹配").toString());
                // 托盘上有待定或NG电池时取逗号后的配置
                if (carrier == null || carrier.length() == 0 || !wmsdb.hasAnyData("SELECT 2 FROM sc_cells WHERE NG IN('待定','NG') AND tpbh=? AND isBinding='Y'", carrier)) {
                    depTowers = depTowers.substring(0, pos2).trim();
                    kwbh = kwbh.substring(0, pos).trim();
                } else {
                    depTowers = depTowers.substring(pos2 + 1).trim();
                    kwbh = kwbh.substring(pos + 1).trim();
                }
                ins = new Instruction();
                ins.setType("入库");
                ins.setCarrier(carrier);

                String tmpKwbh = null;
                // sbcs4 may list entries separated by '|'. When a free slot whose zlzt equals the
                // kwbh value is found (smallest storeDist first), the entry starting with its hdh
                // is chosen, and the text after its first '.' becomes the temporary target.
                // Example: "A.101|B.202" with a free slot in hdh "B" gives "202"; with no match
                // the first entry gives "101".
                pos2 = depTowers.indexOf('|');
                if (pos2 > 0) {
                    if (kwbh != null && kwbh.length() > 0) {
                        Map<String, Object> slot = wmsdb.getSingleRow("SELECT hdh,kwbh FROM kwjbxx WHERE zlzt=? AND 托盘个数=0 AND sfsd=0 AND zsl=0 AND sfyx=1 ORDER BY storeDist", kwbh);
                        if (slot != null) {
                            String hdh = (String) slot.get("hdh");

                            for (String s : depTowers.split("\\|")) {
                                if (s.startsWith(hdh)) {
                                    tmpKwbh = s.substring(s.indexOf('.') + 1);
                                    ckkw = (String) slot.get("kwbh");
                                    break;
                                }
                            }
                        }
                    }

                    if (tmpKwbh == null)
                        tmpKwbh = depTowers.substring(depTowers.indexOf('.') + 1, depTowers.indexOf('|'));
                } else
                    tmpKwbh = depTowers;

                // A target that StockCell rejects is logged and null is returned, so no inbound
                // instruction is issued for this request.
                try {
                    ins.setTo(new StockCell(tmpKwbh));
                } catch (Exception e) {
                    logWriter.error(new StringBuilder("临时入库库位 = ").append(tmpKwbh).append(", 目标站 = ").append(depTowers).append(", 预计入库库位 ").append(ckkw).toString());
                    return null; // 本次请求先不下发入库指令
                }
                ins.setRemark("WMS");
            } else if (ServerUtil.isNull(kwbh) && !ServerUtil.isNull(depTowers)) {
                ins = new Instruction();
                ins.setType("入库");
                ins.setCarrier(carrier);
                ins.setTo(new StockCell(depTowers));
                ins.setRemark("WMS");
            }
        }

        // Only a numbered material pallet (emptySalvers 0) with no pending record gets new cprkzl
        // rows, built from its latest outbound data.
        if (carrier != null && carrier.length() > 0 && cached.emptySalvers == 0) {
            if (!wmsdb.hasAnyData("SELECT 2 FROM v_zyzl WHERE tph=?", carrier)) {
                List<List<String>> list = wmsdb.getVDataWithPrepareStatement("SELECT zlzt,ckmc,cpbh,lpxx,sl,bzl,gydw,cfwz FROM v_最近托盘出库信息 WHERE tph=? ORDER BY cfwz", carrier);
                int n = list.size();
                // With no outbound data, the pallet's in-progress (zt=1) tracking row is marked
                // finished, and errors there are only printed. The request then fails unless a
                // device destination was already found.
                if (n == 0) {
                    try {
                        String zlbh = (String) wmsdb.getSingleField("SELECT zlbh FROM sc_gcgzb WHERE tpbh=? AND zt=1", carrier);
                        if (zlbh != DB.EMPTY) {
                            debug(new StringBuilder("出库转入库自动完成出库记录：").append(zlbh).toString());
                            wmsdb.preparedUpdate("UPDATE sc_gcgzb SET zt=2 WHERE zlbh=?", zlbh, true);
                        }
                    } catch (Exception e) {
                        debug(new StringBuilder("出库转入库自动完成出库记录出错：").append(e.toString()).toString());
                    }

                    if (ins == null)
                        throw new IllegalStateException("未找到可入库托盘数据");
                }

                // Without a device configuration, the status value comes from the first outbound
                // row, its zlzt column.
                if (kwbh == null)
                    kwbh = list.get(0).get(0);

                if (kwbh.length() > 0) {
                    // jlh is computed inside each INSERT as MAX(jlh)+1, so rows in the same batch
                    // get consecutive values. Bind order: tpcrk and czr are the device, zlzt is
                    // the kwbh value and ykcs is 0. kwbh is the slot ckkw chosen above, which is
                    // null when none was chosen.
                    String sqlInsert = "INSERT INTO cprkzl(jlh,tpcrk,zlbh,tpbh,zlzt,ykcs,kwbh,ckmc,cpbh,lpxx,sl,bzl,gydw,cfwzxx,czr)\nSELECT ISNULL(MAX(jlh) + 1, 1),?,?,?,?,0,?,?,?,?,?,?,?,?,? FROM cprkzl";
                    Integer no = ServerUtil.nextInstNo(wmsdb, 1);
                    if (logWriter.isInfoLevel())
                        logWriter.info(new StringBuilder(Thread.currentThread().toString()).append("出库托盘").append(carrier).append("的生成入库指令，指令编号 ").append(no).toString());
                    List<String> sqls = new ArrayList<>(n + 1);
                    List<Object[]> args = new ArrayList<>(n + 1);
                    for (List<String> row : list) {
                        sqls.add(sqlInsert);
                        args.add(new Object[] { device, no, carrier, kwbh, ckkw, row.get(1), row.get(2), row.get(3), row.get(4), row.get(5), row.get(6), row.get(7), device });
                    }

                    // The same batch resets the bound cells to '等待', saving the previous dczt in
                    // zjdczt and storing the new status value.
                    sqls.add("UPDATE sc_cells SET sywz=0,runStatus='等待',zjdczt=dczt,dczt=? WHERE tpbh=? AND isBinding='Y'");
                    args.add(new Object[] { kwbh, carrier });
                    wmsdb.preparedUpdate(sqls, args, false);
                }
            }
        }

        // Without an instruction from the earlier branches, the records just written are looked up
        // as a normal inbound task.
        if (ins != null)
            return ins;
        return 获取指定托盘号的组盘任务(device, carrier, 0, 0, null);
    }

    private void 库存托盘直接出库(String user, Map<String, Object> pzxx) {

        // The detail list is removed from the caller's map. A detail with jlh 0 gets its own
        // instruction number and the 9-argument procedure. Every other detail shares one "ckd"
        // serial (ckdh) and the 13-argument procedure, with header fields read on the first such
        // detail.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> stockMxs = (List<Map<String, Object>>) pzxx.remove("mx");
        List<String> sqls = new ArrayList<>();
        List<Object[]> args = new ArrayList<>();
        String ckmc;
        Object tpbh;
        Number sl;
        Integer jlh, instNo = null;
        String bz = (String) pzxx.get("bz");
        String tpcrk = (String) pzxx.get("tpcrk");
        String cklx = null, zlx = null, zl = null, shdw = null, khbh = null;
        Object kwbh;
        List<Integer> zlbhs = new ArrayList<>(2);
        List<Object> tphs = new ArrayList<>(2);

        String ckdh = null;

        Integer flagTpzx = null;
        for (Map<String, Object> mx : stockMxs) {
            jlh = (Integer) mx.get("jlh");
            ckmc = (String) mx.get("ckmc");
            kwbh = mx.get("kwbh");
            tpbh = mx.get("tpbh");
            sl = (Number) mx.get("sl");
            if (jlh == 0) {
                instNo = ServerUtil.nextInstNo(wmsdb, 1);
                if (logWriter.isInfoLevel())
                    logWriter.info(new StringBuilder(Thread.currentThread().toString()).append("库位").append(kwbh).append("托盘直接出库，指令编号 ").append(instNo).toString());

                sqls.add("{CALL p_托盘直接出库(?,?,?,?,?,?,?,?,?)}");
                args.add(new Object[] { user, instNo, jlh, sl, Integer.valueOf(0), ckmc, kwbh, tpcrk, bz });

                zlbhs.add(instNo);
            } else { // 物料托盘才建出库单，空托盘不建
                if (ckdh == null)
                {
                    ckdh = SerialNumber.getSerialNumber("ckd");
                    cklx = (String) pzxx.get("cklx");
                    zlx = (String) pzxx.get("zlx");
                    zl = (String) pzxx.get("zl");
                    shdw = (String) pzxx.get("shdw");
                    khbh = (String) pzxx.get("khbh");
                }

                sqls.add("{CALL p_托盘直接出库(?,?,?,?,?,?,?,?,?,?,?,?,?)}");
                args.add(new Object[] { user, ckdh, jlh, sl, cklx, ckmc, kwbh, tpcrk, bz, zlx, zl, shdw, khbh });
            }
            // tphs collects the distinct pallet numbers, which are used only in the log entry.
            if (tphs.indexOf(tpbh) < 0)
                tphs.add(tpbh);
        }

        // All procedure calls run in one batch before anything is sent to the monitoring system.
        wmsdb.preparedUpdate(sqls, args, false);
        // Bit 0x80 of the user's qx for module "10400005" allows sending. Example: qx 0x81 passes,
        // while 0x7F returns at the next line, leaving the records created but nothing sent and no
        // log entry.
        if (ckdh != null) {
            // 检查作业人员出库下发权限
            if ((ServerUtil.getInt(wmsdb.getSingleField("SELECT qx FROM zc_yhmkqx WHERE yhm=? AND mkbm=?", new Object[] { user, "10400005" })) & 0x80) == 0) {
                return;
            }

            // Reads back the ckzl instructions the procedures created for this document. The
            // fourth column is 1 when the instruction takes less than the slot holds (sl<ykcs) or
            // when the warehouse requires picking (flagTpzx=1).
            @SuppressWarnings("unchecked")
            Vector<List<String>> vc = (Vector<List<String>>) wmsdb.getVDataWithPrepareStatement(
                    "SELECT DISTINCT z.zlbh,z.tpbh,z.kwbh\n" + ",CASE WHEN z.sl<z.ykcs OR c.flagTpzx=1 THEN 1 ELSE 0 END 拣选\n"
                            + "FROM ckzl z JOIN ckxx c ON z.ckmc=c.dm WHERE z.pzbh=? ORDER BY 1",
                    ckdh);
            Instruction conv;
            for (List<String> list : vc) {
                Integer zlbh = ServerUtil.getInt(list.get(0));
                conv = new Instruction(zlbh.intValue());
                conv.setCarrier(list.get(1));
                conv.setFrom(new StockCell(list.get(2)));
                if (!ServerUtil.isNull(tpcrk)) {
                    conv.setProducer(tpcrk);
                }
                conv.setType(list.get(3).equals("1") ? "拣选出库" : "整盘出库");
                conv.feedbackURL = ASService.getCachedRequest().getRequestURL().toString();
                conv.setRemark(
                        ((String) wmsdb.getSingleField("SELECT 托盘信息 a FROM TF_出入库托盘信息(?,'ckzl')", zlbh)));
                // Each instruction is sent with its own request (99, 5). A failure is only
                // printed; accepted numbers are added to zlbhs.
                ObjectFromServlet ofs = RemoteAccesser.commitRequest(99, 5, conv);
                if (ofs.isSuccess())
                    zlbhs.add(zlbh);
                else
                    debug(new StringBuilder("物料托盘直接出库到监控系统出错 ").append(ofs.getReturnedValue()).toString());
            }
        } else {
            // 空托盘
            if (zlbhs.size() > 0) {
                // Empty-pallet branch: each new qtzl instruction is read again to fill the
                // Instruction. Its sl becomes emptySalvers, so it must parse as a short.
                String tpSql = "SELECT DISTINCT z.sl,z.tpbh,z.kwbh\n" + ",CASE WHEN z.sl<z.ykcs OR c.flagTpzx=1 THEN 1 ELSE 0 END 拣选\n"
                        + "FROM qtzl z JOIN ckxx c ON z.ckdm=c.dm WHERE z.zlbh=? ORDER BY 2";
                Map<String, Object> tp;
                Instruction conv;
                List<Integer> 新建指令 = new ArrayList<>(zlbhs);
                zlbhs.clear(); // 只记下发成功的指令
                for (Integer zlbh : 新建指令) {
                    tp = wmsdb.getSingleRow(tpSql, zlbh);
                    conv = new Instruction(zlbh.intValue());
                    conv.setCarrier((String) tp.get("tpbh"));
                    conv.setFrom(new StockCell((String) tp.get("kwbh")));
                    if (!ServerUtil.isNull(tpcrk)) {
                        conv.setProducer(tpcrk);
                    }
                    conv.setType(((String) tp.get("拣选")).equals("1") ? "拣选出库" : "整盘出库");
                    conv.feedbackURL = ASService.getCachedRequest().getRequestURL().toString();
                    conv.emptySalvers = Short.parseShort((String) tp.get("sl"));
                    conv.setRemark(new StringBuilder("出空盘,个数").append(conv.emptySalvers).toString());
                    ObjectFromServlet ofs = RemoteAccesser.commitRequest(99, 5, conv);
                    if (ofs.isSuccess())
                        zlbhs.add(zlbh);
                    else
                        debug(new StringBuilder("空托盘直接出库到监控系统出错 ").append(ofs.getReturnedValue()).toString());
                }
            }
        }

        // The log key is the document number for material pallets, otherwise the list of accepted
        // empty-pallet instruction numbers.
        ServerUtil.log(wmsdb, ckdh != null ? "ckd" : "qtzl", "托盘出库", ckdh != null ? ckdh : zlbhs.toString(), tphs.toString());
    }

    /**
     * Asks the monitoring system (request 32) whether the pallet is on a device. Otherwise it
     * describes the pallet's slot, or failing that its pending inbound record, as text joined with
     * <BR/>. Returns null when nothing is found, and throws with the monitor's message when the
     * request fails.
     */
    private String 获取托盘位置信息(String tph) {
        ObjectFromServlet ofs = RemoteAccesser.commitRequest(99, 32, tph);
        if (ofs.isSuccess()) {
            String info = (String) ofs.getReturnedValue();
            if (info != null) {
                info = new StringBuilder("在设备 ").append(info).append(" 上").toString();
            }
            if (info == null) {
                Map<String, Object> map = wmsdb.getSingleRow("SELECT kwbh,托盘个数,sfsd,suolx,锁定人,锁定备注 FROM kwjbxx WHERE tpbh=? AND zsl>0", tph);
                if (map != null) {
                    int sfsd = ServerUtil.getInt(map.get("sfsd"));
                    int tpgs = ServerUtil.getInt(map.get("托盘个数"));
                    String kw = new StringBuilder("存放库位：").append(map.get("kwbh")).toString();
                    if (tpgs == 0) {
                        kw = new StringBuilder(kw).append("（可能实际不在库位上）").toString();
                    }
                    info = new StringBuilder(kw).append("<BR/>").toString();

                    // sfsd above 0 is the locking instruction's number, labelled 入 when suolx is
                    // "1" and 出 otherwise; example: sfsd 1234 with suolx "1" adds "入库指令：1234".
                    // Values below -1, such as the -2 set by lockInventory, read as 设备故障锁, and -1
                    // shows the locking person and remark.
                    if (sfsd > 0)
                        info = info + ("1".equals(map.get("suolx")) ? "入" : "出") + "库指令：" + sfsd;
                    else if (sfsd < -1)
                        info = info + "设备故障锁";

                    if (sfsd == -1) {
                        info = new StringBuilder(info).append("锁定人：").append(map.get("锁定人")).toString();
                        info = new StringBuilder(info).append("<BR/>").toString();
                        info = new StringBuilder(info).append("备注：").append(map.get("锁定备注")).toString();
                    }
                } else {
                    // Pending inbound data comes from v_zyzl, with its zlzt translated through the
                    // code-table rows where sbm='zl'.
                    Map<String, Object> yw = wmsdb.getSingleRow("SELECT a.rkwz,a.rksl,b.mc FROM v_zyzl a,usun_dm_mc_dzb b WHERE a.tph=? AND b.sbm='zl' AND a.zlzt=b.dm", tph);
                    if (yw != null) {
                        info = new StringBuilder("待入库物资：").append(yw.get("rkwz")).toString();
                        info = new StringBuilder(info).append("<BR/>").toString();
                        info = new StringBuilder(info).append("<br>待入库数量：").append(yw.get("rksl")).toString();
                        info = new StringBuilder(info).append("<BR/>").toString();
                        info = new StringBuilder(info).append("<br>物资质量状态：").append(yw.get("mc")).toString();
                    }
                }
            }
            return info;
        } else
            throw new RuntimeException((String) ofs.getReturnedValue());
    }

    /**
     * Replaces the pallet's row in the ERP table t_i_出库托盘信息表. The delete and the insert go in one
     * call, with 托盘标识 2 when flag is "1", otherwise 3, and 状态 0.
     */
    private void 通知托盘要出库(String tph, String flag) {
        int state = "1".equals(flag) ? 2 : 3;

        List<String> sqls = new ArrayList<>(2);
        List<Object> argsList = new ArrayList<>(2);
        sqls.add(" DELETE t_i_出库托盘信息表 WHERE 托盘号=?");
        argsList.add(tph);

        sqls.add("INSERT t_i_出库托盘信息表(托盘号,托盘标识,状态)VALUES(?,?,0)");
        argsList.add(new Object[] { tph, Integer.valueOf(state) });

        erpdb.preparedUpdate(sqls, argsList, false);
    }

    private void 监控系统反馈堆垛机放货完成状态(Instruction inst) {
        // ==================更新库位数据信息================
        int emptySalvers = inst.emptySalvers;
        // An instruction that carries no empty-pallet count still places one pallet, so the count
        // falls back to 1.
        int count = emptySalvers;
        if (count == 0)
            count = 1;

        StockCell st;
        // The source slot is cleared of pallets and stamped with this instruction as the last
        // pickup.
        if ((st = inst.getFrom()) != null) {
            wmsdb.preparedUpdate(
                    " UPDATE kwjbxx SET 托盘个数=0,最近托盘取走时间=getdate(),最近取托盘指令号=? WHERE kwbh=? AND xnkw IN(0,3)",
                    new Object[] { Integer.valueOf(inst.getNo()), st.getKwbh() }, false);
        }

        if ((st = inst.getTo()) != null) {
            // FULL_IN only marks the slot as holding one pallet when it recorded none; other
            // statuses use 更改入库库位托盘状态语句. Example: emptySalvers 3 sets 托盘个数 3, sfwzzl 'T' and zsl
            // 3. emptySalvers 0 sets 托盘个数 1 and the carrier as tpbh, leaving sfwzzl and zsl
            // unchanged.
            if (Instruction.FULL_IN.equals(inst.getStatus()))
                wmsdb.preparedUpdate(" UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh=? AND 托盘个数=0 AND xnkw IN(0,3)", new Object[] { st.getKwbh() }, false);
            else
                wmsdb.preparedUpdate(更改入库库位托盘状态语句,
                        new Object[] { Integer.valueOf(count), Integer.valueOf(inst.getNo()), inst.getCarrier(), Integer.valueOf(emptySalvers), Integer.valueOf(emptySalvers),
                                Integer.valueOf(emptySalvers), st.getKwbh() },
                        false);
        }
    }

    /**
     * 查询指定排上各库位的托盘号及占用状态
     * 
     * @param lane String 排号
     * @return Vector 每行依次为库位编号、托盘号、是否有货
     */
    private Vector 获取指定排号的库位状态(String lane) {
        // Only real slots (xnkw=0) of the lane are listed; the third column is 1 when zsl>0.
        return wmsdb.getVDataWithPrepareStatement("SELECT kwbh,tpbh,CASE WHEN zsl>0 THEN 1 ELSE 0 END zyl FROM kwjbxx WHERE xnkw=0 AND pai=?", lane);
    }

    /**
     * 监控系统上报托盘确认回库
     *
     * @param zlbh Integer 指令编号
     * @return boolean 指令剩余数量大于0或无法获取时返回true，剩余为0时返回false
     */
    private boolean 监控系统上报托盘确认回库(Integer zlbh) {
        // p_出库确认 runs first with a null second argument; then the remaining quantity is
        // MAX(ykcs)-SUM(sl) over the instruction's rows. Example: ykcs 10 with sl summing to 7
        // leaves 3 and returns true; a sum of 10 returns false, and a sum of 12 throws.
        wmsdb.callProcedure("p_出库确认", new Object[] { zlbh, null });
        String s = (String) wmsdb.getSingleField("SELECT MAX(ykcs)-SUM(sl) cy FROM ckzl WHERE zlbh=?", zlbh);
        if (ServerUtil.isNull(s))
            return true;

        double v = ServerUtil.doubleValue(s);
        if (v < 0)
            throw new RuntimeException(new StringBuilder("非法操作，指令 ").append(zlbh).append(" 操作库位的剩余库存数量 ").append(v).append(" 小于0").toString());
        else if (v > 0)
            return true;
        else
            return false;
    }

    /**
     * 生成整托盘转库指令
     * 
     * @param fromInstruction Instruction 触发转库的指令
     * @param from String 转出库位
     * @param to String 转入库位
     * @param deviceID String 操作设备或操作人
     * @return Instruction
     */
    private Instruction 生成整托盘转库指令(Instruction fromInstruction, String from, String to, String deviceID) {
        // Returns null for a 拣选回库 trigger, or when the slot checks below find no pallet.
        Instruction ins = null;
        if (fromInstruction != null && "拣选回库".equals(fromInstruction.getType()))
            return ins;

        Integer pxzl = fromInstruction != null ? fromInstruction.getNo() : 0;
        // The pallet is read only when all of these hold: the source slot holds stock and is
        // unlocked or locked by the triggering instruction (pxzl, which is 0 without a trigger);
        // the target is unlocked, empty and holds no pallet; and neither slot has an unfinished
        // instruction. Otherwise the result is DB.EMPTY.
        String carrier = (String) wmsdb.getSingleField(
                "SELECT tpbh FROM kwjbxx c WHERE c.kwbh=? AND c.sfsd IN(0,?) AND c.zsl>0\n"
                        + "AND EXISTS(SELECT 2 FROM kwjbxx r WHERE r.kwbh=? AND r.sfsd IN(0) AND r.zsl=0 AND r.托盘个数=0)\nAND NOT EXISTS(SELECT 2 FROM v_未完成指令 WHERE kwbh IN(?,?))",
                new Object[] { from, pxzl, to, from, to });
        if (carrier != DB.EMPTY) {
            String remark = null;

            if (fromInstruction != null)
                remark = new StringBuilder(fromInstruction.toString()).append(" 触发转库").toString();
            Object[] array = new Object[] { null, from, to, deviceID, "", remark };
            // Element 0 is registered as an INTEGER output parameter, so after the call array[0]
            // holds the new transfer number. The other arguments are source, target, device, an
            // empty string and the remark.
            wmsdb.callProcedure("p_生成整托盘转库指令", array, 0, Types.INTEGER);

            ins = new Instruction(((Integer) array[0]).intValue());
            ins.setType("转库");
            ins.setCarrier(carrier);
            ins.setFrom(new StockCell(from));
            ins.setTo(new StockCell(to));
            // Feedback goes to the trigger's URL when there is a trigger; the footprint routes
            // monitor feedback to cpZkzl.zt.
            ins.feedbackURL = fromInstruction != null ? fromInstruction.feedbackURL : serviceURL;
            ins.setFootprint(new String[] { "zt", "cpZkzl" });
        }
        return ins;
    }

    /**
     * Finds up to two empty slots to which the pallet on slot fromType can move; fromType is bound
     * to r.kwbh, so it is a slot code. Candidates share hdh, xnkw and ckmc with that slot and are
     * neither the slot nor its wckw. They must allow at least its weight and height, have no
     * instruction lock on their nckw, and have a free, empty wckw. forOutstock allows only sfsd 0;
     * otherwise manual locks (-1) also qualify.
     */
    private String[] 获取转入浅货位(String fromType, String filteredStations, boolean forOutstock) {
        String sql = new StringBuilder("SELECT TOP 2 x.kwbh FROM kwjbxx x LEFT JOIN")
                .append("(SELECT kwbh,MAX(ISNULL(cpbh+'.'+lpxx, cpbh+'.'))wz,MAX(cpbh)cp FROM cpkcxx GROUP BY kwbh)a ").append("ON x.nckw=a.kwbh\r\n")
                .append(",kwjbxx r LEFT JOIN ").append("(SELECT kwbh,MAX(ISNULL(cpbh+'.'+lpxx, cpbh+'.'))wz,MAX(cpbh)cp FROM cpkcxx GROUP BY kwbh)b ON r.kwbh=b.kwbh\r\n")
                .append("WHERE x.sfsd IN(").append(forOutstock ? "0" : "0,-1").append(") AND x.托盘个数=0 AND x.zsl=0")
                .append("\r\n AND r.kwbh=? AND x.hdh=r.hdh AND x.xnkw=r.xnkw AND x.ckmc=r.ckmc AND x.kwbh NOT IN(r.kwbh,r.wckw)")
                .append("\r\n AND ISNULL(x.kfwpzl,0)>=ISNULL(r.kfwpzl,0) AND ISNULL(x.kfwpgd,0)>=ISNULL(r.kfwpgd,0)")
                .append("\r\n AND NOT EXISTS(SELECT 2 FROM kwjbxx k WHERE k.kwbh=x.nckw AND (k.sfsd>0))")
                .append("\r\n AND NOT EXISTS(SELECT 2 FROM kwjbxx w WHERE w.kwbh=x.wckw AND (w.sfsd != 0 OR w.zsl>0))").toString();

        List<Object> values = new ArrayList<>();
        values.add(fromType);
        // filteredStations is turned into placeholders whose values follow fromType in values,
        // matching their position in the statement.
        if (!ServerUtil.isNull(filteredStations))
            sql += new StringBuilder("\r\n").append(" AND x.kwbh NOT IN(").append(ServerUtil.toParameters(filteredStations, values)).append(")").toString();

        // Order: slots with no nckw come first. Next come slots whose nckw stock matches r's stock
        // by product and lot (0), by product only (1) or by neither (2), then slots matching on
        // qysx. The last key is the distance product (|Δlie|+1)*(|Δceng|+1); example: 3 columns
        // and 1 level apart gives 4*2=8.
        sql = new StringBuilder(sql).append("\r\n").append("ORDER BY CASE WHEN x.nckw IS NULL THEN 0 ELSE 1 END").toString();
        sql = new StringBuilder(sql).append("\r\n").append(", CASE a.wz WHEN b.wz THEN 0 ELSE (CASE a.cp WHEN b.cp THEN 1 ELSE 2 END) END").toString();
        sql = new StringBuilder(sql).append("\r\n ,CASE WHEN (x.qysx IS NULL OR x.qysx=r.qysx) THEN 0 ELSE 1 END").toString();
        sql = new StringBuilder(sql).append("\r\n ,(ABS(CAST(x.lie AS INT)-CAST(r.lie AS INT))+1)*(ABS(x.ceng-r.ceng)+1)").toString();

        List<Object> arr = wmsdb.getSingleVDataException(sql, values.toArray());
        // No match returns an empty array, after the statement is printed.
        if (arr.size() == 0)
            debug(new StringBuilder("获取 ").append(fromType).append(" 的临时转入浅货位 ").append(arr).append(" 语句：").append(sql).toString());
        return arr.toArray(new String[arr.size()]);
    }

    /**
     * 获取指定堆垛机的可执行作业指令
     * 
     * @param deviceID String 设备号
     * @return Instruction 可执行的指令，没有时返回 null
     */
    private Instruction 获取可执行的任务(String deviceID, Object[] excludedStations, String excludedInstructions, String excludedSlots) {
        // Picks the pending outbound instruction for stacker deviceID from v_待执行出库作业指令 with the
        // lowest 优先级, ties ordered by 双伸库位, after dropping excluded instruction numbers, slots and
        // exit stations. Placeholders are appended in the same order as their values are added to
        // values.
        StringBuffer sql = new StringBuffer("SELECT zlbh,ckkw,tpbh,优先级,出库口,wckw FROM v_待执行出库作业指令 WHERE 堆垛机=?");
        List<Object> values = new ArrayList<>();
        values.add(deviceID);
        if (excludedInstructions != null && excludedInstructions.length() > 0)
            sql.append(" AND zlbh NOT IN(").append(ServerUtil.toParameters(excludedInstructions, values)).append(')');

        if (excludedSlots != null && excludedSlots.length() > 0)
            sql.append(" AND ckkw NOT IN(").append(ServerUtil.toParameters(excludedSlots, values)).append(')');

        if (excludedStations != null && excludedStations.length > 0) {
            sql.append(" AND 出库口 NOT IN(");
            for (int i = 0; i < excludedStations.length; i++) {
                if (i > 0)
                    sql.append(',');
                sql.append('?');
                values.add(excludedStations[i]);
            }
            sql.append(')');
        }
        sql.append(" ORDER BY 优先级,双伸库位");
        Map<String, Object> map = wmsdb.getSingleRow(sql.toString(), values.toArray());
        Instruction inst = null;
        // With no outbound work, and only when setting 自动扫描执行转库指令 is "1", a pending transfer is
        // taken instead.
        if (map == null) {
            if ("1".equals(ServerUtil.getConfig(wmsdb, "自动扫描执行转库指令"))) {
                // 没有待执行的出库指令时，查找待执行的转库指令
                sql.setLength(0);
                sql.append("SELECT zlbh,zckw,zrkw,tpbh,出入库口 FROM v_待执行转库作业指令 WHERE 堆垛机=?");
                values.clear();
                values.add(deviceID);
                if (excludedInstructions != null && excludedInstructions.length() > 0) {
                    sql.append(" AND zlbh NOT IN(").append(ServerUtil.toParameters(excludedInstructions, values)).append(')');
                }

                // The excluded slots are added twice, once for each end of the transfer, so values
                // receives the list twice, in placeholder order.
                if (excludedSlots != null && excludedSlots.length() > 0) {
                    sql.append(" AND zckw NOT IN(").append(ServerUtil.toParameters(excludedSlots, values)).append(')');

                    sql.append(" AND zrkw NOT IN(").append(ServerUtil.toParameters(excludedSlots, values)).append(')');
                }
                sql.append(" ORDER BY 优先级");
                map = wmsdb.getSingleRow(sql.toString(), values.toArray());
                if (map != null) {
                    String zlbh = (String) map.get("zlbh");
                    inst = new Instruction(Integer.parseInt(zlbh));
                    inst.setCarrier((String) map.get("tpbh"));
                    inst.setFootprint(new String[] { "zt", "cpzkzl" });
                    String from = (String) map.get("zckw");
                    String to = (String) map.get("zrkw");
                    inst.setFrom(new StockCell(from));
                    inst.setTo(new StockCell(to));
                    String deviceId = (String) map.get("出入库口");
                    if (deviceId != DB.NULL) {
                        inst.setProducer(deviceId);
                    }
                    inst.setType("转库");
                }
            }
        } else {
            String from = (String) map.get("ckkw");
            String to = (String) map.get("wckw");
            String deviceId = (String) map.get("出库口");
            String zlbh = (String) map.get("zlbh");
            int priority = Integer.parseInt((String) map.get("优先级"));
            // zlxx supplies the remark (a) and whether the instruction is a pick (c = "1").
            Map<String, Object> zlxx = wmsdb.getSingleRow("SELECT 托盘信息 a,是否拣选 c FROM TF_出入库托盘信息(?, 'ckzl')", zlbh);
            boolean pickFlag = "1".equals(zlxx.get("c"));

            // A non-null wckw names a slot (to) that is checked first, but only when it is
            // unlocked and has nckw and sfwzzl set. checkResult 1 means it is empty and free of
            // unfinished instructions. checkResult 2 means it holds pallets and has no unfinished
            // instruction. In every other case the outbound instruction is returned as usual.
            if (to != DB.NULL) {
                Map<String, Object> 库位 = wmsdb.getSingleRow("SELECT tpbh,CASE WHEN zsl>0 THEN 1 ELSE 0 END 有货,托盘个数 FROM kwjbxx WHERE sfsd=0 AND kwbh=? AND nckw IS NOT NULL AND sfwzzl IS NOT NULL", to);
                if (库位 != null) {
                    int checkResult = 0;
                    if (((String) 库位.get("有货")).equals("1")) {
                        if (!"0".equals(库位.get("托盘个数"))) {
                            if (!wmsdb.hasAnyData("SELECT 2 FROM v_未完成指令 WHERE kwbh=?", to))
                                checkResult = 2;
                        }
                    } else if (!wmsdb.hasAnyData("SELECT 2 FROM v_未完成指令 WHERE kwbh=?", to)) {
                        checkResult = 1;
                    }

                    if (checkResult == 1) {
                        String tp = new StringBuilder("深货位托盘出库前将其转入浅货位。出库指令号 ").append(zlbh).toString();
                        Object[] arr = new Object[] { null, zlbh, from, to, "自动程序", tp };
                        synchronized ("TM")
                        {
                            // Output parameter 0 returns the transfer number. The call holds "TM",
                            // so in this JVM it does not overlap other slot searches and moves.
                            wmsdb.callProcedure("p_将深货位出库托盘转入浅货位", arr, 0, Types.INTEGER);
                        }

                        // The transfer from ckkw to the wckw slot is returned in place of the
                        // outbound instruction, with the same priority.
                        inst = new Instruction(((Integer) arr[0]).intValue());
                        inst.setCarrier((String) map.get("tpbh"));
                        inst.setFootprint(new String[] { "zt", "cpZkzl" });
                        inst.setFrom(new StockCell(from));
                        inst.setTo(new StockCell(to));
                        inst.setRemark(tp);
                        if (deviceId != DB.NULL)
                            inst.setProducer(deviceId);
                        inst.setType("转库");
                        inst.priority = priority;
                        inst.feedbackURL = serviceURL;
                        return inst;
                    }

                    if (checkResult == 2) {
                        // Looks for a new slot for the pallet on the wckw slot, excluding that
                        // slot itself, and with outbound rules (sfsd 0 only).
                        String[] parts = 获取转入浅货位(from, new StringBuilder("'").append(to).append("'").toString(), true);
                        if (parts.length > 0) {
                            String tp = "深货位托盘出库前，浅货位托盘直接转入新库位";
                            Object[] arr = new Object[] { null, to, parts[0], "自动程序", zlbh, tp };
                            synchronized ("TM")
                            {
                                wmsdb.callProcedure("p_生成整托盘转库指令", arr, 0, Types.INTEGER);
                            }

                            inst = new Instruction(((Integer) arr[0]).intValue());
                            inst.setCarrier((String) 库位.get("tpbh"));
                            inst.setFootprint(new String[] { "zt", "cpZkzl" });
                            inst.setFrom(new StockCell(to));
                            inst.setTo(new StockCell(parts[0]));
                            inst.setRemark(tp);
                            if (deviceId != DB.NULL)
                                inst.setProducer(deviceId);
                            inst.setType("转库");
                            // priority - 1 sorts ahead of the outbound instruction under the
                            // ascending 优先级 order used above.
                            inst.priority = priority - 1;
                            inst.feedbackURL = serviceURL;
                        }
                        // When no slot is found, inst is still null, so this stacker gets no
                        // instruction on this request.
                        return inst;
                    }
                }
            }
            // Plain outbound: 拣选出库 for a pick, otherwise 整盘出库, with feedback routed to ckzl.zt.
            inst = new Instruction(Integer.parseInt(zlbh));
            inst.setCarrier((String) map.get("tpbh"));
            inst.setFootprint(new String[] { "zt", "ckzl" });
            inst.setFrom(new StockCell(from));
            inst.setRemark((String) zlxx.get("a"));
            if (deviceId != DB.NULL) {
                inst.setProducer(deviceId);
            }
            inst.setType(pickFlag ? "拣选出库" : "整盘出库");
            inst.priority = priority;
            inst.feedbackURL = serviceURL;
        }
        return inst;
    }

    // *********************************************************************************************

    /**
     * 校验托盘是否可以继续执行入库指令
     */
    public static void checkPalletUsable(DB db, String tph) {
        // Two checks, in order. A pending v_zyzl record for the pallet fails, naming the record's
        // instruction, slot and source kind (from storeTable). Otherwise a slot with stock
        // recorded for this pallet fails. Returning normally means the pallet passed both.
        Map<String, Object> thh = db.getSingleRow("SELECT zlh,kw,storeTable FROM v_zyzl WHERE tph=?", tph);
        if (thh != null) {
            String tableName = (String) thh.get("storeTable");
            String type;
            if (tableName.equals("cprkzl"))
                type = "入库指令";
            else if (tableName.equals("qtzl"))
                type = "空盘入库指令";
            else if (tableName.equals("ckzl"))
                type = "拣选回库指令";
            else
                type = "生产码垛记录";
            throw new RuntimeException(new StringBuilder(String.valueOf(tph)).append(" 托盘已经绑定到指令 ").append(thh.get("zlh")).append("，库位 ").append(thh.get("kw")).append(" ，记录来自表 ").append(type).toString());
        }

        thh = db.getSingleRow("SELECT kwbh FROM kwjbxx WHERE tpbh=? AND zsl>0", tph);
        if (thh != null)
            throw new IllegalArgumentException(new StringBuilder("系统记录托盘 ").append(tph).append(" 在库位 ").append(thh.get("kwbh")).append(" 上").toString());
    }

    /**
     * 维护转库指令
     * 
     * @param type 1新增 2修改 3删除 5完成
     * @param zkzl 转库指令实体
     * @param tableName 表名
     * @param czr 操作人
     * @throws InterruptedException
     */
    void maintainZkzl(int type, Zkzl zkzl, String tableName, String czr) throws InterruptedException {
        // INSERT and UPDATE write the transfer here and log it. DELETE and FINISH are passed to
        // maintainInstruction, which writes its own log entry.
        List<String> sqls;
        List<Object[]> argsList;
        String outcome, sql;

        Object zlbh = null;
        switch (type) {
        case INSERT:
            Date 序时日期 = new Date();
            // Preparing the check voucher for the target warehouse on today's date must succeed
            // before anything is inserted. finishCheckInventoryVoucher sits in finally, so it runs
            // even when preparation throws.
            try {
                String bookDate = new SimpleDateFormat("yyyy-MM-dd").format(序时日期);
                CpbbManager.prepareCheckInventoryVoucher(wmsdb, zkzl.getZrck(), bookDate);
            } finally {
                CpbbManager.finishCheckInventoryVoucher(zkzl.getZrck());
            }

            sqls = new ArrayList<>();
            argsList = new ArrayList<>();

            // The target slot's current zsl (null when the slot is unknown) is stored in the
            // zrkwkc column.
            String zckwkc = 获取目标库位上当前库存总数(zkzl.getZrck(), zkzl.getZrkw());
            zlbh = ServerUtil.nextInstNo(wmsdb, 1);
            if (logWriter.isInfoLevel())
                logWriter.info(new StringBuilder(Thread.currentThread().toString()).append("生成托盘").append(zkzl.getTpbh()).append("的转库指令，指令编号 ").append(zlbh).toString());

            sqls.add(DB.prepareInsertStmt(tableName,
                    new String[] { "zlbh", "zcck", "zckw", "zrck", "zrkw", "zckwkc", "zrkwkc", "czr", "zctp", "zrtp", "bz", "zlztBgfx", "scsj" }));
            argsList.add(new Object[] { zlbh, zkzl.getCkdm(), zkzl.getKwbh(), zkzl.getZrck(), zkzl.getZrkw(), zkzl.zckwkc, zckwkc, zkzl.czr, zkzl.getTpbh(), zkzl.getZrtp(), zkzl.bz, zkzl.zlztBgfx, 序时日期 });

            // Element 0 of mx is the comma-separated list of detail columns, checked by
            // DB.checkName; each later element is a Vector of values in that order. Example:
            // "cpbh,sl" gives 2 tokens and INSERT INTO <table>Mx(zlbh,cpbh,sl)VALUES(<zlbh>,?,?),
            // with the instruction number written into the text.
            List mx = zkzl.getMx();
            String cols = DB.checkName((String) mx.get(0));
            int n = new StringTokenizer(cols, ",").countTokens();
            sql = new StringBuffer("INSERT INTO ").append(tableName).append("Mx").append('(').append("zlbh").append(',').append(cols).append(")VALUES(").append(zlbh).append(',')
                    .append(DB.createQuestionMarks(n)).append(')').toString();
            for (int i = 1, mxl = mx.size(); i < mxl; i++) {
                sqls.add(sql);
                argsList.add(((Vector) mx.get(i)).toArray());
            }

            // The header and all details go in one preparedUpdate call.
            wmsdb.preparedUpdate(sqls, argsList, false);
            outcome = "增加";
            break;
        case UPDATE:
            zlbh = zkzl.getZlbh();
            String zrkwkc = 获取目标库位上当前库存总数(zkzl.getZrck(), zkzl.getZrkw());
            // After creation, only the target slot, its stock snapshot and the remark can change.
            wmsdb.preparedUpdate(DB.prepareUpdateStmt(tableName, new String[] { "zrkw", "zrkwkc", "bz" }, "zlbh"), new Object[] { zkzl.getZrkw(), zrkwkc, zkzl.bz, zkzl.getZlbh() }, true);
            outcome = "修改";
            break;
        case DELETE:
        case FINISH:
            maintainInstruction(type, new Object[] { zkzl.getZlbh() }, tableName, "zt", czr);
            return;
        default:
            outcome = null;
        }
        ServerUtil.log(wmsdb, tableName, outcome, String.valueOf(zlbh));
    }

    /**
     * ck is not consulted; the lookup is by slot code alone.
     */
    private String 获取目标库位上当前库存总数(Object ck, Object kw) {
        Object kwzsl = wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?", kw);
        return kwzsl != DB.EMPTY ? (String) kwzsl : null;
    }

    /**
     * 维护盘点单
     * 
     * @param czr 操作人
     * @param type 1新增 3删除 5审核
     * @param dh 单号
     * @param pdd 实体
     * @return 单号
     */
    String maintainCpPdd(Object czr, int type, Object dh, Pdd pdd) {

        String tableName = "cpPdd", outcome = null;

        // The document number comes from pdd when one is given, otherwise from dh; it is the value
        // returned and logged.
        String dh1 = pdd != null ? pdd.getDh() : dh.toString();
        switch (type) {
        case INSERT:
            List<String> sqls = new ArrayList<>();
            List<Object[]> argsList = new ArrayList<>();

            // 新增盘点单
            if (dh1 == null || dh1.length() == 0) {
                // A missing number is filled with a new "pdd" serial and written back into pdd, so
                // the header and every detail use it.
                pdd.setDh(dh1 = SerialNumber.getSerialNumber("pdd"));
            }
            sqls.add(DB.prepareInsertStmt(tableName, new String[] { "dh", "rq", "ckmc", "bz", "托盘即时回库", "yhm" }));
            argsList.add(new Object[] { pdd.getDh(), pdd.getRq(), pdd.getCkdm(), pdd.getBz(), Boolean.valueOf(pdd.托盘即时回库), czr });

            // 新增盘点单明细
            String subSql = DB.prepareInsertStmt(new StringBuilder(tableName).append("Mx").toString(),
                    new String[] { "dh", "jlh", "kwbh", "tpbh", "cpbh", "cpmc", "cpgg1", "cpgg2", "cpgg3", "jldw", "jzl", "lpxx", "zlzt", "ykcs", "gydw", "txm", "cfwzxx" });
            List<PddMx> mx = pdd.getMx();
            for (int i = 0; i < mx.size(); i++) {
                sqls.add(subSql);
                PddMx m = mx.get(i);
                argsList.add(new Object[] { pdd.getDh(), m.jlh, m.getKwbh(), m.tpbh, m.getWzdm(), m.cpmc, m.cpgg1, m.cpgg2, m.cpgg3, m.jldw, m.jzl, m.getWzbh(), m.getZlzt(), m.getSl(),
                        m.gydw, m.txm, m.cfwzxx });
            }
            // Header and details are written in one call.
            wmsdb.preparedUpdate(sqls, argsList, false);

            outcome = "增加";
            break;
        case DELETE:
            wmsdb.preparedUpdate(DB.prepareDeleteStmt(tableName, "dh"), new Object[] { dh }, true);

            outcome = "删除";
            break;
        case FINISH: // 审核盘点单
            // p_finishPdd runs before the external report. If the report is then rejected, the
            // exception carries its message, and the log entry after the switch is skipped.
            wmsdb.callProcedure("p_finishPdd", new Object[] { czr, dh });

            outcome = "审核";

            /* 将盘点明细传递给管理平台接口 */
            JsonObject serverParam = Json.object();
            serverParam.add("StoreHouseID", 1).add("Description", "盘点单据主体描述").add("EmployeeJobCode", czr.toString());

            JsonArray sbody = Json.array();

            // Sums are per product, and a detail without sjsl counts its ykcs instead. Example:
            // rows (ykcs 5, sjsl null) and (ykcs 3, sjsl 2) give Quantity 8 and Amount 7.
            List<Map<String, String>> mappedData = (List<Map<String, String>>) wmsdb
                    .getMappedRowsData("select a.cpbh,sum(a.ykcs) ykcs,sum(a.sjsl) sjsl from (select cpbh, ykcs,ISNULL(sjsl,ykcs) sjsl from cppddmx where dh=?)a "
                            + "group by a.cpbh", dh);
            for (Map<String, String> row : mappedData) {
                JsonObject sdata = Json.object();
                sdata.add("IdentifyCode", row.get("cpbh")).add("Quantity", Double.parseDouble(row.get("ykcs"))).add("Amount", Double.parseDouble(row.get("sjsl"))).add("Description",
                        "非常规操作，说明原因 。");
                sbody.add(sdata);
            }

            serverParam.add("Detail", sbody);

            JsonObject json = Json.parse(JkglManager.getCheckPdd(serverParam.toString(), "0")).asObject();

            // A reply whose "c" is not 0 is treated as a rejection.
            if (json.get("c").asInt() != 0) {
                throw new RuntimeException(json.get("message").asString());
            }
            break;
        default:
            outcome = null;
        }
        ServerUtil.log(wmsdb, tableName, outcome, dh1);

        return dh1;
    }

    /**
     * 维护盘点结果
     * 
     * @param dh 单号
     * @param mx 盘点明细
     */
    void recordPddJg(String dh, PddMx mx) {

        // Rows are matched on both jlh and dh. The log text has the form
        // 库位<slot>，<wzdm>，<wzbh>=<sjsl>, with the wzbh part omitted when it is empty.
        String sql = DB.prepareUpdateStmt("cpPddMx", new String[] { "sjsl", "yk", "maoz", "piz" }, new String[] { "jlh", "dh" });
        wmsdb.preparedUpdate(sql, new Object[] { mx.getSjsl(), mx.yk, mx.getMaoz(), mx.getPiz(), mx.jlh, dh }, true);

        StringBuffer sb = new StringBuffer();
        sb.append("库位").append(mx.kwbh);
        sb.append('，').append(mx.wzdm);
        if (!ServerUtil.isNull(mx.wzbh))
            sb.append('，').append(mx.wzbh);
        sb.append('=');
        sb.append(mx.getSjsl());
        ServerUtil.log(wmsdb, "cpPddMx", "记录盘点结果", dh, sb.toString());
    }

    /**
     * 删除、完成或取消完成作业指令
     * 
     * @param type 3删除 5完成 7取消完成 8更新出库单托盘的出库口
     * @param ids 指令编号
     * @param tableName 操作表
     * @param statusField 操作字段
     * @param czr 操作人
     */
    void maintainInstruction(int type, Object[] ids, String tableName, String statusField, String czr) {

        String outcome = null;

        // ids[0] is the log key, whatever the type.
        Object id = ids[0];
        switch (type) {
        case DELETE:
            Object[][] args = new Object[ids.length][2];
            for (int i = 0; i < ids.length; i++) {
                args[i][0] = ids[i];
                args[i][1] = Instruction.FINISHED;

                // When a monitoring server is configured, each instruction is reported with
                // request (99, 39) first. The first refusal throws before any row is deleted.
                if (RemoteAccesser.getServerURL() != null) {
                    ObjectFromServlet ofs = RemoteAccesser.commitRequest(99, 39, Integer.valueOf(ids[i].toString()));
                    if (!ofs.isSuccess())
                        throw new RuntimeException(ofs.getReturnedValue().toString());
                }
            }

            // Each batch row binds the id and Instruction.FINISHED, the latter against the status
            // column written with a trailing '!'.
            wmsdb.batchUpdate(DB.prepareDeleteStmt(DB.checkName(tableName), new String[] { "zlbh", new StringBuilder(DB.checkName(statusField)).append("!").toString() }), args);
            outcome = "删除";
            break;
        case FINISH:
            czr = czr.toString();
            // Each id is finished through p_finishInstruction while holding "TM", the monitor used
            // by the other slot-changing calls.
            synchronized ("TM")
            {
                for (int i = 0; i < ids.length; i++) {
                    wmsdb.callProcedure("p_finishInstruction", new Object[] { tableName, ids[i], czr });
                }
                outcome = "标示完成";
                break;
            }
        case 7:
            List<Object[]> list = new ArrayList<>(ids.length);
            for (int i = 0; i < ids.length; i++) {
                list.add(new Object[] { tableName, ids[i] });
            }
            // Undo is one batch of p_cancelFinishInstruction calls, each with the table and the
            // id.
            wmsdb.batchUpdate("{CALL p_cancelFinishInstruction (?,?)}", list);
            outcome = "取消完成";
            break;
        case 8:
            // Code 8 reuses the parameters: tableName is written as Producer, and statusField is
            // matched as tpbh on the crkdjwltm rows of each instruction's ckd documents of type
            // 2001 or 2002. Instructions without such documents are skipped.
            synchronized ("TM") {
                for (int i = 0; i < ids.length; i++) {
                    List<Map<String, Object>> xsdj = wmsdb.getMappedRowsData(
                            "select pzbh from ckzl A join ckd B on A.pzbh = B.ckdh where (B.cklx='2002' or B.cklx='2001') and A.zlbh=? group by pzbh", ids[i]);
                    System.out.println(xsdj);
                    if (ServerUtil.isNull(xsdj))
                        continue;
                    StringBuffer sb = new StringBuffer();
                    for (int j = 0; j < xsdj.size(); j++) {
                        Map<String, Object> map = xsdj.get(j);
                        if (j > 0)
                            sb.append(',');
                        // Document numbers are quoted into the IN list rather than bound.
                        sb.append('\'').append(map.get("pzbh")).append('\'');
                    }

                    System.out.println(sb.toString() + "|" + tableName + "|" + statusField);
                    wmsdb.preparedUpdate(new StringBuilder("update crkdjwltm set Producer = ? where djh in(").append(sb.toString()).append(") and tpbh = ?").toString(),
                            new Object[] { tableName, statusField }, true);

                }
                break;
            }
        default:
            break;
        }

        ServerUtil.log(wmsdb, tableName, outcome, (String) id);
    }

    /**
     * 下达一个指令给监控系统执行
     */
    Integer 下发指令给监控系统(InstructionFacade ifs) {
        Instruction inst = ifs.getInst();
        String from = null;
        // Each end of the instruction is translated through kwjbxx.sjcrkdz. DB.EMPTY (no slot row
        // with xnkw 0, 3 or 4) is allowed only for 转库, which then loses that end and becomes 入库 or
        // 整盘出库. A non-empty value replaces the slot code, and null or empty keeps it.
        if (inst.getFrom() != null) {
            from = inst.getFrom().getKwbh();
            // 获取实际搬运库位，虚拟库位返回 DB.EMPTY
            String 实际搬运库位 = 检查目标库位是否可以下发给监控系统执行(from);
            if (实际搬运库位 == DB.EMPTY) {
                if (!inst.getType().equals("转库"))
                    throw new IllegalArgumentException("不得下发虚拟库位上的指令。目标库位是 " + from);

                inst.setType("入库");
                inst.setFrom(null);
            }
            if (实际搬运库位 != null && 实际搬运库位.length() > 0) {
                inst.getFrom().setKwbh(实际搬运库位);
            }
        }

        if (inst.getTo() != null) {
            // from is reused here and afterwards holds the target slot; the cpPddMx status update
            // below matches kwbh against it.
            from = inst.getTo().getKwbh();
            String 实际搬运库位 = 检查目标库位是否可以下发给监控系统执行(from);
            if (实际搬运库位 == DB.EMPTY) {
                if (!inst.getType().equals("转库"))
                    throw new IllegalArgumentException("不得下发虚拟库位上的指令。目标库位是 " + from);

                inst.setType("整盘出库");
                inst.setTo(null);
            }
            if (实际搬运库位 != null && 实际搬运库位.length() > 0) {
                inst.getTo().setKwbh(实际搬运库位);
            }
        } else if (inst.getFrom() == null) {
            // With neither end set, the pallet's pending inbound task supplies the target slot,
            // since height and weight 0 trigger slot allocation. No task, or a task with no slot,
            // throws.
            String carrier = inst.getCarrier();
            Instruction cached = 获取指定托盘号的组盘任务(inst.getProducer(), carrier, 0, 0, null);

            if (cached == null)
                throw new RuntimeException("未找到托盘 " + carrier + " 的待入库组盘任务");

            if (cached.getTo() == null) {
                throw new RuntimeException("未能给托盘 " + carrier + " 的分配可入库库位");
            }

            inst.setTo(cached.getTo());
            from = cached.getTo().getKwbh();
        }

        if (ifs.getTable() != null) {
            // The table and both column names are checked together before they are spliced into
            // the status updates below.
            DB.checkName(new StringBuilder(ifs.getTable()).append(',').append(ifs.getStatusColumn()).append(',').append(ifs.getInstructionIDColumn()).toString());
            inst.setFootprint(new String[] { ifs.getStatusColumn(), ifs.getTable() });
        }
        // Number 0 means none is assigned yet, so a new one is taken from ServerUtil.nextInstNo.
        if (inst.getNo() == 0) {
            Integer no = ServerUtil.nextInstNo(wmsdb, 1);
            if (logWriter.isInfoLevel())
                logWriter.info(new StringBuilder("下发指令").append(inst).append("给监控系统执行，指令编号 ").append(no).toString());
            inst.setNo(no);
        }

        Integer instNo = new Integer(inst.getNo());
        if (serviceURL == null)
            serviceURL = ASService.getCachedRequest().getRequestURL().toString();

        inst.feedbackURL = serviceURL;

        // 仓库要求托盘拣选时，整盘出库指令改为拣选出库
        Object ckdm = ifs.getCkdm();
        // Without a warehouse in the facade, the default warehouse decides the picking rule.
        if (ckdm == null)
            ckdm = 缺省仓库代码;

        if ("整盘出库".equals(inst.getType()) && wmsdb.hasAnyData("SELECT 2 FROM ckxx WHERE dm=? AND flagTpzx=1", ckdm)) {
            inst.setType("拣选出库");
        }

        {
            // Request (99, 5) submits the instruction. A successful reply of "login again"
            // triggers a login with serviceURL and one resend; a failed login or resend throws.
            ObjectFromServlet ofs = RemoteAccesser.commitRequest(99, 5, inst);
            if (ofs.isSuccess()) {
                if ("login again".equals(ofs.getReturnedValue())) {
                    ObjectFromServlet login = RemoteAccesser.commitRequest(-1, 1, serviceURL);
                    if (!login.isSuccess())
                        throw new IllegalStateException((String) login.getReturnedValue());
                    ofs = RemoteAccesser.commitRequest(99, 5, inst);
                    if (!ofs.isSuccess())
                        throw new IllegalStateException((String) ofs.getReturnedValue());
                }

                // For ckzl instructions, the crkdjwltm rows of this pallet under ckd documents of
                // type 2001 or 2002 get the device as Producer.
                if ("ckzl".equals(ifs.getTable())) {
                    List<Map<String, Object>> xsdj = wmsdb.getMappedRowsData(
                            "select pzbh from ckzl A join ckd B on A.pzbh = B.ckdh where (B.cklx='2002' or B.cklx='2001') and A.zlbh=? group by pzbh", instNo);
                    if (!ServerUtil.isNull(xsdj)) {
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < xsdj.size(); i++) {
                            Map<String, Object> map = xsdj.get(i);
                            if (i > 0)
                                sb.append(',');
                            sb.append('\'').append(map.get("pzbh")).append('\'');
                        }
                        wmsdb.preparedUpdate(new StringBuilder("update crkdjwltm set Producer = ? where djh in(").append(sb.toString()).append(") and tpbh = ?").toString(),
                                new Object[] { inst.getProducer(), inst.getCarrier() }, true);
                    }
                }

                // The row to mark is found by the facade's ID, or by the instruction number when
                // no ID is given.
                Object flagValue = ifs.getID();
                if (flagValue == null)
                    flagValue = new Integer(inst.getNo());

                String sql;
                if (ifs.getTable() != null) {
                    if (!"cpPddMx".equalsIgnoreCase(ifs.getTable())) {
                        // Marks the row BUSY unless it is already FINISHED. For ckzl and cprkzl, a
                        // second update also stores the device in tpcrk along with BUSY.
                        sql = DB.prepareUpdateStmt(ifs.getTable(), ifs.getStatusColumn(), new String[] { new StringBuilder(String.valueOf(ifs.getStatusColumn())).append("!").toString(), ifs.getInstructionIDColumn() });
                        sql = new StringBuilder(" ").append(sql).toString();
                        wmsdb.preparedUpdate(sql, new Object[] { Instruction.BUSY, Instruction.FINISHED, flagValue }, false);

                        if ("ckzl".equalsIgnoreCase(ifs.getTable()) || "cprkzl".equalsIgnoreCase(ifs.getTable())) {
                            sql = DB.prepareUpdateStmt(ifs.getTable(), new String[] { ifs.getStatusColumn(), "tpcrk" }, new String[] { ifs.getInstructionIDColumn() });
                            wmsdb.preparedUpdate(sql, new Object[] { Instruction.BUSY, inst.getProducer(), flagValue }, false);
                        }
                    } else {
                        // Count details are matched by document (flagValue) and slot (from), and
                        // receive the instruction number in zlbh.
                        sql = DB.prepareUpdateStmt(ifs.getTable(), new String[] { ifs.getStatusColumn(), "zlbh" }, new String[] { new StringBuilder(String.valueOf(ifs.getStatusColumn())).append("!").toString(),
                                "kwbh", "dh" });
                        sql = new StringBuilder(" ").append(sql).toString();
                        wmsdb.preparedUpdate(sql, new Object[] { Instruction.BUSY, instNo, Instruction.FINISHED, from, flagValue }, false);
                    }
                }
                ServerUtil.log(wmsdb, ifs.getTable(), "给监控下任务", instNo.toString(), new StringBuilder(" 托盘：").append(inst.getCarrier()).append("库位：").append(from).toString());
                return instNo;
            }

            throw new IllegalStateException((String) ofs.getReturnedValue());
        }
    }

    /**
     * Callers read DB.EMPTY as no real slot, and a non-empty string as the address to send
     * instead; null or empty keeps the slot code.
     */
    private String 检查目标库位是否可以下发给监控系统执行(Object kwbh) {
        return (String) wmsdb.getSingleField("SELECT sjcrkdz FROM kwjbxx WHERE kwbh=? AND xnkw IN(0,3,4)", kwbh);
    }

    /**
     * 监控系统向 WMS 反馈指令执行状态
     * 
     * @param inst Instruction
     * @return String 整盘或拣选出库开始执行时返回托盘信息，其余情况返回 null
     */
    private String 监控系统反馈指令执行状态(Instruction inst) {

        // footprint holds the status column, then the table, as set by the methods that build
        // instructions. Both pass DB.checkName before being spliced into SQL.
        String[] footprint = (String[]) inst.getFootprint();

        String status_field = DB.checkName(footprint[0]); // 状态字段名
        String table_name = DB.checkName(footprint[1]); // 表名

        Integer instructionNo = new Integer(inst.getNo());

        Object status = inst.getStatus();
        String to = inst.getTo() != null ? inst.getTo().getKwbh() : null;
        // For 拣选回库 feedback, the status column is hkzt on ckzl and cpPddMx and zt elsewhere,
        // whatever the footprint says, and no slot correction is made.
        if ("拣选回库".equals(inst.getType())) { // 拣选回库
            if ("ckzl".equals(table_name) || "cpPddMx".equals(table_name)) {
                status_field = "hkzt"; // 回库状态
            } else {
                status_field = "zt";
            }
        } else {// to 不为空时按实际入库库位修正指令记录
            // When the reported target differs from the record's slot, most tables move an
            // unfinished record to the reported slot and reset its quantity column to that slot's
            // zsl. For cprkzl, ckzl and ck_qckc, a finished record instead gets both slots locked
            // (sfsd=-1), with the instruction named in the remark.
            if (to != null) {
                if (table_name.equals("cprkzl")) { // 入库作业指令
                    String sql = new StringBuilder("SELECT kwbh,pzbh,zt FROM ").append(table_name).append(" WHERE zlbh=?").toString();
                    Map<String, Object> rk = wmsdb.getSingleRow(sql, instructionNo);
                    if (rk != null && !((String) rk.get("kwbh")).equals(to)) {
                        String pzbh = (String) rk.get("pzbh");
                        // cprkzl: a record with a document number is moved only while that cprkd
                        // document is open (zt=0) with sflz=1.
                        if (Instruction.FINISHED.equals(rk.get("zt"))) {
                            // 添加锁定
                            sql = "UPDATE kwjbxx SET sfsd=-1,锁定人=null,锁定备注=? WHERE kwbh IN(?,?)";
                            wmsdb.preparedUpdate(sql, new Object[] { new StringBuilder("满入指令：").append(instructionNo).toString(), to, rk.get("kwbh") }, true);
                        } else if (ServerUtil.isNull(pzbh) || wmsdb.hasAnyData("SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0 AND sflz=1", pzbh)) {
                            sql = DB.prepareUpdateStmt(table_name, new String[] { "kwbh", "ykcs" }, "zlbh");
                            Object pzsl = wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?", to);
                            wmsdb.preparedUpdate(sql, new Object[] { to, pzsl, instructionNo }, false);
                        }
                    }
                } else if (table_name.equals("ckzl") && ("入库".equals(inst.getType()) || "拣选回库".equals(inst.getType()))) {
                    String sql = new StringBuilder("SELECT kwbh,pzbh,zt FROM ").append(table_name).append(" WHERE zlbh=?").toString();
                    Map<String, Object> rk = wmsdb.getSingleRow(sql, instructionNo);
                    if (rk != null && !((String) rk.get("kwbh")).equals(to)) {
                        String pzbh = (String) rk.get("pzbh");
                        if (Instruction.FINISHED.equals(rk.get("zt"))) {
                            // 添加锁定
                            sql = "UPDATE kwjbxx SET sfsd=-1,锁定人=null,锁定备注=? WHERE kwbh IN(?,?)";
                            wmsdb.preparedUpdate(sql, new Object[] { new StringBuilder("满入指令：").append(instructionNo).toString(), to, rk.get("kwbh") }, true);
                        } else if (wmsdb.hasAnyData("SELECT 2 FROM ckd WHERE ckdh=? AND zt=0 AND sflz=0", pzbh)) {
                            // ckzl records move only while their ckd document is open (zt=0) with
                            // sflz=0.
                            sql = DB.prepareUpdateStmt(table_name, new String[] { "kwbh", "ykcs" }, "zlbh");
                            Object pzsl = wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?", to);
                            wmsdb.preparedUpdate(sql, new Object[] { to, pzsl, instructionNo }, false);
                        }
                    }
                } else if (table_name.equals("ck_qckc")) { // 期初库存
                    String sql = new StringBuilder("SELECT kwbh FROM ").append(table_name).append(" WHERE zlbh=?").toString();
                    Map<String, Object> qckc = wmsdb.getSingleRow(sql, instructionNo);
                    if (qckc != null && !((String) qckc.get("kwbh")).equals(to)) {
                        // ck_qckc tests for the unfinished case first: unfinished records move,
                        // and finished ones lock both slots.
                        if (wmsdb.hasAnyData("SELECT 2 FROM ck_qckc WHERE zlbh=? AND zt!=2", instructionNo)) {
                            sql = DB.prepareUpdateStmt(table_name, new String[] { "kwbh", "qcsl" }, "zlbh");
                            Object sl = wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?", to);
                            wmsdb.preparedUpdate(sql, new Object[] { to, sl, instructionNo }, false);
                        } else {
                            // 添加锁定
                            sql = "UPDATE kwjbxx SET sfsd=-1,锁定人=null,锁定备注=? WHERE kwbh IN(?,?)";
                            wmsdb.preparedUpdate(sql, new Object[] { new StringBuilder("满入指令：").append(instructionNo).toString(), to, qckc.get("kwbh") }, true);
                        }
                    }
                } else if (table_name.equals("qtzl")) { // 其它指令
                    String sql = new StringBuilder("SELECT kwbh FROM ").append(table_name).append(" WHERE zlbh=?").toString();
                    Map<String, Object> qtzl = wmsdb.getSingleRow(sql, instructionNo);
                    // qtzl moves only unfinished inbound (lx=1) records. sc_gcgzb rewrites qx, and
                    // cpZkzl rewrites zrkw and zrkwkc whatever its status.
                    if (qtzl != null && !((String) qtzl.get("kwbh")).equals(to)
                            && wmsdb.hasAnyData("SELECT 2 FROM qtzl WHERE zlbh=? AND lx=1 AND zt!=2", instructionNo)) {
                        // 1入库0出库
                        sql = DB.prepareUpdateStmt(table_name, new String[] { "kwbh", "ykcs" }, "zlbh");
                        Object pzsl = wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?", to);
                        wmsdb.preparedUpdate(sql, new Object[] { to, pzsl, instructionNo }, false);
                    }
                } else if (table_name.equals("sc_gcgzb")) {
                    String sql = new StringBuilder("SELECT qx FROM ").append(table_name).append(" WHERE zlbh=?").toString();
                    Map<String, Object> tft = wmsdb.getSingleRow(sql, instructionNo);
                    if (tft != null && !((String) tft.get("qx")).equals(to)
                            && wmsdb.hasAnyData("SELECT 2 FROM sc_gcgzb WHERE zlbh=? AND zt!=2", instructionNo)) {
                        sql = DB.prepareUpdateStmt(table_name, "qx", "zlbh");
                        wmsdb.preparedUpdate(sql, new Object[] { to, instructionNo }, false);
                    }
                } else if ("cpZkzl".equalsIgnoreCase(table_name)) { // 转库作业指令
                    String sql = new StringBuilder("SELECT zrkw FROM ").append(table_name).append(" WHERE zlbh=?").toString();
                    Map<String, Object> cpzkzl = wmsdb.getSingleRow(sql, instructionNo);
                    if (cpzkzl != null && !((String) cpzkzl.get("zrkw")).equals(to)) {
                        sql = DB.prepareUpdateStmt(table_name, new String[] { "zrkw", "zrkwkc" }, "zlbh");
                        Object sl = wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?", to);
                        wmsdb.preparedUpdate(sql, new Object[] { to, sl, instructionNo }, false);
                    }
                }
            }
        }

        // sc_gcgzb rows take BUSY as zt 1 and FINISHED as zt 2 with ddsj, plus the carrier
        // location and job number, skipping rows at 2 or 9. Both cases return here; other statuses
        // fall through to the generic update.
        if ("sc_gcgzb".equalsIgnoreCase(table_name)) {
            List<String> tsql = new ArrayList<>(2);
            List<Object[]> tpar = new ArrayList<>(2);
            if (Instruction.BUSY.equals(status)) {
                tsql.add("UPDATE sc_gcgzb SET ytgsb=?,jobNo=?,zt=1 WHERE zlbh=? AND zt NOT IN(2,9)");
                tpar.add(new Object[] { inst.getCarrierLoc(), Integer.valueOf(inst.getJobNo()), instructionNo });
                wmsdb.preparedUpdate(tsql, tpar, true);
                return null;
            }
            if (Instruction.FINISHED.equals(status)) {
                tsql.add("UPDATE sc_gcgzb SET ytgsb=?,jobNo=?,zt=2,ddsj=getdate() WHERE zlbh=? AND zt NOT IN(2,9)");
                tpar.add(new Object[] { inst.getCarrierLoc(), Integer.valueOf(inst.getJobNo()), instructionNo });
                wmsdb.preparedUpdate(tsql, tpar, false);
                return null;
            }
        }

        // Finished BoxInfo records are turned into stock by p_transferBoxRecordToInventory, with
        // the target slot and pallet.
        if (table_name.equals("BoxInfo") && status.equals(Instruction.FINISHED)) {
            wmsdb.callProcedure("p_transferBoxRecordToInventory", new Object[] { instructionNo, to, inst.getCarrier() });
        } else if (Instruction.FINISHED.equals(status) && status_field.equals("zt")
                && (table_name.equalsIgnoreCase("ck_qckc") || table_name.equalsIgnoreCase("cpzkzl") || table_name.equalsIgnoreCase("qtzl") || table_name.equalsIgnoreCase("ckzl")
                        || table_name.equalsIgnoreCase("cprkzl"))) {

            // The procedure runs only while the row is still unfinished, so a repeated FINISHED
            // report does not finish it twice. It receives the device and the target slot.
            if (wmsdb.hasAnyData(new StringBuilder("SELECT 2 FROM ").append(table_name).append(" WHERE zt!=2 AND zlbh=?").toString(), instructionNo))
                synchronized ("TM")
                {
                    wmsdb.callProcedure("p_finishInstruction", new Object[] { table_name, instructionNo, null, inst.getProducer(), to });
                }
        } else {
            // Generic case: the status is written unless the column is already 2 or already equals
            // the new status; a NULL column is updated too. Example: a row at 1 receiving 1 is
            // left alone, while a row at 0 receiving 1 changes.
            String sql = DB.prepareUpdateStmt(table_name, status_field, "zlbh");
            sql = new StringBuilder(" ").append(sql).append(" AND (").append(status_field).append(" NOT IN(2,?) OR ").append(status_field).append(" IS NULL)").toString();
            wmsdb.preparedUpdate(sql, new Object[] { status, instructionNo, status }, false);

            // A finished pick-return marks the target slot as occupied by the pallet (zsl=1,
            // sfwzzl 'T'), but only if the slot recorded no stock.
            if ("拣选回库".equals(inst.getType()) && Instruction.FINISHED.equals(status) && table_name.equalsIgnoreCase("ckzl")) {
                if (!ServerUtil.isNull(inst.getTo())) {
                    String 现库位 = inst.getTo().getKwbh();
                    wmsdb.preparedUpdate(" UPDATE kwjbxx SET sfwzzl='T',zsl=1,tpbh=? WHERE kwbh=? AND zsl=0", new Object[] { inst.getCarrier(), 现库位 }, false);
                }
            } else if (Instruction.FULL_IN.equals(status) && inst.getTo() != null) {
                // FULL_IN marks an empty real slot as holding one pallet and clears its tpbh.
                wmsdb.preparedUpdate(" UPDATE kwjbxx SET sfwzzl='T',tpbh=NULL,托盘个数=1 WHERE kwbh=? AND zsl=0 AND 托盘个数=0 AND xnkw IN(0,3)", to, false);
            }
        }

        // When an outbound ckzl instruction starts (BUSY), the pallet description is returned to
        // the monitor; the other paths return null.
        if ("zt".equals(status_field) && "ckzl".equals(table_name) && ("整盘出库".equals(inst.getType()) || "拣选出库".equals(inst.getType())) && Instruction.BUSY.equals(status)) {
            return (String) wmsdb.getSingleField("SELECT 托盘信息 FROM TF_出入库托盘信息(?, 'ckzl')", instructionNo);
        }

        return null;
    }

    /**
     * 生成空托盘出入库指令
     */
    private Integer maintainQtzl(int type, List qtzls) {
        List<String> sqls;
        String sql;
        Qtzl qtzl;

        Integer zlbh = null;

        switch (type) {
        case INSERT:
            // Takes one number per record. The counter is stepped back once and raised before each
            // row, so records visited from last to first get consecutive numbers from the value
            // nextInstNo returned. Example: 3 records and 100 give the last record 100 and the
            // first 102, and 102 is returned.
            zlbh = ServerUtil.nextInstNo(wmsdb, qtzls.size());
            if (logWriter.isInfoLevel())
                logWriter.info(new StringBuilder(Thread.currentThread().toString()).append("生成空托盘出入库指令，指令编号 ").append(zlbh).toString());
            zlbh--;
            sql = DB.prepareInsertStmt("qtzl", new String[] { "zlbh", "lx", "ckdm", "kwbh", "tpbh", "sl", "ykcs", "czr" });
            sqls = new ArrayList<>(qtzls.size());
            for (int i = qtzls.size() - 1; i >= 0; i--) {
                qtzl = (Qtzl) qtzls.get(i);
                // Inbound records (lx "1") get a slot from the configured "ktpKrkw" statement,
                // restricted to their kwbh, or "%" when they have none. No slot returns null
                // before any insert, though records already visited have been replaced in the
                // list.
                if (qtzl.lx.equals("1")) {
                    String sql1 = ServerUtil.getSpecifiedStatement(wmsdb, "ktpKrkw",
                            ServerUtil.isNull(qtzl.kwbh) ? "%" : qtzl.kwbh);
                    String kwbh = (String) wmsdb.getSingleField(sql1, qtzl.ckdm);
                    if (kwbh == DB.EMPTY)
                        return null;
                    qtzl.kwbh = kwbh;
                }

                zlbh = new Integer(zlbh.intValue() + 1);
                // 原列表中的元素替换为插入语句的参数
                qtzls.set(i, new Object[] { zlbh, qtzl.lx, qtzl.ckdm, qtzl.kwbh, qtzl.tpbh, qtzl.sl, qtzl.ykcs, qtzl.czr });
                sqls.add(sql);
            }
            // The list, which now holds parameter arrays, is passed as the argument list of the
            // batch.
            wmsdb.preparedUpdate(sqls, qtzls, false);
            break;
        default:
            return null;
        }

        return zlbh;
    }

    void debug(String msg) {
        System.out.println(msg);
    }

    /**
     * Only a record whose sl is 0 is deleted.
     */
    private void deleteKcxx(Object jlh) {
        String sql = DB.prepareDeleteStmt("cpkcxx", "jlh");
        sql = new StringBuilder(String.valueOf(sql)).append(" AND sl=0").toString();
        wmsdb.preparedUpdate(sql, jlh, true);
    }

    /**
     * Cached slot-search statement, filled from configuration on first use and cleared when it
     * fails, so the next call reloads it.
     */
    transient String 可入库位搜索语句 = null;
    /**
     * Position just past "WHERE " in the cached statement; the placeholder checks search from
     * here.
     */
    transient int indexWhere;
    /**
     * True when the statement mentions 库位分配数; this adds the cpwz parameter and orders by kws
     * first.
     */
    transient boolean 有各巷道库位平均分布要求;

    /**
     * Columns by index: 0 zlh, 1 kw, 2 storeTable, 3 statusField, 4 rkwz, 5 rksl, 6 shcbj, 7 zlzt,
     * 8 ERP_ROW_ID, 9 zt, 10 ck. Newest zlh comes first.
     */
    String sql获取指定托盘号的组盘记录 = "SELECT zlh,kw,storeTable,statusField,rkwz,rksl,shcbj,zlzt,ERP_ROW_ID,zt,ck\n" + "FROM v_zyzl WHERE tph=? ORDER BY zlh DESC";

    /**
     * Same first 11 columns, plus txm, cfwzxx and kcbz at indexes 11 to 13, which 生成组盘入库指令记录
     * copies when a row has them.
     */
    String sql获取回库托盘信息 = "SELECT zlh,kw,storeTable,statusField,rkwz,rksl,shcbj,zlzt,ERP_ROW_ID,zt,ck,txm,cfwzxx,kcbz\n"
            + "FROM v_库位托盘回库信息 WHERE tph=?";

    /**
     * Index of rkwz in both row layouts; set入库指令备注信息 reads the goods at this index and the
     * quantity at the next.
     */
    final int begin = 4;

    /**
     * Last pallet whose slot search failed or found nothing, so repeated requests for that pallet
     * are logged once.
     */
    private transient String lastPalletNo;

    /**
     * 获取指定托盘号的组盘任务并分配入库库位
     * 
     * @param device String 设备号
     * @param carrier String 托盘号
     * @param wpgd Integer 物品高度
     * @param storageAmount Integer 物品重量
     * @param excludedStations String 排除的巷道
     * @return Instruction
     */
    Instruction 获取指定托盘号的组盘任务(String device, String carrier, Integer wpgd, Integer storageAmount, String excludedStations) {
        Instruction inst;

        // 首先查询作业指令记录中是否有该托盘的组盘记录
        Vector<List<String>> list = wmsdb.getVDataWithPrepareStatement(sql获取指定托盘号的组盘记录, carrier);
        // When the pallet has no pending record and setting lckz_tprk_smkw is "1", its return
        // information is used instead. No rows at all returns null.
        int n = list.size();
        if (n == 0 && "1".equals(ServerUtil.getConfig(wmsdb, "lckz_tprk_smkw"))) {
            list = wmsdb.getVDataWithPrepareStatement(sql获取回库托盘信息, carrier);
            n = list.size();
        }
        if (n == 0) {
            return null;
        }

        // 取最新的组盘记录
        List<String> r = list.get(0);
        // Only the first, newest row decides the instruction, table and slot; a zlbh of 0 means
        // the data has no instruction record yet.
        Integer zlbh = new Integer(ServerUtil.getInt(r.get(0)));
        String to = r.get(1);
        boolean shcbj = "1".equals(r.get(6));
        String zlzt = r.get(7);
        String ERP_ROW_ID = r.get(8);
        String ck = r.get(10);
        String zsl = "0";
        String storeTable = r.get(2).toLowerCase();
        String field = r.get(3);

        // A null height means no slot is allocated; the instruction is built from the recorded
        // slot with a null table.
        if (wpgd == null) // 暂时不获取库位
        {
            return 生成托盘对应的入库作业指令(carrier, zlbh, to, list, null, null);
        }

        String pai1 = null, pai2 = null;
        // sbcs1 and sbcs2 of the device row bound the lanes (pai) that are searched.
        if (!ServerUtil.isNull(device)) {
            Map<String, String> mp = wmsdb.getSingleRow("SELECT sbcs1,sbcs2 FROM wxzd_sbztxx WHERE sbid=?", device);
            if (mp != null) {
                pai1 = mp.get("sbcs1");
                pai2 = mp.get("sbcs2");
            }
        }

        // A slot is allocated only when none is recorded, and only for cprkzl, cpzkzl and ck_qckc
        // records.
        if (to == DB.NULL) {
            boolean mirrorRkzl = storeTable.equals("cprkzl");
            boolean mirrorKc = !mirrorRkzl && storeTable.equals("cpzkzl");
            boolean workflow = !(mirrorRkzl | mirrorKc) && storeTable.equals("ck_qckc");
            if (!(mirrorRkzl | mirrorKc | workflow))
                throw new UnsupportedOperationException("托盘 " + carrier + " 对应的入库作业指令需手工指定库位");

            Object qysx = null;
            String cpbh = null, lpxx = null;
            // Product and lot come from the record; cpzkzl keeps them in its Mx table. For cprkzl
            // data without a record, rkwz is parsed: "P01.L2.X" gives cpbh "P01" and lpxx "L2",
            // and "P01" gives a null lpxx. Such data first reuses an unfinished cprkzl record that
            // already has a slot.
            if (zlbh != 0) {
                String mxSql;
                if (mirrorKc) {
                    mxSql = new StringBuilder("SELECT cpbh,lpxx FROM ").append(storeTable).append("Mx WHERE zlbh=?").toString();
                } else {
                    mxSql = new StringBuilder("SELECT cpbh,lpxx FROM ").append(storeTable).append(" WHERE zlbh=?").toString();
                }
                Map<String, Object> mx = wmsdb.getSingleRow(mxSql, zlbh);
                cpbh = (String) mx.get("cpbh");
                lpxx = (String) mx.get("lpxx");
            } else if (mirrorRkzl) {
                String rkwz = r.get(4);
                int pos = rkwz.indexOf('.');
                if (pos > 0) {
                    int pos2 = rkwz.indexOf('.', pos + 1);
                    cpbh = rkwz.substring(0, pos);
                    lpxx = (pos2 > 0) ? rkwz.substring(pos + 1, pos2) : rkwz.substring(pos + 1);
                } else {
                    cpbh = rkwz;
                    lpxx = null;
                }

                if (mirrorRkzl) {
                    inst = 直接生成既有指令(carrier, list, zlbh, begin, storeTable, field, cpbh, lpxx);
                    if (inst != null) {
                        return inst;
                    }
                }
            }

            // The product's cfkwFqsx becomes qysx, which is bound when the statement uses it.
            qysx = wmsdb.getSingleField("SELECT cfkwFqsx FROM cpxx WHERE cpbh=?", cpbh);
            String sql = 可入库位搜索语句;
            if (sql == null) {
                sql = ServerUtil.getSpecifiedStatement(wmsdb, "可入库位搜索语句", null);
                indexWhere = sql.indexOf("WHERE") + 6;
                // indexOf returns -1 when WHERE is missing, giving 5, so any value below 18 is
                // rejected; a WHERE at position 40 gives 46.
                if (indexWhere < 18)
                    throw new RuntimeException("可入库位搜索语句字符串中未检索到WHERE子串");
                有各巷道库位平均分布要求 = sql.indexOf("库位分配数") > 0;
                可入库位搜索语句 = sql;
            }

            int index = indexWhere;
            StringBuffer mqSql = new StringBuffer(sql);
            // For slot pairs (shcbj), candidates whose nckw is locked with stock are dropped.
            // Setting xtkz_sshwFhxd below 2 forbids a different product on the paired slots, and
            // below 1 also a different lot. These values are written into the text in quotes.
            if (shcbj) {
                mqSql.append("\nAND NOT EXISTS(SELECT 2 FROM kwjbxx rn WHERE rn.sfsd>0 AND rn.zsl>0 AND rn.kwbh=r.nckw)");

                int fhxd = ServerUtil.getInt(ServerUtil.getConfig(wmsdb, "xtkz_sshwFhxd"));
                if (fhxd < 2) {
                    // 禁止不同物料放在同一对前后库位上
                    mqSql.append("\nAND NOT EXISTS(SELECT 2 FROM cpkcxx r23 WHERE (r23.cpbh!='").append(cpbh).append('\'');

                    if (fhxd < 1 && !ServerUtil.isNull(lpxx)) {
                        mqSql.append(" OR r23.lpxx!='").append(lpxx).append('\'');
                    }
                    mqSql.append(") AND r23.kwbh IN(r.wckw,r.nckw))");
                }
            }

            List<Object> excluded = new ArrayList<>();
            if (!ServerUtil.isNull(excludedStations))
                mqSql.append("\nAND r.hdh NOT IN(").append(ServerUtil.toParameters(excludedStations, excluded)).append(')');

            String cpwz = null;
            if (有各巷道库位平均分布要求) {
                cpwz = cpbh;
                if (lpxx != null) {
                    cpwz = new StringBuilder(String.valueOf(cpwz)).append(".").append(lpxx).toString();
                }
            }

            // Values must follow the configured statement's placeholder order: cpwz, warehouse,
            // lane range, qysx, height, weight, zlzt, then excluded lanes. Each is added only when
            // its column name appears after WHERE.
            List<Object> values = new LinkedList<>();
            if (有各巷道库位平均分布要求)
                values.add(cpwz);
            if (sql.indexOf("ckmc", index) > 0)
                values.add(ck);

            // When the statement mentions pai, the lane bounds are bound; otherwise a literal
            // BETWEEN clause is appended.
            if (pai2 != null && pai1 != DB.NULL) {
                if (mqSql.indexOf("pai") > 0) {
                    values.add(pai1);
                    values.add(pai2);
                } else {
                    mqSql.append("\nAND pai BETWEEN '").append(pai1).append("' AND '").append(pai2).append('\'');
                }
            }

            if (sql.indexOf("qysx", index) > 0)
                values.add(qysx);
            if (sql.indexOf("kfwpgd", index) > 0)
                values.add(wpgd);
            if (sql.indexOf("kfwpzl", index) > 0)
                values.add(storageAmount);

            int pos = sql.indexOf("zlzt", index);
            if (pos > 0) {
                int pos0;
                // Every @zlzt marker is replaced in the text with the quoted status; without a
                // marker, zlzt is bound instead.
                if ((pos0 = sql.indexOf("@zlzt", pos - 1)) > 0) {
                    do {
                        mqSql.replace(pos0, pos0 + 5, new StringBuilder("'").append(zlzt).append("'").toString());
                    } while ((pos0 = mqSql.indexOf("@zlzt", pos0 + 3)) > 0);
                } else {
                    values.add(zlzt);
                }
            }
            values.addAll(excluded); // 排除的巷道在语句末尾

            /* 动态排序字段 */
            String orderClauseForDistance = ServerUtil.getSpecifiedStatement(wmsdb, "orderClauseForDistance", null);
            mqSql.append("\nORDER BY ");
            if (有各巷道库位平均分布要求)
                mqSql.append("kws,");
            mqSql.append(orderClauseForDistance);

            Map<String, String> slot;

            String searchSql = mqSql.toString();
            // A failing statement is logged once per pallet, the cache is cleared so the
            // configuration is read again, and the exception propagates.
            try {
                slot = wmsdb.getSingleRow(searchSql, values.toArray());
            } catch (RuntimeException e) {
                if (!carrier.equals(lastPalletNo)) {
                    logWriter.log(new StringBuilder("执行获取库位语句 ").append(searchSql).append(" 出错 ").append(e).toString(), LogWriter.ERROR);
                    lastPalletNo = carrier;
                }
                可入库位搜索语句 = null;
                throw e;
            }

            System.out.println(new StringBuilder(searchSql).append("%%%%%%%%%%%%%%%").toString());
            System.out.println(values + "values值：：：：");
            if (slot != null)
                System.out.println(安排的是深货位且没有空浅货位个数不足(ck, slot));
            System.out.println(new StringBuilder("！！！！！！！！！！！！！！！").append(slot).toString());
            // No slot, or a deep slot while the lane has fewer than two free front slots, returns
            // a 入库 instruction with no number and no target. The statement is logged at debug
            // level once per pallet.
            if (slot == null || 安排的是深货位且没有空浅货位个数不足(ck, slot)) {
                if (!carrier.equals(lastPalletNo)) {
                    if (wmsdb.DEBUG)
                        logWriter.debug(mqSql.append("\r\n").append(" with ").append(values).toString());
                    lastPalletNo = carrier;
                }
                inst = new Instruction();
                inst.setType("入库");
                return inst;
            }
            System.out.println("为@@@@@@@@@@@@");

            to = (String) slot.get("kwbh");
            zsl = slot.get("zsl");

            // For slot pairs on cprkzl or ck_qckc records, the slot behind (nckw) is preferred. It
            // is used directly when kws is positive and the slot is free and empty. Otherwise the
            // search looks for a free nckw behind a slot already holding the same status, product
            // and lot in the same hdh, with matching qysx and capacity.
            if (shcbj && (mirrorRkzl || workflow)) {
                String nckw = (String) slot.get("nckw");
                if (!ServerUtil.isNull(nckw)) {
                    if (ServerUtil.getInt(slot.get("kws")) > 0 && wmsdb.hasAnyData("SELECT 2 FROM kwjbxx WHERE kwbh=? AND sfsd=0 AND zsl=0 AND 托盘个数=0", nckw)) {
                        to = nckw;
                        zsl = "0";
                    } else {
                        String kwbh = (String) wmsdb.getSingleField(
                                "SELECT a.kwbh FROM kwjbxx a JOIN (SELECT hdh,qysx,kfwpgd,kfwpzl,kfwpcd,kfwpkd FROM kwjbxx WHERE kwbh=?)b ON a.hdh=b.hdh\n"
                                        + ",(SELECT nckw FROM kwjbxx x JOIN cpkcxx y ON x.kwbh=y.kwbh AND y.zlzt=? AND y.cpbh=? AND ISNULL(y.lpxx,' ')=ISNULL(?,' ') AND x.nckw IS NOT NULL)c\n"
                                        + "WHERE a.sfsd=0 AND a.zsl=0 AND a.kwbh=c.nckw AND ISNULL(a.qysx,' ')=ISNULL(b.qysx,' ')\n"
                                        + " AND ISNULL(a.kfwpgd,0)>=ISNULL(b.kfwpgd,0) AND ISNULL(a.kfwpzl,0)>=ISNULL(b.kfwpzl,0)\n"
                                        + " AND a.托盘个数=0\nORDER BY storeDist",
                                new Object[] { to, zlzt, cpbh, lpxx });
                        if (!ServerUtil.isNull(kwbh)) {
                            to = kwbh;
                            zsl = "0";
                        }
                    }
                }
            }

            // The chosen slot and its zsl are saved into the record while it is unfinished. cprkzl
            // also stores height and weight, and ck_qckc stores only the slot.
            if (mirrorRkzl) {
                if (zlbh > 0)
                    wmsdb.preparedUpdate("UPDATE cprkzl SET kwbh=?,ykcs=?,wpgd=?,maoz=? WHERE zlbh=? AND zt!=2", new Object[] { to, zsl, wpgd, storageAmount, zlbh }, true);
            } else if (mirrorKc)
                wmsdb.preparedUpdate("UPDATE cpzkzl SET zrkw=?,zrkwkc=? WHERE zlbh=? AND zt!=2", new Object[] { to, zsl, zlbh }, true);
            else if (workflow)
                wmsdb.preparedUpdate("UPDATE ck_qckc SET kwbh=? WHERE zlbh=? AND zt!=2", new Object[] { to, zlbh }, true);
        }

        if (zlbh == 0) // 组盘记录不存在时新增组盘记录
        {
            zlbh = 生成组盘入库指令记录(list, ck, carrier, device, zlzt, ERP_ROW_ID, to, zsl);
        }

        return 生成托盘对应的入库作业指令(carrier, zlbh, to, list, storeTable, field);
    }

    /**
     * Returns true, rejecting the slot, when it has a wckw and an hdh and the same lane and
     * warehouse have fewer than two free front slots (nckw NULL, xnkw 0, sfyx 0). Example: one
     * such free slot gives true.
     */
    private boolean 安排的是深货位且没有空浅货位个数不足(String ckmc, Map<String, String> slot) {
        // 没有安排深货位时直接返回
        if (ServerUtil.isNull(slot.get("wckw")))
            return false;
        // 巷道号为空时直接返回
        if (ServerUtil.isNull(slot.get("hdh")))
            return false;

        // 同巷道空浅货位少于2个时不安排深货位
        int ksqhwsl = ServerUtil.getInt(wmsdb.getSingleField("SELECT COUNT(*) FROM kwjbxx\nWHERE zsl=0 AND 托盘个数=0 AND sfsd=0 AND sfyx=0 AND xnkw=0 AND nckw IS NULL\nAND hdh=? AND ckmc=?", new Object[] { slot.get("hdh"), ckmc }));
        if (ksqhwsl < 2)
            return true;
        return false;
    }

    /**
     * Writes one cprkzl row per data row, last to first, all under one new instruction number,
     * with slot to and ykcs zjzl. It then sets the bound cells to status zlzt, keeping the
     * previous value in zjdczt, and returns the number.
     */
    private Integer 生成组盘入库指令记录(List<List<String>> list, String ck, String carrier, String deviceCode, String zlzt, String ERP_ROW_ID, String to, String zjzl) {
        BigDecimal sum = null;
        int n = list.size();

        List<String> sqls = new ArrayList<>(n);
        List<Object[]> argsList = new ArrayList<>(n);
        String cpbh, lpxx, gydw;
        Object jzl;
        Integer zt;
        BigDecimal cnt;

        String 入库指令记录语句 = "INSERT INTO cprkzl(jlh,ckmc,tpbh,tpcrk,kwbh,ykcs,zlbh,cpbh,lpxx,sl,bzl,zlzt,ERP_ROW_ID,gydw,zt,txm,cfwzxx,kcbz)\nSELECT ISNULL(MAX(jlh) + 1, 1),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? FROM cprkzl";
        Integer no = ServerUtil.nextInstNo(wmsdb, 1);
        if (logWriter.isInfoLevel())
            logWriter.info(new StringBuilder(Thread.currentThread().toString()).append("生成托盘").append(carrier).append("的组盘记录，指令编号 ").append(no).toString());

        Map<String, Object> cpdmJzlMap = new HashMap<>();
        for (int i = n - 1; i >= 0; i--) {
            List<String> row = list.get(i);
            String goods = row.get(4);
            cnt = StringKit.bigDecimalValue(row.get(5));
            zt = new Integer(row.get(9));

            sum = sum == null ? cnt : sum.add(cnt);

            // The goods text is split at its first two dots: "P01.L2.S3" gives cpbh P01, lpxx L2
            // and gydw S3; "P01.L2" leaves gydw null; "P01" leaves both null.
            int p1 = goods.indexOf('.'), p2 = -1;
            if (p1 > 0) {
                p2 = goods.indexOf('.', p1 + 1);
                if (p2 > 0) {
                    gydw = goods.substring(p2 + 1);
                    lpxx = goods.substring(p1 + 1, p2);
                } else {
                    gydw = null;
                    lpxx = goods.substring(p1 + 1);
                }
                cpbh = goods.substring(0, p1);
            } else {
                cpbh = goods;
                lpxx = null;
                gydw = null;
            }

            // jzl is looked up once per product and reused for the remaining rows.
            jzl = cpdmJzlMap.get(cpbh);
            if (jzl == null) {
                jzl = wmsdb.getSingleField("SELECT jzl FROM cpxx WHERE cpbh=?", cpbh);
                cpdmJzlMap.put(cpbh, jzl);
            }

            sqls.add(入库指令记录语句);
            boolean 有回库信息 = row.size() > 13; // 组盘记录只有 11 列，回库托盘信息另有 txm,cfwzxx,kcbz
            argsList.add(new Object[] { ck, carrier, deviceCode, to, zjzl, no, cpbh, lpxx, cnt, jzl, zlzt, ERP_ROW_ID, gydw, zt, 有回库信息 ? row.get(11) : null,
                    有回库信息 ? row.get(12) : null, 有回库信息 ? row.get(13) : null });
        }

        // Cells that already hold zlzt are left alone.
        sqls.add(" UPDATE sc_cells SET dczt=?,zjdczt=dczt WHERE tpbh=? AND isBinding='Y' AND (dczt IS NULL OR dczt!=?)");
        argsList.add(new Object[] { zlzt, carrier, zlzt });
        wmsdb.preparedUpdate(sqls, argsList, false);
        ServerUtil.log(wmsdb, "cprkzl", "组盘入库", carrier, new StringBuilder("指令号 ").append(no).append("，库位 ").append(to).append("，设备 ").append(deviceCode).toString());
        return no;
    }

    /**
     * Returns the instruction for the unfinished cprkzl record of this pallet and product (and
     * lot, when given) if that record already has a slot. Otherwise it returns null, so the caller
     * allocates a slot.
     */
    private Instruction 直接生成既有指令(String carrier, Vector list, Integer zlbh, int begin, String storeTable, String field, String cpbh, String lpxx) {
        Map<String, String> map = lpxx != null ? wmsdb.getSingleRow("SELECT kwbh,zlbh FROM cprkzl WHERE tpbh=? AND cpbh=? AND lpxx=? AND zt!=2", new Object[] { carrier, cpbh, lpxx })
                : wmsdb.getSingleRow("SELECT kwbh,zlbh FROM cprkzl WHERE tpbh=? AND cpbh=? AND zt!=2", new Object[] { carrier, cpbh });
        if (map != null) {
            String to = map.get("kwbh");
            zlbh = new Integer(map.get("zlbh"));
            if (!ServerUtil.isNull(to))
                return 生成托盘对应的入库作业指令(carrier, zlbh, to, list, storeTable, field);
        }
        return null;
    }

    private Instruction 生成托盘对应的入库作业指令(String carrier, Integer zlbh, String to, List<List<String>> list, String storeTable, String field) {

        debug("托盘号=" + carrier);
        debug("zlbh=" + zlbh);
        debug("分配的库位号=" + to);
        for (int i = 0; i < list.size(); i++)
            debug("records[" + (i + 1) + "]=" + list.get(i));
        debug("存储入库指令记录的表=" + storeTable);
        debug("反馈指令状态的字段=" + field);

        // Inbound instructions get priority 2; the target and feedback URL are set only when a
        // slot is known.
        Instruction ins = new Instruction(zlbh.intValue());
        ins.setCarrier(carrier);
        ins.setType("入库");
        ins.priority = 2;
        set入库指令备注信息(list, to, begin, ins);

        if (to != DB.NULL) {
            ins.setTo(new StockCell(to));
            if (storeTable != DB.NULL) {
                ins.setFootprint(new String[] { field, storeTable });
            }
            ins.feedbackURL = serviceURL;
        }
        return ins;
    }

    /**
     * Builds the remark from rows until zlh changes, so only the first instruction's goods are
     * listed; j is the goods column and j+1 the quantity. Example: rows (100, P01.L2, 5), (100,
     * P02, 3), (99, ...) give "P01.L2 数量 5 P02 数量 3". A single row also adds the pallet and slot.
     */
    private void set入库指令备注信息(List<List<String>> records, String to, int j, Instruction ins) {
        StringBuffer tp = new StringBuffer();
        int n = records.size();
        Object crkd = null;
        for (int i = 0; i < n; i++) {
            List<String> rec = records.get(i);
            Object zlh = rec.get(0);
            if (crkd == null)
                crkd = zlh;
            else if (!zlh.equals(crkd)) {
                break;
            }

            String cpbh0 = rec.get(j);
            String sl0 = rec.get(j + 1);
            if (cpbh0 != DB.NULL && sl0 != DB.NULL) {
                if (tp.length() > 0)
                    tp.append(' ');
                tp.append(cpbh0).append(" 数量 ").append(sl0);
            }
        }

        if (n == 1) {
            tp.append(",托盘 ").append(ins.getCarrier());
            if (to != DB.NULL && to.length() > 0)
                tp.append("入").append(to);
        }
        ins.setRemark(tp.toString());
    }

    /**
     * 生成空托盘入库指令
     * 
     * @param parameter Number 空托盘数量
     * @param deviceCode String 设备号
     * @param carrier String 空托盘码
     */
    private Instruction 监控系统请求生成空托盘入库指令(Number parameter, String deviceCode, String carrier, Integer lift, String hdh) {

        // A named pallet must not be recorded on a slot, have a pending v_zyzl record, or have an
        // open sc_gcgzb row (zt 0, 1, 3 or 4). Each case throws with the reason.
        if (!ServerUtil.isNull(carrier)) {
            Map<String, Object> cpkcxx = wmsdb.getSingleRow("SELECT kwbh,sl zsl FROM cpkcxx WHERE tpbh=?", carrier);
            if (cpkcxx == null)
                cpkcxx = wmsdb.getSingleRow("SELECT kwbh,sfsd,zsl FROM kwjbxx WHERE tpbh=? AND zsl>0", carrier);

            if (cpkcxx != null) {
                Object kw = cpkcxx.get("kwbh");
                Object sfsd = cpkcxx.get("sfsd");
                BigDecimal sl = StringKit.bigDecimalValue(cpkcxx.get("zsl"));
                String err = new StringBuilder("库位 ").append(kw).append(" 上记录有此托盘").toString();
                // The message adds the stock note when the recorded quantity is positive.
                if (sl.signum() > 0)
                    err += "，且库位上记录有库存";
                else if (sfsd != null) {
                    if ("-1".equals(sfsd))
                        err += "，且库位被人工锁定";
                    else
                        err += "，且库位被自动锁定";
                }
                throw new IllegalStateException(err);
            }

            cpkcxx = wmsdb.getSingleRow("SELECT zlh,storeTable FROM v_zyzl WHERE tph=?", carrier);
            if (cpkcxx != null)
                throw new IllegalStateException("存在同托盘的未完成指令" + cpkcxx.get("zlh"));

            cpkcxx = wmsdb.getSingleRow("SELECT zlbh FROM sc_gcgzb WHERE tpbh=? AND zt IN(0,1,3,4)", carrier);
            if (cpkcxx != null)
                throw new IllegalStateException("出入库跟踪表中存在同托盘的未完成指令" + cpkcxx.get("zlbh"));
        }

        Qtzl qtzl = new Qtzl();
        qtzl.lx = "1";
        qtzl.ckdm = 缺省仓库代码;
        qtzl.tpbh = carrier;
        qtzl.sl = parameter.toString();
        qtzl.ykcs = "0";
        qtzl.czr = new StringBuilder("设备").append(deviceCode).toString();
        // The device row must exist; its sbcs1 and sbcs2 bound the lanes searched.
        Map<String, String> map = wmsdb.getSingleRow("SELECT sbcs1,sbcs2 FROM wxzd_sbztxx WHERE sbid=?", deviceCode);
        if (map == null)
            throw new RuntimeException("在表wxzd_sbztxx中未定义设备 " + deviceCode + " 的定义记录");
        String slotSql = ServerUtil.getSpecifiedStatement(wmsdb, "可入空托盘库位的提取语句（自动）", null);
        // A '?' in the configured statement means it takes the warehouse first; otherwise that
        // value is dropped from the bound list.
        boolean 有仓库参数 = slotSql.indexOf('?') > 0;
        List<Object> values = new ArrayList<>(Arrays.asList(qtzl.ckdm, map.get("sbcs1"), map.get("sbcs2")));
        String condition = "pai BETWEEN ? AND ?";
        if (!ServerUtil.isNull(hdh))
            condition = new StringBuilder(condition).append(" AND hdh IN(").append(ServerUtil.toParameters(hdh, values)).append(")").toString();

        // The lane condition is inserted before the last ORDER BY, cutting the character before
        // it: "... x=1 ORDER BY d" becomes "... x=1 AND pai BETWEEN ? AND ? ORDER BY d".
        int pos = slotSql.lastIndexOf("ORDER BY");
        if (pos > 0) {
            slotSql = new StringBuilder(slotSql.substring(0, pos - 1)).append(" AND ").append(condition).append(slotSql.substring(pos - 1)).toString();
        } else
            slotSql = new StringBuilder(slotSql).append(" AND ").append(condition).toString();

        Map<String, Object> yxzl;
        if (有仓库参数) {
            yxzl = wmsdb.getSingleRow(slotSql, values.toArray());
        } else
            yxzl = wmsdb.getSingleRow(slotSql, values.subList(1, values.size()).toArray());

        // No free slot returns null without writing anything.
        if (yxzl == null)
            return null;

        qtzl.kwbh = (String) yxzl.get("kwbh");

        Integer no = ServerUtil.nextInstNo(wmsdb, 1);
        if (logWriter.isInfoLevel())
            logWriter.info(new StringBuilder(Thread.currentThread().toString()).append("生成空托").append(qtzl.tpbh).append("的入库指令，指令编号 ").append(no).toString());

        // 最后直接向数据库新增空托盘指令信息
        String sql = DB.prepareInsertStmt("qtzl", new String[] { "zlbh", "lx", "ckdm", "kwbh", "tpbh", "sl", "ykcs", "czr" });
        // The record is inserted directly, with ykcs 0 and the operator "设备" plus the device code.
        Object[] par = new Object[] { no, qtzl.lx, qtzl.ckdm, qtzl.kwbh, qtzl.tpbh, qtzl.sl, Integer.valueOf(0), qtzl.czr };
        wmsdb.preparedUpdate(sql, par, false);

        Instruction tpsw = new Instruction(no.intValue());
        tpsw.setFootprint(new String[] { "zt", "qtzl" });
        tpsw.setTo(new StockCell(qtzl.kwbh));
        tpsw.setType("入库");
        tpsw.setRemark(new StringBuilder("空托盘入库,").append((carrier != null) ? new StringBuilder("托盘号 ").append(carrier).toString() : (new StringBuilder("托盘数量 ").append(parameter)).toString())
                .toString());
        tpsw.feedbackURL = serviceURL;
        // parameter is the number of empty pallets, narrowed to a short.
        tpsw.emptySalvers = parameter.shortValue();
        return tpsw;
    }

    /**
     * 为指定设备提供空托盘出库指令
     * 
     * @param hdh String 限定的巷道号列表
     * @param parameter int 库位托盘总数上限
     * @param deviceCode String 设备号
     */
    private Instruction 监控系统请求生成空托盘出库指令(String hdh, int parameter, String deviceCode) {
        // 首先查询出符合要求的记录

        String orderBy = ServerUtil.getSpecifiedStatement(wmsdb, "空盘出库库位排序", null);
        // A configured ordering wins; the default takes the fullest stacks first, then orders by
        // lie, ceng and hdh.
        if (ServerUtil.isNull(orderBy))
            orderBy = "zsl DESC,lie,ceng,hdh";

        Integer zlbh = null;

        // Records created below for this device store this text as czr, which the first query
        // matches.
        deviceCode = new StringBuilder("设备").append(deviceCode).toString();
        // First tries to resume this device's own unfinished outbound (lx 0) record whose slot is
        // unlocked or locked by that record, has sfwzzl 'T' and still holds pallets.
        String sql = "SELECT a.ckdm,a.zlbh,a.kwbh,a.sl,a.tpbh FROM qtzl a, kwjbxx b\nWHERE a.kwbh=b.kwbh AND b.sfsd IN(a.zlbh,0) AND b.sfwzzl='T'\n AND a.lx=0 AND a.czr=? AND a.zt IN(0,1) AND b.托盘个数>0";
        List<Object> values = new ArrayList<>();
        values.add(deviceCode);
        if (!ServerUtil.isNull(hdh))
            sql = new StringBuilder(sql).append(" AND b.hdh IN(").append(ServerUtil.toParameters(hdh, values)).append(")").toString();

        Map<String, Object> map = wmsdb.getSingleRow(sql, values.toArray());
        if (map == null) {
            values.clear();
            // Otherwise the first stack in v_kctp with at most parameter pallets is taken;
            // parameter is an int written into the text.
            sql = new StringBuilder("SELECT ckdm,kwbh,sl,tpbh FROM v_kctp WHERE zsl<=").append(parameter).toString();
            if (!ServerUtil.isNull(hdh))
                sql = new StringBuilder(sql).append(" AND hdh IN(").append(ServerUtil.toParameters(hdh, values)).append(")").toString();
            sql = new StringBuilder(sql).append("\nORDER BY ").append(orderBy).toString();

            map = wmsdb.getSingleRow(sql, values.toArray());
        } else
            zlbh = new Integer((String) map.get("zlbh"));

        if (map == null)
            return null;

        Qtzl qtzl = new Qtzl();
        qtzl.lx = "0";

        qtzl.ckdm = map.get("ckdm");
        qtzl.kwbh = (String) map.get("kwbh");
        qtzl.sl = (String) map.get("sl");
        qtzl.ykcs = qtzl.sl;
        qtzl.tpbh = (String) map.get("tpbh");

        // A new stack gets a qtzl record through maintainQtzl; lx "0" skips the slot search there.
        if (zlbh == null)
        {
            qtzl.czr = deviceCode;
            List<Qtzl> l = new ArrayList<>(1);
            l.add(qtzl);
            zlbh = maintainQtzl(INSERT, l);
        }

        Instruction inst = new Instruction(zlbh.intValue());
        inst.setFootprint(new String[] { "zt", "qtzl" });
        inst.setFrom(new StockCell(qtzl.kwbh));
        inst.setCarrier(qtzl.tpbh);
        inst.setType("整盘出库");
        inst.feedbackURL = serviceURL;
        // sl must parse as a short.
        inst.emptySalvers = Short.parseShort(qtzl.sl);
        return inst;
    }

    /**
     * 新增期初库存记录
     * 
     * @param qckc Map 维护的字段
     * @return Map
     */
    private Map addQckc(Map<String, String> qckc) {
        String tableName = "ck_qckc";
        String zlbh = qckc.get("zlbh");
        // The next jlh and the server time are read together before the insert.
        String sql = new StringBuilder("SELECT MAX(jlh)+1 jlh, getdate() llsj FROM ").append(tableName).toString();
        Map<String, Object> m = wmsdb.getSingleRow(sql, null);

        // Without a given zlbh, an unfinished record on the same slot and warehouse lends its
        // number; otherwise a new number is taken.
        if (ServerUtil.isNull(zlbh)) {
            sql = new StringBuilder("SELECT zlbh FROM ").append(tableName).append(" WHERE zt!=2 AND kwbh=? AND ckmc=?").toString();
            zlbh = (String) wmsdb.getSingleField(sql, new Object[] { qckc.get("kwbh"), qckc.get("ckmc") });
            if (ServerUtil.isNull(zlbh)) {
                Integer no = ServerUtil.nextInstNo(wmsdb, 1);
                if (logWriter.isInfoLevel())
                    logWriter.info(new StringBuilder(Thread.currentThread().toString()).append("生成期初库存记录，指令编号 ").append(no).toString());
                qckc.put("zlbh", no.toString());
            } else
                qckc.put("zlbh", zlbh);
        }

        qckc.put("llsj", (String) m.get("llsj"));
        Object jlh = m.get("jlh");
        // MAX(jlh)+1 is NULL on an empty table, so numbering starts at 1.
        if (ServerUtil.isNull((String) jlh))
            jlh = "1"; // 历史表没有记录时
        qckc.put("jlh", (String) jlh);
        // The map, now holding zlbh, llsj and jlh, is inserted as the row and returned to the
        // caller.
        PublicManager.insertRow(wmsdb, tableName, qckc);
        return qckc;
    }

    /**
     * 标识完成期初库存指令
     * 
     * @param zlbh String 指令编号
     */
    private void chkQckc(String zlbh) {
        // Called with two arguments, table and number, whereas the other finish calls also pass an
        // operator.
        wmsdb.callProcedure("p_finishInstruction", new String[] { "ck_qckc", zlbh });
    }

    /**
     * 删除未完成的期初库存记录
     * 
     * @param jlh Object 记录号
     */
    private void deleteQckc(Object jlh) {
        // Only unfinished (zt!=2) records are deleted; with no match nothing is deleted.
        String sql = "DELETE ck_qckc WHERE jlh=? AND zt!=2";
        wmsdb.preparedUpdate(sql, jlh, true);
    }

    /**
     * 下发动作给监控系统执行
     */
    Integer 下发动作给监控系统(InstructionFacade ifs) {
        // Unlike 下发指令给监控系统, this sends the instruction as is: no number is allocated, no slot is
        // translated and no status column is changed. It goes as an array with "0" as the second
        // element. A successful send is logged; otherwise the monitor's message is thrown.
        Instruction inst = ifs.getInst();

        Integer instNo = new Integer(inst.getNo());

        if (serviceURL == null)
            serviceURL = ASService.getCachedRequest().getRequestURL().toString();

        inst.feedbackURL = serviceURL;

        {
            ObjectFromServlet ofs = RemoteAccesser.commitRequest(99, 5, new Object[] { inst, "0" });
            if (ofs.isSuccess()) {
                ServerUtil.log(wmsdb, ifs.getTable(), "给监控下任务", instNo.toString(), new StringBuilder(" 托盘：").append(inst.getCarrier()).toString());
                return instNo;
            }

            throw new IllegalStateException((String) ofs.getReturnedValue());
        }
    }
}
