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
