-- Tables the form designer page's SQL names; t_meta_formdesign comes from property-editors.sql and operation-editors.sql.
create table if not exists t_meta_formdesign (fid varchar(36) primary key, fnumber varchar(100), fmodeltype varchar(50));
alter table t_meta_formdesign add column if not exists ftype varchar(10);
alter table t_meta_formdesign add column if not exists fbizappid varchar(36);
alter table t_meta_formdesign add column if not exists fmasterid varchar(36);
create table if not exists t_meta_fieldsentry (fentryid bigint primary key, fid bigint, fentityid varchar(100), ffieldkey varchar(100), ftype varchar(10));
-- A business table of the example's designed forms, whose primary key the designer's save checks.
create table if not exists t_demo_bill (fid bigint primary key, fnumber varchar(100));
