-- Property editors: a base-data group table, the meta tables of forms and of apps.
create table if not exists t_bd_demogroup (fid varchar(36) primary key, fnumber varchar(100), fname varchar(200), fparentid varchar(36));
create table if not exists t_meta_formdesign (fid varchar(36) primary key, fnumber varchar(100), fmodeltype varchar(50));
create table if not exists t_meta_formdesign_l (fpkid varchar(36), fid varchar(36), flocaleid varchar(10), fname varchar(200));
create table if not exists t_meta_bizapp (fid varchar(36) primary key, fnumber varchar(100));
create table if not exists t_meta_appruntime_l (fpkid varchar(36), fappid varchar(100), flocaleid varchar(10), fname varchar(200), fdescription varchar(500));
