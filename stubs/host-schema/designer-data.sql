-- Tables the designer data layer's SQL names.
create table if not exists t_meta_bizobj_ext (fid varchar(36) not null primary key, fstatus varchar(10), fispublished varchar(10),
  fmodeltype varchar(50), fformdata_tag varchar, fentitydata_tag varchar, fmodifydate timestamp, fmodifier bigint);
create table if not exists t_meta_bizobj_ext_l (fpkid varchar(36) not null primary key, fid varchar(36), flocaleid varchar(10),
  fname varchar(200), fformdata_tag varchar, fentitydata_tag varchar);
create table if not exists t_meta_mainentityinfo (fid varchar(36) not null primary key, fnumber varchar(100), ftablename varchar(100));
create table if not exists t_meta_bizunitrelform (fformid varchar(36) not null, fbizappid varchar(36), fbizunitid varchar(36));
