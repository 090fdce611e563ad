-- 库存管理：转库指令、盘点单、期初库存、空托盘指令

CREATE TABLE cpZkzl (
  zlbh int PRIMARY KEY,
  zcck varchar(20),
  zckw varchar(20),
  zrck varchar(20),
  zrkw varchar(20),
  zckwkc decimal(18,4),
  zrkwkc decimal(18,4),
  czr nvarchar(50),
  zctp varchar(30),
  zrtp varchar(30),
  bz nvarchar(200),
  zlztBgfx varchar(20),
  scsj datetime,
  zt int DEFAULT 0 NOT NULL
);

CREATE TABLE cpZkzlMx (
  zlbh int NOT NULL REFERENCES cpZkzl(zlbh) ON DELETE CASCADE,
  jlh int,
  cpbh varchar(50),
  lpxx varchar(50),
  sl decimal(18,4),
  zlzt varchar(10)
);

CREATE TABLE qtzl (
  zlbh int PRIMARY KEY,
  lx int NOT NULL,
  ckdm varchar(20),
  kwbh varchar(20),
  tpbh varchar(30),
  sl int,
  ykcs decimal(18,4),
  czr nvarchar(50),
  zt int DEFAULT 0 NOT NULL
);

CREATE TABLE ck_qckc (
  jlh int PRIMARY KEY,
  zlbh int,
  ckmc varchar(20),
  kwbh varchar(20),
  tpbh varchar(30),
  cpbh varchar(50),
  lpxx varchar(50),
  qcsl decimal(18,4),
  llsj datetime,
  zt int DEFAULT 0 NOT NULL
);

CREATE TABLE cpPdd (
  dh varchar(30) PRIMARY KEY,
  rq datetime,
  ckmc varchar(20),
  bz nvarchar(200),
  托盘即时回库 bit,
  yhm varchar(20),
  zt int DEFAULT 0 NOT NULL,
  shr varchar(50),
  shsj datetime
);

CREATE TABLE cpPddMx (
  dh varchar(30) NOT NULL REFERENCES cpPdd(dh) ON DELETE CASCADE,
  jlh int NOT NULL,
  kwbh varchar(20),
  tpbh varchar(30),
  cpbh varchar(50),
  cpmc nvarchar(100),
  cpgg1 nvarchar(100),
  cpgg2 nvarchar(100),
  cpgg3 nvarchar(100),
  jldw nvarchar(20),
  jzl decimal(18,4),
  lpxx varchar(50),
  zlzt varchar(10),
  ykcs decimal(18,4),
  gydw nvarchar(100),
  txm varchar(100),
  cfwzxx nvarchar(100),
  sjsl decimal(18,4),
  yk decimal(18,4),
  maoz decimal(18,4),
  piz decimal(18,4),
  bz nvarchar(200),
  zt int DEFAULT 0,
  zlbh int,
  hkzt int,
  PRIMARY KEY (dh, jlh)
);

-- 库存托盘：存放空托盘垛的空闲库位，sl、zsl 为垛上的托盘数
CREATE VIEW v_kctp AS
SELECT ckmc ckdm,kwbh,托盘个数 sl,tpbh,托盘个数 zsl,pai,lie,ceng,hdh FROM kwjbxx k
WHERE 托盘个数>0 AND sfsd=0 AND sfyx=1 AND NOT EXISTS(SELECT 2 FROM cpkcxx c WHERE c.kwbh=k.kwbh AND c.sl>0);

-- 存储过程（StockAdminProcedures）；p_finishInstruction 有 2、3、5 个参数的三种形式
CREATE ALIAS p_finishInstruction FOR 'com.ralvolor.wms.server.StockAdminProcedures.p_finishInstruction';
CREATE ALIAS p_cancelFinishInstruction FOR 'com.ralvolor.wms.server.StockAdminProcedures.p_cancelFinishInstruction';
CREATE ALIAS p_finishPdd FOR 'com.ralvolor.wms.server.StockAdminProcedures.p_finishPdd';

INSERT INTO zc_sequence VALUES('pdd',1,1,9999,4,'PDd{yyyyMMdd}',NULL);

-- 空托盘入库的库位：参数 {0} 为指定库位（LIKE 模式，未指定时为 %），? 为仓库
INSERT INTO zc_statement(yjmc,yjnr) VALUES('ktpKrkw','SELECT kwbh FROM kwjbxx k WHERE ckmc=? AND kwbh LIKE ''{0}'' AND xnkw=0 AND sfyx=1 AND sfsd=0 AND zsl=0 AND 托盘个数=0
 AND NOT EXISTS(SELECT 2 FROM qtzl q WHERE q.kwbh=k.kwbh AND q.zt!=2) ORDER BY storeDist,kwbh');

-- 库存管理用的库位与库存（编码以 A 开头）
INSERT INTO kwjbxx(kwbh,ckmc,tpbh,zsl,pai,lie,ceng,hdh,托盘个数,sfwzzl) VALUES
('A0101','01','AT01',10,'A1','1',1,'A',1,'T'),
('A0102','01',NULL,0,'A1','2',1,'A',0,NULL),
('A0103','01','AT03',5,'A1','3',1,'A',1,'T'),
('A0104','01',NULL,0,'A1','4',1,'A',0,NULL),
('A0105','01','AT05',3,'A1','5',1,'A',3,'T'),
('A0106','01',NULL,0,'A1','6',1,'A',0,NULL),
('A0107','01','AT07',0,'A1','7',1,'A',1,'T'),
('A0108','01','AT08',2,'A1','8',1,'A',1,'T'),
('A0109','01','AT09',8,'A1','9',1,'A',1,'T'),
('A0110','01',NULL,0,'A1','10',1,'A',0,NULL),
('A0111','01','AT11',6,'A1','11',1,'A',1,'T'),
('A0112','01',NULL,0,'A1','12',1,'A',0,NULL),
('A0113','01',NULL,0,'A1','13',1,'A',0,NULL),
('A0114','01',NULL,0,'A1','14',1,'A',0,NULL),
('A0115','01',NULL,0,'A1','15',1,'A',0,NULL),
('A0116','01','AT16',4,'A1','16',1,'A',1,'T'),
('A0117','01','AT17',3,'A1','17',1,'A',1,'T'),
('A0118','01',NULL,0,'A1','18',1,'A',0,NULL);
INSERT INTO cpkcxx(ckmc,kwbh,tpbh,cpbh,cpmc,lpxx,zlzt,jldw,sl) VALUES
('01','A0101','AT01','A-P1','产品A1','L1','0','个',10),
('01','A0103','AT03','A-P3','产品A3',NULL,'0','个',5),
('01','A0107','AT07','A-P7','产品A7',NULL,'0','个',0),
('01','A0108','AT08','A-P8','产品A8',NULL,'0','个',2),
('01','A0109','AT09','A-P9','产品A9',NULL,'0','个',8),
('01','A0111','AT11','A-P1','产品A1','L1','0','个',6),
('01','A0116','AT16','A-P6','产品A6',NULL,'0','个',4),
('01','A0117','AT17','A-P1','产品A1','L1','0','个',3);
