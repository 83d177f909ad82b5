-- Stands in for the SQL Server database UAAS2007: its AuthMap table, created in H2 on connect
CREATE TABLE IF NOT EXISTS SYAuthenMap (AuthenID VARCHAR(100) PRIMARY KEY, SYUser_UserID VARCHAR(20));
MERGE INTO SYAuthenMap KEY (AuthenID) VALUES ('UAASTEST\jdoe', 'U0001'), ('UAASTEST\asmith', 'U0002');
