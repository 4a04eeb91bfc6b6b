-- Stand-in for SQL Server, not its code: gives the PostgreSQL database zenbetia_sql what T-SQL
-- has and PostgreSQL lacks, with SQL Server's meaning, for the statements that
-- stubs/java/standin/MssqlStandinDriver.java rewrites. Applied by scripts/postgres.sh.
create or replace function STGeomFromText(text, int) returns geometry language sql immutable
  as 'select ST_GeomFromText($1, $2)';
-- geom.STIntersects(g)=1: the predicates answer 1 or 0
do $$ declare f text; begin
  foreach f in array array['Intersects', 'Contains', 'Crosses', 'Overlaps', 'Touches', 'Within'] loop
    execute format('create or replace function ST%s(geometry, geometry) returns int language sql immutable'
      || ' as ''select case when ST_%s($1, $2) then 1 else 0 end''', f, f);
  end loop;
end $$;
create or replace function STAsText(geometry) returns text language sql immutable as 'select ST_AsText($1)';
-- STEnvelope is always a polygon; STPointN numbers the points of a polygon's ring
create or replace function STEnvelope(geometry) returns geometry language sql immutable
  as 'select ST_MakeEnvelope(ST_XMin($1), ST_YMin($1), ST_XMax($1), ST_YMax($1), ST_SRID($1))';
create or replace function STPointN(geometry, int) returns geometry language sql immutable
  as 'select ST_PointN(case when GeometryType($1) = ''POLYGON'' then ST_ExteriorRing($1) else $1 end, $2)';
create or replace function STX(geometry) returns float language sql immutable as 'select ST_X($1)';
create or replace function STY(geometry) returns float language sql immutable as 'select ST_Y($1)';
create or replace function getdate() returns timestamp language sql stable as 'select localtimestamp';
do $$ begin create domain datetime as timestamp; exception when duplicate_object then null; end $$;
do $$ begin create domain image as bytea; exception when duplicate_object then null; end $$;
-- PostgreSQL keeps no named default constraints: sysobjects finds none to drop
create or replace function object_id(text) returns int language sql stable as 'select to_regclass($1)::oid::int';
create or replace view sysobjects as select relname::varchar as name, oid::int as id from pg_class;
create or replace view syscolumns as
  select attrelid::int as id, attname::varchar as name, 0 as cdefault from pg_attribute where attnum > 0;
-- what getMetaData().getTypeInfo() answers: SQL Server's type names
create or replace view mssql_type_info as select * from (values
  ('varchar', 12, 8000, 'max length', null::int), ('nvarchar', -9, 4000, 'max length', null),
  ('char', 1, 8000, 'length', null), ('decimal', 3, 38, 'precision,scale', 38),
  ('numeric', 2, 38, 'precision,scale', 38), ('int', 4, 10, null, null),
  ('smallint', 5, 5, null, null), ('bigint', -5, 19, null, null), ('float', 8, 53, null, null),
  ('real', 7, 24, null, null), ('datetime', 93, 23, null, 3), ('date', 91, 10, null, null),
  ('image', -4, 2147483647, null, null), ('geometry', -157, 2147483647, null, null)
) t("TYPE_NAME", "DATA_TYPE", "PRECISION", "CREATE_PARAMS", "MAXIMUM_SCALE");
