-- The design collaboration service: the tables that the DCS code's SQL names.
CREATE TABLE IF NOT EXISTS t_meta_bizcloud (fid varchar(36) NOT NULL PRIMARY KEY, fnumber varchar(100), fname varchar(200), fisv varchar(100));
CREATE TABLE IF NOT EXISTS t_meta_bizunitrelform (fformid varchar(36) NOT NULL, fbizappid varchar(36), fbizunitid varchar(36));
