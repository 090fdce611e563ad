-- 系统表：权限、序列、配置值、预存语句、操作日志；仓库与产品库存

CREATE TABLE ZC_MODULE (
  MKBM varchar(20) PRIMARY KEY,
  SJMKBM varchar(20),
  MKMC nvarchar(50),
  MKLX int,
  BLSX1 nvarchar(100),
  BLSX2 nvarchar(100),
  BZ nvarchar(200),
  shunx int,
  MKZT int DEFAULT 1
);

CREATE TABLE ZC_MODULEQX (
  MKBM varchar(20) NOT NULL,
  QXID int NOT NULL,
  QXMC nvarchar(50),
  PRIMARY KEY (MKBM, QXID)
);

CREATE TABLE ZC_YHZ (
  YHZBM varchar(20) PRIMARY KEY,
  YHZMC nvarchar(50)
);

CREATE TABLE ZC_YHZMKQX (
  YHZBM varchar(20) NOT NULL,
  MKBM varchar(20) NOT NULL,
  QX int DEFAULT 0 NOT NULL,
  PRIMARY KEY (YHZBM, MKBM)
);

CREATE TABLE ZC_YHMKQX (
  YHM varchar(20) NOT NULL,
  MKBM varchar(20) NOT NULL,
  QX int DEFAULT 0 NOT NULL,
  PRIMARY KEY (YHM, MKBM)
);

CREATE TABLE ZC_YHYHZXX (
  YHM varchar(20) NOT NULL,
  YHZBM varchar(20) NOT NULL,
  PRIMARY KEY (YHM, YHZBM)
);

CREATE TABLE ZC_YHXX (
  YHM varchar(20) PRIMARY KEY,
  XM nvarchar(50),
  JBJS varchar(20),
  MM varchar(64),
  SFKY int DEFAULT 1,
  BZ nvarchar(200)
);

CREATE TABLE zc_sequence (
  sequencename varchar(50) PRIMARY KEY,
  currentvalue bigint NOT NULL,
  minvalue bigint NOT NULL,
  maxvalue bigint NOT NULL,
  digit int NOT NULL,
  appendix1 varchar(50),
  updatedMark varchar(20)
);

-- 配置值（ServerUtil.getConfig）
CREATE TABLE zc_config (
  pzmc nvarchar(100) PRIMARY KEY,
  pzz nvarchar(200),
  bz nvarchar(200)
);

-- 按名称保存的 SQL 语句（ServerUtil.getSpecifiedStatement），{0} 为参数占位
CREATE TABLE zc_statement (
  yjmc nvarchar(100) PRIMARY KEY,
  yjnr nvarchar(4000) NOT NULL
);

-- 操作日志（ServerUtil.log、用户维护的 ServiceLog）
CREATE TABLE zc_czrz (
  id int IDENTITY PRIMARY KEY,
  bm nvarchar(50),
  cz nvarchar(100),
  gjz nvarchar(100),
  xq nvarchar(1000),
  yhm nvarchar(50),
  czsj datetime
);

-- 仓库：第一行为缺省仓库
CREATE TABLE ckxx (
  dm varchar(20) PRIMARY KEY,
  mc nvarchar(50),
  flagTpzx int DEFAULT 0 NOT NULL
);

-- 产品库存（每库位、托盘）
CREATE TABLE cpkcxx (
  jlh int IDENTITY PRIMARY KEY,
  ckmc varchar(20),
  kwbh varchar(20),
  tpbh varchar(30),
  cpbh varchar(50),
  cpmc nvarchar(100),
  cpgg1 nvarchar(100),
  cpgg2 nvarchar(100),
  cpgg3 nvarchar(100),
  lpxx varchar(50),
  txm varchar(100),
  zlzt varchar(10),
  jldw nvarchar(20),
  jzl decimal(18,4),
  sl decimal(18,4) DEFAULT 0 NOT NULL,
  gydw nvarchar(100),
  cfwzxx nvarchar(100),
  kcbz nvarchar(200),
  预约出库时间 datetime
);

INSERT INTO ckxx(dm,mc,flagTpzx) VALUES('01','成品立体库',0);

INSERT INTO zc_sequence VALUES('zlbh',1,1,2147483647,1,NULL,NULL);

-- 模块树：MKLX 为模块类型（1 系统管理，2 库存管理，同一棵树取同一类型，按类型取模块时整棵树一并取出）；
-- 上级模块须有权限行（取模块时与 ZC_MODULEQX 连接），按 shunx,SJMKBM 排序时上级在前，同级 shunx 不重复
INSERT INTO ZC_MODULE VALUES('10',NULL,'系统管理',1,NULL,NULL,NULL,1,1);
INSERT INTO ZC_MODULE VALUES('1001','10','用户与权限',1,'purview',NULL,NULL,1,1);
INSERT INTO ZC_MODULE VALUES('104',NULL,'库存管理',2,NULL,NULL,NULL,2,1);
INSERT INTO ZC_MODULE VALUES('10400001','104','入库单',2,'cprkd',NULL,NULL,2,1);
INSERT INTO ZC_MODULE VALUES('10400005','104','库存托盘出库',2,'cpkcxx',NULL,NULL,3,1);
INSERT INTO ZC_MODULEQX VALUES('10',1,'查看');
INSERT INTO ZC_MODULEQX VALUES('1001',1,'查看');
INSERT INTO ZC_MODULEQX VALUES('1001',2,'维护');
INSERT INTO ZC_MODULEQX VALUES('104',1,'查看');
INSERT INTO ZC_MODULEQX VALUES('10400001',1,'查看');
INSERT INTO ZC_MODULEQX VALUES('10400001',2,'维护');
INSERT INTO ZC_MODULEQX VALUES('10400001',4,'审核');
INSERT INTO ZC_MODULEQX VALUES('10400005',1,'查看');
INSERT INTO ZC_MODULEQX VALUES('10400005',2,'出库');
INSERT INTO ZC_MODULEQX VALUES('10400005',128,'下发出库作业');

INSERT INTO ZC_YHZ VALUES('01','管理员');
INSERT INTO ZC_YHZMKQX VALUES('01','10',1);
INSERT INTO ZC_YHZMKQX VALUES('01','1001',3);
INSERT INTO ZC_YHZMKQX VALUES('01','104',1);
INSERT INTO ZC_YHZMKQX VALUES('01','10400001',7);
INSERT INTO ZC_YHZMKQX VALUES('01','10400005',131);
INSERT INTO ZC_YHXX VALUES('admin','系统管理员','admin','admin',1,NULL);
INSERT INTO ZC_YHYHZXX VALUES('admin','01');
INSERT INTO ZC_YHMKQX VALUES('admin','10',1);
INSERT INTO ZC_YHMKQX VALUES('admin','1001',3);
INSERT INTO ZC_YHMKQX VALUES('admin','104',1);
INSERT INTO ZC_YHMKQX VALUES('admin','10400001',7);
INSERT INTO ZC_YHMKQX VALUES('admin','10400005',131);
