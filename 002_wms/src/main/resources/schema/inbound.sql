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
