create table if not exists customer(id int auto_increment primary key, name varchar(100) not null);
insert into customer(name) select * from (values ('Anna'), ('Bram')) where not exists (select 1 from customer);
