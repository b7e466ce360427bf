-- Operation editors: form designs (with their entity, inheritance path and type) and apps (with their master app).
create table if not exists t_meta_formdesign (fid varchar(36) primary key, fnumber varchar(100), fmodeltype varchar(50));
alter table t_meta_formdesign add column if not exists fentityid varchar(36);
alter table t_meta_formdesign add column if not exists finheritpath varchar(500);
alter table t_meta_formdesign add column if not exists ftype varchar(10);
create table if not exists t_meta_formdesign_l (fpkid varchar(36), fid varchar(36), flocaleid varchar(10), fname varchar(200));
create table if not exists t_meta_bizapp (fid varchar(36) primary key, fnumber varchar(100));
alter table t_meta_bizapp add column if not exists fmasterid varchar(36);
