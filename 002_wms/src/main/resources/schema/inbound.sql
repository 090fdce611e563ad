-- 入库：产品、库位、入库单及其明细、条码、批次、入库作业、出库单及出库作业、来源单据

CREATE TABLE usun_dm_mc_dzb (
  sbm varchar(30) NOT NULL,
  dm varchar(30) NOT NULL,
  mc nvarchar(100),
  blsx1 varchar(100),
  PRIMARY KEY (sbm, dm)
);

CREATE TABLE cpxx (
  cpbh varchar(50) PRIMARY KEY,
  cpmc nvarchar(100),
  cpgg1 nvarchar(100),
  cpgg2 nvarchar(100),
  cpgg3 nvarchar(100),
  jldw nvarchar(20),
  jzl decimal(18,4),
  cfkwFqsx varchar(20),
  zjcfkw varchar(20)
);

CREATE TABLE kwjbxx (
  kwbh varchar(20) PRIMARY KEY,
  ckmc varchar(20),
  tpbh varchar(30),
  zsl decimal(18,4) DEFAULT 0 NOT NULL,
  zlzt varchar(10),
  pai varchar(10),
  lie varchar(10),
  ceng int,
  xnkw int DEFAULT 0 NOT NULL,
  sfsd int DEFAULT 0 NOT NULL,
  suolx varchar(2),
  锁定人 nvarchar(50),
  锁定备注 nvarchar(200),
  托盘个数 int DEFAULT 0 NOT NULL,
  最近托盘放入时间 datetime,
  最近放托盘指令号 int,
  最近托盘取走时间 datetime,
  最近取托盘指令号 int,
  sfwzzl char(1),
  hdh varchar(10),
  sfyx int DEFAULT 1 NOT NULL,
  storeDist decimal(18,4) DEFAULT 0 NOT NULL,
  nckw varchar(20),
  wckw varchar(20),
  kfwpzl decimal(18,4),
  kfwpgd decimal(18,4),
  kfwpcd decimal(18,4),
  kfwpkd decimal(18,4),
  qysx varchar(20),
  sjcrkdz varchar(20)
);

CREATE TABLE cprkd (
  ysdh varchar(30) PRIMARY KEY,
  zt int DEFAULT 0 NOT NULL,
  sflz int DEFAULT 0,
  djbh varchar(30),
  lx varchar(10),
  ckbh varchar(20),
  djlx char(1),
  zl varchar(10),
  ysrq datetime,
  ghs nvarchar(100),
  bz nvarchar(200)
);

CREATE TABLE cprkdmx (
  mxbh int PRIMARY KEY,
  ysdh varchar(30) NOT NULL,
  cpbh varchar(50),
  rksl int DEFAULT 0,
  lpxx varchar(50),
  yapsl int DEFAULT 0,
  scrq datetime,
  jzl decimal(18,4),
  bz nvarchar(200),
  ddbh int
);

CREATE TABLE crkdjwltm (
  mxbh int PRIMARY KEY,
  djh varchar(30) NOT NULL,
  SL int,
  isPrinted char(1),
  CODE varchar(50),
  cpbh varchar(50),
  bjtxm varchar(100),
  bz nvarchar(200),
  tpbh varchar(30),
  Producer varchar(50)
);

CREATE TABLE phxx (
  cpbh varchar(50),
  lpxx varchar(50),
  scsl decimal(18,4),
  scrq datetime,
  scrkTzdh varchar(30),
  zt int DEFAULT 0,
  jzl decimal(18,4),
  zjyhrq datetime,
  scdw nvarchar(100),
  rkdh varchar(30)
);

CREATE TABLE cprkzl (
  jlh int PRIMARY KEY,
  zlbh int,
  ckmc varchar(20),
  kwbh varchar(20),
  tpbh varchar(30),
  tpcrk varchar(50),
  ykcs decimal(18,4),
  sl decimal(18,4),
  pzbh varchar(30),
  mxbh int,
  cpbh varchar(50),
  lpxx varchar(50),
  txm varchar(100),
  cfwzxx nvarchar(100),
  czr nvarchar(50),
  kcbz nvarchar(200),
  color nvarchar(20),
  BOXNO varchar(50),
  zlzt varchar(10),
  zt int DEFAULT 0 NOT NULL,
  bzl decimal(18,4),
  ERP_ROW_ID varchar(50),
  gydw nvarchar(100),
  wpgd int,
  maoz decimal(18,4),
  gyslpxx nvarchar(50),
  scrq datetime
);

CREATE TABLE ckd (
  ckdh varchar(30) PRIMARY KEY,
  zt int DEFAULT 0 NOT NULL,
  sflz int DEFAULT 0,
  cklx varchar(10),
  zlx varchar(10),
  zl varchar(10),
  shdw nvarchar(100),
  khbh varchar(30),
  bz nvarchar(200),
  yhm varchar(20),
  rq datetime
);

CREATE TABLE ckdmx (
  mxbh int PRIMARY KEY,
  ckdh varchar(30) NOT NULL,
  cpbh varchar(50),
  lpxx varchar(50),
  shsl int DEFAULT 0,
  sfsl decimal(18,4) DEFAULT 0
);

CREATE TABLE ckzl (
  zlbh int NOT NULL,
  jlh int,
  pzbh varchar(30),
  ckmc varchar(20),
  kwbh varchar(20),
  tpbh varchar(30),
  cpbh varchar(50),
  lpxx varchar(50),
  sl decimal(18,4),
  ykcs decimal(18,4),
  zt int DEFAULT 0 NOT NULL,
  hkzt int,
  tpcrk varchar(50),
  czr nvarchar(50)
);

CREATE TABLE pur_chk_mast (
  djbh varchar(30) PRIMARY KEY,
  ckrkdh varchar(30),
  bhgpRkdh varchar(30)
);

CREATE TABLE mar_dhys_mast (
  djbh varchar(30) PRIMARY KEY,
  ckrkdh varchar(30),
  bhgpRkdh varchar(30)
);

CREATE TABLE qc_recheck_mast (
  djbh varchar(30) PRIMARY KEY,
  ckrkdh varchar(30),
  bhgpRkdh varchar(30)
);

-- WMS 写入 ERP 的凭证（ERP 接口方式 2、3 时 p_finishRkd 写入，JkglManager.deleteErpVoucherWrittenByWMS 删除）
CREATE TABLE t_i_wms凭证 (
  id int IDENTITY PRIMARY KEY,
  djlx varchar(10) NOT NULL,
  djh varchar(30) NOT NULL,
  mxbh int,
  cpbh varchar(50),
  lpxx varchar(50),
  sl decimal(18,4),
  ckbh varchar(20),
  rq datetime
);

-- 入库明细及其已安排（入库作业数量之和）、未安排数量；cfck 存放仓库、rkpz 入库凭证、sl 入库数量
CREATE VIEW cpRkdMx_v AS
SELECT a.mxbh, a.ysdh, a.cpbh, a.rksl, a.lpxx, a.scrq, a.jzl, a.bz, a.ddbh, d.ckbh cfck, a.ysdh rkpz, a.rksl sl,
  ISNULL(z.sl, 0) yapsl, a.rksl - ISNULL(z.sl, 0) wapsl
FROM cprkdmx a JOIN cprkd d ON d.ysdh = a.ysdh
LEFT JOIN (SELECT mxbh, SUM(sl) sl FROM cprkzl GROUP BY mxbh) z ON z.mxbh = a.mxbh;

-- 存储过程
CREATE ALIAS p_自动安排入库库位 FOR "com.ralvolor.wms.server.InboundProcedures.arrangeInboundSlots";
CREATE ALIAS p_finishRkd FOR "com.ralvolor.wms.server.InboundProcedures.finishRkd";
CREATE ALIAS p_deleteCprkd FOR "com.ralvolor.wms.server.InboundProcedures.deleteCprkd";
CREATE ALIAS p_cprk_ckap FOR "com.ralvolor.wms.server.InboundProcedures.cprkCkap";

-- 出入库单类型：blsx1 为回填入库单号的来源单据表
INSERT INTO usun_dm_mc_dzb(sbm,dm,mc,blsx1) VALUES('CRKDLX','01','采购入库','pur_chk_mast');
INSERT INTO usun_dm_mc_dzb(sbm,dm,mc,blsx1) VALUES('CRKDLX','02','其他入库',NULL);
INSERT INTO usun_dm_mc_dzb(sbm,dm,mc,blsx1) VALUES('CRKDLX','06','质检入库',NULL);
INSERT INTO usun_dm_mc_dzb(sbm,dm,mc,blsx1) VALUES('CRKDLX','10','生产入库',NULL);
INSERT INTO usun_dm_mc_dzb(sbm,dm,mc,blsx1) VALUES('CRKDLX','1001','系统订单入库',NULL);
INSERT INTO usun_dm_mc_dzb(sbm,dm,mc,blsx1) VALUES('CRKDLX','1003','条码入库',NULL);
INSERT INTO usun_dm_mc_dzb(sbm,dm,mc,blsx1) VALUES('CRKDLX','1004','手工条码入库',NULL);

-- 序列：入库单号以 R 开头；明细、条码、出库明细流水号为纯数字
INSERT INTO zc_sequence VALUES('cprkd',1,1,99999999,8,'R',NULL);
INSERT INTO zc_sequence VALUES('cprkmxbh',1,1,2147483647,1,NULL,NULL);
INSERT INTO zc_sequence VALUES('CRKDJWLTM',1,1,2147483647,1,NULL,NULL);
INSERT INTO zc_sequence VALUES('cpckmxbh',2,1,2147483647,1,NULL,NULL);

-- ERP 接口方式：2、3 时审核写 ERP 凭证，取消审核先删除
INSERT INTO zc_config(pzmc,pzz,bz) VALUES('ERP_inteface_mode','0','0 不接 ERP；2、3 写 ERP 凭证');

-- 产品（P003 有固定存放库位）与仓库 01 的库位（01-02-01 为隔离库位，只放质量状态 2 或不合格品 1）
INSERT INTO cpxx(cpbh,cpmc,cpgg1,jldw,jzl,zjcfkw) VALUES('P001','产品一','规格一','箱',1.5,NULL);
INSERT INTO cpxx(cpbh,cpmc,cpgg1,jldw,jzl,zjcfkw) VALUES('P002','产品二','规格二','箱',2,NULL);
INSERT INTO cpxx(cpbh,cpmc,cpgg1,jldw,jzl,zjcfkw) VALUES('P003','产品三','规格三','件',1,'01-03-01');
INSERT INTO kwjbxx(kwbh,ckmc,pai,lie,ceng,hdh,storeDist) VALUES('01-01-01','01','1','1',1,'1',1);
INSERT INTO kwjbxx(kwbh,ckmc,pai,lie,ceng,hdh,storeDist) VALUES('01-01-02','01','1','2',1,'1',2);
INSERT INTO kwjbxx(kwbh,ckmc,pai,lie,ceng,hdh,storeDist) VALUES('01-01-03','01','1','3',1,'1',3);
INSERT INTO kwjbxx(kwbh,ckmc,pai,lie,ceng,hdh,storeDist) VALUES('01-01-04','01','1','4',1,'1',4);
INSERT INTO kwjbxx(kwbh,ckmc,pai,lie,ceng,hdh,storeDist) VALUES('01-01-05','01','1','5',1,'1',5);
INSERT INTO kwjbxx(kwbh,ckmc,pai,lie,ceng,hdh,storeDist) VALUES('01-01-06','01','1','6',1,'1',6);
INSERT INTO kwjbxx(kwbh,ckmc,pai,lie,ceng,hdh,storeDist,zlzt) VALUES('01-02-01','01','2','1',1,'1',7,'2');
INSERT INTO kwjbxx(kwbh,ckmc,pai,lie,ceng,hdh,storeDist,tpbh,zsl,托盘个数) VALUES('01-03-01','01','3','1',1,'2',8,'T0301',5,1);

-- 来源单据：采购检验单、销售到货验收单、质检复检单
INSERT INTO pur_chk_mast(djbh) VALUES('CJ001');
INSERT INTO pur_chk_mast(djbh) VALUES('CJ002');
INSERT INTO mar_dhys_mast(djbh) VALUES('XS001');
INSERT INTO qc_recheck_mast(djbh) VALUES('QC001');

-- 一张未审核的出库单（入库记录可为其安排出库）
INSERT INTO ckd(ckdh,zt,cklx) VALUES('C0001',0,'2001');
INSERT INTO ckdmx(mxbh,ckdh,cpbh,shsl) VALUES(1,'C0001','P002',3);
