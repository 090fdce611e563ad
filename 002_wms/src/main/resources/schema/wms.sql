-- WMS 数据库：H2（MODE=MSSQLServer）。服务启动时数据库为空则执行本脚本。
RUNSCRIPT FROM 'classpath:/schema/system.sql' CHARSET 'UTF-8';
RUNSCRIPT FROM 'classpath:/schema/inbound.sql' CHARSET 'UTF-8';
RUNSCRIPT FROM 'classpath:/schema/stockadmin.sql' CHARSET 'UTF-8';
RUNSCRIPT FROM 'classpath:/schema/stock.sql' CHARSET 'UTF-8';
