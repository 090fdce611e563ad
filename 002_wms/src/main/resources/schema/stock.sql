-- 库存操作与监控系统：设备、出入库跟踪、组盘记录、电芯、ERP 接口表

CREATE TABLE wxzd_sbztxx (
  sbid varchar(30) PRIMARY KEY,
  sbcs1 varchar(50),
  sbcs2 varchar(50),
  sbcs3 varchar(100),
  sbcs4 varchar(200)
);

CREATE TABLE sc_gcgzb (
  zlbh int,
  qx varchar(20),
  ly varchar(20),
  zt int DEFAULT 0,
  wczlzt varchar(10),
  tpbh varchar(30),
  ytgsb varchar(50),
  jobNo int,
  ddsj datetime
);

CREATE TABLE BoxInfo (
  zlbh int,
  tpbh varchar(30),
  cpbh varchar(50),
  lpxx varchar(50),
  sl decimal(18,4),
  zt int DEFAULT 0
);

CREATE TABLE sc_cells (
  tpbh varchar(30),
  isBinding char(1),
  runStatus nvarchar(10),
  zjsmsj datetime,
  zjsmwz varchar(50),
  dczt varchar(10),
  zjdczt varchar(10),
  NG nvarchar(10),
  sywz int
);

CREATE TABLE t_i_出库托盘信息表 (
  托盘号 varchar(30),
  托盘标识 int,
  状态 int
);

-- ===================== 视图 =====================

-- 作业指令：各表未完成的指令，每个物料一行，按托盘号查询
CREATE VIEW v_zyzl AS
SELECT z.zlbh zlh,z.kwbh kw,'cprkzl' storeTable,'zt' statusField,
 z.cpbh+CASE WHEN z.gydw IS NULL THEN ISNULL('.'+z.lpxx,'') ELSE '.'+ISNULL(z.lpxx,'')+'.'+z.gydw END rkwz,z.sl rksl,
 CASE WHEN EXISTS(SELECT 2 FROM kwjbxx d WHERE d.ckmc=z.ckmc AND d.nckw IS NOT NULL) THEN '1' ELSE '0' END shcbj,
 z.zlzt,z.ERP_ROW_ID,z.zt,z.ckmc ck,z.tpbh tph
FROM cprkzl z WHERE z.zt!=2
UNION ALL
SELECT q.zlbh,q.kwbh,'qtzl','zt',NULL,q.sl,'0',NULL,NULL,q.zt,q.ckdm,q.tpbh
FROM qtzl q WHERE q.lx=1 AND q.zt!=2 AND q.tpbh IS NOT NULL
UNION ALL
SELECT c.zlbh,c.kwbh,'ckzl','hkzt',c.cpbh+ISNULL('.'+c.lpxx,''),c.ykcs-c.sl,
 CASE WHEN EXISTS(SELECT 2 FROM kwjbxx d WHERE d.ckmc=c.ckmc AND d.nckw IS NOT NULL) THEN '1' ELSE '0' END,
 NULL,NULL,ISNULL(c.hkzt,0),c.ckmc,c.tpbh
FROM ckzl c WHERE c.zt!=0 AND c.sl<c.ykcs AND ISNULL(c.hkzt,0)!=2
UNION ALL
SELECT k.zlbh,k.kwbh,'ck_qckc','zt',k.cpbh+ISNULL('.'+k.lpxx,''),k.qcsl,
 CASE WHEN EXISTS(SELECT 2 FROM kwjbxx d WHERE d.ckmc=k.ckmc AND d.nckw IS NOT NULL) THEN '1' ELSE '0' END,
 NULL,NULL,k.zt,k.ckmc,k.tpbh
FROM ck_qckc k WHERE k.zt!=2
UNION ALL
SELECT t.zlbh,t.zrkw,'cpzkzl','zt',(SELECT MAX(m.cpbh+ISNULL('.'+m.lpxx,'')) FROM cpZkzlMx m WHERE m.zlbh=t.zlbh),t.zckwkc,
 CASE WHEN EXISTS(SELECT 2 FROM kwjbxx d WHERE d.ckmc=t.zrck AND d.nckw IS NOT NULL) THEN '1' ELSE '0' END,
 NULL,NULL,t.zt,t.zrck,t.zctp
FROM cpZkzl t WHERE t.zt!=2
UNION ALL
SELECT b.zlbh,NULL,'BoxInfo','zt',b.cpbh+ISNULL('.'+b.lpxx,''),b.sl,'0',NULL,NULL,b.zt,NULL,b.tpbh
FROM BoxInfo b WHERE b.zt!=2;

-- 库位托盘回库信息：托盘已离开库位（托盘个数=0）而库位上仍记有库存，回到原库位
CREATE VIEW v_库位托盘回库信息 AS
SELECT 0 zlh,k.kwbh kw,'cprkzl' storeTable,'zt' statusField,
 s.cpbh+CASE WHEN s.gydw IS NULL THEN ISNULL('.'+s.lpxx,'') ELSE '.'+ISNULL(s.lpxx,'')+'.'+s.gydw END rkwz,s.sl rksl,
 CASE WHEN EXISTS(SELECT 2 FROM kwjbxx d WHERE d.ckmc=k.ckmc AND d.nckw IS NOT NULL) THEN '1' ELSE '0' END shcbj,
 s.zlzt,NULL ERP_ROW_ID,0 zt,k.ckmc ck,s.txm,s.cfwzxx,s.kcbz,s.tpbh tph
FROM cpkcxx s JOIN kwjbxx k ON s.kwbh=k.kwbh WHERE k.托盘个数=0 AND s.sl>0;

-- 最近托盘出库信息：托盘最近一个出库指令的物料
CREATE VIEW v_最近托盘出库信息 AS
SELECT s.zlzt,z.ckmc,z.cpbh,z.lpxx,z.sl,p.jzl bzl,s.gydw,s.cfwzxx cfwz,z.tpbh tph
FROM ckzl z LEFT JOIN cpkcxx s ON z.jlh=s.jlh LEFT JOIN cpxx p ON z.cpbh=p.cpbh
WHERE z.zlbh=(SELECT MAX(y.zlbh) FROM ckzl y WHERE y.tpbh=z.tpbh);

-- 未完成指令涉及的库位
CREATE VIEW v_未完成指令 AS
SELECT kwbh FROM ckzl WHERE zt!=2 OR sl<ykcs AND ISNULL(hkzt,0)!=2
UNION SELECT kwbh FROM cprkzl WHERE zt!=2 AND kwbh IS NOT NULL
UNION SELECT zckw FROM cpZkzl WHERE zt!=2
UNION SELECT zrkw FROM cpZkzl WHERE zt!=2
UNION SELECT kwbh FROM qtzl WHERE zt!=2
UNION SELECT kwbh FROM ck_qckc WHERE zt!=2
UNION SELECT qx FROM sc_gcgzb WHERE zt NOT IN(2,9)
UNION SELECT ly FROM sc_gcgzb WHERE zt NOT IN(2,9);

-- 待执行出库作业指令：堆垛机即巷道号；出库库位或其前面的浅货位有未完成的转库指令时等待
CREATE VIEW v_待执行出库作业指令 AS
SELECT z.zlbh,z.kwbh ckkw,MAX(z.tpbh) tpbh,1 优先级,MAX(z.tpcrk) 出库口,k.wckw,k.hdh 堆垛机,
 CASE WHEN k.wckw IS NULL THEN 0 ELSE 1 END 双伸库位
FROM ckzl z JOIN kwjbxx k ON z.kwbh=k.kwbh
WHERE z.zt=0 AND NOT EXISTS(SELECT 2 FROM cpZkzl t WHERE t.zt!=2 AND (t.zckw IN(k.kwbh,k.wckw) OR t.zrkw IN(k.kwbh,k.wckw)))
GROUP BY z.zlbh,z.kwbh,k.wckw,k.hdh;

-- 待执行转库作业指令
CREATE VIEW v_待执行转库作业指令 AS
SELECT t.zlbh,t.zckw,t.zrkw,t.zctp tpbh,CAST(NULL AS varchar(50)) 出入库口,k.hdh 堆垛机,1 优先级
FROM cpZkzl t JOIN kwjbxx k ON t.zckw=k.kwbh WHERE t.zt=0;

-- ===================== 存储过程、表函数（com.ralvolor.wms.server.StockProcedures） =====================
CREATE ALIAS p_托盘直接出库 FOR "com.ralvolor.wms.server.StockProcedures.p_托盘直接出库";
CREATE ALIAS p_出库确认 FOR "com.ralvolor.wms.server.StockProcedures.p_出库确认";
CREATE ALIAS p_生成整托盘转库指令 FOR "com.ralvolor.wms.server.StockProcedures.p_生成整托盘转库指令";
CREATE ALIAS p_将深货位出库托盘转入浅货位 FOR "com.ralvolor.wms.server.StockProcedures.p_将深货位出库托盘转入浅货位";
CREATE ALIAS p_transferBoxRecordToInventory FOR "com.ralvolor.wms.server.StockProcedures.p_transferBoxRecordToInventory";
CREATE ALIAS TF_出入库托盘信息 FOR "com.ralvolor.wms.server.StockProcedures.TF_出入库托盘信息";

-- ===================== 种子数据 =====================

-- 设备：sbcs1/sbcs2 服务的排范围，sbcs3 托盘号或质量状态，sbcs4 目标站
INSERT INTO wxzd_sbztxx(sbid,sbcs1,sbcs2,sbcs3,sbcs4) VALUES
('P1','01','01',NULL,NULL),
('P2','02','03',NULL,NULL),
('P3','04','05',NULL,NULL),
('P4','06','06',NULL,NULL),
('R35','01','01','0',NULL),
('S36',NULL,NULL,NULL,'1.S010401'),
('S38',NULL,NULL,NULL,NULL),
('UD09A',NULL,NULL,NULL,NULL);

-- 产品
INSERT INTO cpxx(cpbh,cpmc,cpgg1,jldw,jzl) VALUES
('S001','电芯模组A','100Ah','件',1.5),
('S002','电芯模组B','200Ah','件',2.5);

-- 质量状态
INSERT INTO usun_dm_mc_dzb(sbm,dm,mc) SELECT 'zl','0','合格' WHERE NOT EXISTS(SELECT 2 FROM usun_dm_mc_dzb WHERE sbm='zl' AND dm='0');
INSERT INTO usun_dm_mc_dzb(sbm,dm,mc) SELECT 'zl','1','不合格' WHERE NOT EXISTS(SELECT 2 FROM usun_dm_mc_dzb WHERE sbm='zl' AND dm='1');

-- 库位：巷道1 单伸（01排），巷道2、3 双伸（深货位02、04排，其前面的浅货位03、05排），巷道4 空托盘（06排），一个虚拟库位
INSERT INTO kwjbxx(kwbh,ckmc,pai,lie,ceng,hdh,storeDist,zlzt,nckw,wckw,sfwzzl) VALUES
('S010101','01','01','01',1,'1',1,NULL,NULL,NULL,NULL),
('S010201','01','01','02',1,'1',2,NULL,NULL,NULL,NULL),
('S010301','01','01','03',1,'1',3,NULL,NULL,NULL,NULL),
('S010401','01','01','04',1,'1',4,NULL,NULL,NULL,NULL),
('S010501','01','01','05',1,'1',5,NULL,NULL,NULL,NULL),
('S010601','01','01','06',1,'1',6,NULL,NULL,NULL,NULL),
('S010701','01','01','07',1,'1',7,NULL,NULL,NULL,NULL),
('S010801','01','01','08',1,'1',8,NULL,NULL,NULL,NULL),
('S010901','01','01','09',1,'1',9,'2',NULL,NULL,NULL),
('S011001','01','01','10',1,'1',10,NULL,NULL,NULL,NULL),
('S011101','01','01','11',1,'1',11,NULL,NULL,NULL,NULL),
('S011201','01','01','12',1,'1',12,NULL,NULL,NULL,NULL),
('S011301','01','01','13',1,'1',13,NULL,NULL,NULL,NULL),
('S011401','01','01','14',1,'1',14,NULL,NULL,NULL,NULL),
('S020101','01','02','01',1,'2',1,NULL,NULL,'S030101',NULL),
('S020201','01','02','02',1,'2',2,NULL,NULL,'S030201',NULL),
('S020301','01','02','03',1,'2',3,NULL,NULL,'S030301',NULL),
('S030101','01','03','01',1,'2',1,NULL,'S020101',NULL,'T'),
('S030201','01','03','02',1,'2',2,NULL,'S020201',NULL,'T'),
('S030301','01','03','03',1,'2',3,NULL,'S020301',NULL,'T'),
('S040101','01','04','01',1,'3',1,NULL,NULL,'S050101',NULL),
('S040201','01','04','02',1,'3',2,NULL,NULL,'S050201',NULL),
('S040301','01','04','03',1,'3',3,NULL,NULL,'S050301',NULL),
('S040401','01','04','04',1,'3',4,NULL,NULL,'S050401',NULL),
('S050101','01','05','01',1,'3',1,NULL,'S040101',NULL,'T'),
('S050201','01','05','02',1,'3',2,NULL,'S040201',NULL,'T'),
('S050301','01','05','03',1,'3',3,NULL,'S040301',NULL,'T'),
('S050401','01','05','04',1,'3',4,NULL,'S040401',NULL,'T'),
('S060101','01','06','01',1,'4',1,NULL,NULL,NULL,NULL),
('S060201','01','06','02',1,'4',2,NULL,NULL,NULL,NULL),
('S060301','01','06','03',1,'4',3,NULL,NULL,NULL,NULL);
INSERT INTO kwjbxx(kwbh,ckmc,pai,lie,ceng,hdh,xnkw) VALUES('SV0001','01','99','01',1,'9',1);

-- 库存：托盘 T+库位排列号
INSERT INTO cpkcxx(ckmc,kwbh,tpbh,cpbh,cpmc,cpgg1,jldw,jzl,lpxx,zlzt,sl) VALUES
('01','S010101','T0101','S001','电芯模组A','100Ah','件',1.5,'L1','0',10),
('01','S010201','T0102','S001','电芯模组A','100Ah','件',1.5,'L1','0',8),
('01','S010301','T0103','S002','电芯模组B','200Ah','件',2.5,NULL,'0',6),
('01','S011201','T0112','S001','电芯模组A','100Ah','件',1.5,'L1','0',10),
('01','S011301','T0113','S001','电芯模组A','100Ah','件',1.5,'L1','0',10),
('01','S011401','T0114','S001','电芯模组A','100Ah','件',1.5,'L1','0',10),
('01','S020101','T0201','S002','电芯模组B','200Ah','件',2.5,NULL,'0',4),
('01','S040101','T0401','S001','电芯模组A','100Ah','件',1.5,'L1','0',10),
('01','S040201','T0402','S001','电芯模组A','100Ah','件',1.5,'L1','0',5),
('01','S050201','T0502','S001','电芯模组A','100Ah','件',1.5,'L1','0',7),
('01','S050301','T0503','S001','电芯模组A','100Ah','件',1.5,'L1','0',3);
UPDATE kwjbxx SET tpbh=(SELECT MAX(s.tpbh) FROM cpkcxx s WHERE s.kwbh=kwjbxx.kwbh),zsl=(SELECT SUM(s.sl) FROM cpkcxx s WHERE s.kwbh=kwjbxx.kwbh),
 托盘个数=1,sfwzzl='T' WHERE kwbh IN(SELECT kwbh FROM cpkcxx);
-- 空托盘垛：3 个、2 个空托盘
UPDATE kwjbxx SET tpbh='E0602',zsl=3,托盘个数=3,sfwzzl='T' WHERE kwbh='S060201';
UPDATE kwjbxx SET tpbh='E0603',zsl=2,托盘个数=2,sfwzzl='T' WHERE kwbh='S060301';

-- 配置值
INSERT INTO zc_config(pzmc,pzz,bz) SELECT '自动扫描执行转库指令','0','1：没有待执行的出库指令时执行转库指令' WHERE NOT EXISTS(SELECT 2 FROM zc_config WHERE pzmc='自动扫描执行转库指令');
INSERT INTO zc_config(pzmc,pzz,bz) SELECT 'lckz_tprk_smkw','0','1：托盘没有作业指令时按库位托盘回库信息入库' WHERE NOT EXISTS(SELECT 2 FROM zc_config WHERE pzmc='lckz_tprk_smkw');
INSERT INTO zc_config(pzmc,pzz,bz) SELECT 'xtkz_sshwFhxd','0','双伸库位前后混放：0 物料批次均须相同，1 物料须相同，2 不限' WHERE NOT EXISTS(SELECT 2 FROM zc_config WHERE pzmc='xtkz_sshwFhxd');

-- 预存语句
INSERT INTO zc_statement(yjmc,yjnr) VALUES('可入库位搜索语句',
'SELECT r.kwbh,r.zsl,r.nckw,r.wckw,r.hdh,(SELECT COUNT(*) FROM kwjbxx k WHERE k.hdh=r.hdh AND k.zsl=0 AND k.sfsd=0 AND k.托盘个数=0) kws FROM kwjbxx r
WHERE r.ckmc=? AND r.xnkw=0 AND r.sfyx=1 AND r.sfsd=0 AND r.zsl=0 AND r.托盘个数=0
AND (r.qysx IS NULL OR r.qysx=ISNULL(?,r.qysx)) AND (r.kfwpgd IS NULL OR r.kfwpgd>=?) AND (r.kfwpzl IS NULL OR r.kfwpzl>=?)
AND (r.zlzt IS NULL OR r.zlzt=?)
AND NOT EXISTS(SELECT 2 FROM v_未完成指令 u WHERE u.kwbh=r.kwbh)
AND NOT EXISTS(SELECT 2 FROM kwjbxx w WHERE w.kwbh=r.wckw AND (w.zsl>0 OR w.sfsd!=0 OR w.托盘个数>0))');
INSERT INTO zc_statement(yjmc,yjnr) VALUES('orderClauseForDistance','CASE WHEN r.wckw IS NULL THEN 0 ELSE 1 END,r.storeDist,r.kwbh');
INSERT INTO zc_statement(yjmc,yjnr) VALUES('可入空托盘库位的提取语句（自动）',
'SELECT kwbh FROM kwjbxx WHERE ckmc=? AND xnkw=0 AND sfsd=0 AND zsl=0 AND 托盘个数=0 AND NOT EXISTS(SELECT 2 FROM v_未完成指令 u WHERE u.kwbh=kwjbxx.kwbh) ORDER BY storeDist,kwbh');
INSERT INTO zc_statement(yjmc,yjnr) VALUES('空盘出库库位排序','zsl DESC,lie,ceng,hdh');

-- 序列：出库单号；出库单明细号（未定义时）
INSERT INTO zc_sequence VALUES('ckd',1,1,999999,6,'CK',NULL);
INSERT INTO zc_sequence SELECT 'cpckmxbh',1,1,2147483647,1,NULL,NULL WHERE NOT EXISTS(SELECT 2 FROM zc_sequence WHERE sequencename='cpckmxbh');
