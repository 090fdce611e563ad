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
  zlbh int NOT NULL,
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
  jlh int IDENTITY PRIMARY KEY,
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
  zt int DEFAULT 0 NOT NULL
);

CREATE TABLE cpPddMx (
  dh varchar(30) NOT NULL,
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
