-- Tables the designer property plumbing's SQL names; t_meta_formdesign comes from property-editors.sql, t_bas_userconfig from user-config.sql.
create table if not exists t_meta_mainentityinfo (fid varchar(36) not null primary key, fnumber varchar(100), ftablename varchar(100));
alter table t_meta_mainentityinfo add column if not exists fistemplate char(1);
create table if not exists t_meta_mainentityinfo_l (fpkid varchar(36), fid varchar(36), flocaleid varchar(10), fname varchar(200));
