-- Metadata log and control-combination templates: the user configurations the templates' favourites live in.
create table if not exists T_BAS_USERCONFIG (FID bigint not null primary key, FUSERID bigint, FKEY varchar(200), FSETTING varchar);
