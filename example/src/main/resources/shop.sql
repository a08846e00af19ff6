create table if not exists customer(id int auto_increment primary key, name varchar(100) not null);
insert into customer(name) select * from (values ('Anna'), ('Bram')) where not exists (select 1 from customer);
create table if not exists xam_question(address varchar(50), question_id int, question_name varchar(100), display_order int);
create table if not exists xam_answer(address varchar(50), row_id int, question_id int, answer_value varchar(200));
insert into xam_question select * from (values ('clients', 11, 'Name', 1), ('clients', 12, 'City', 2)) where not exists (select 1 from xam_question);
insert into xam_answer select 'clients', x, 11, 'Client ' || x from system_range(1, 12) where not exists (select 1 from xam_answer);
insert into xam_answer select 'clients', x, 12, case mod(x, 2) when 0 then 'Utrecht' else 'Delft' end from system_range(1, 12) where not exists (select 1 from xam_answer where question_id = 12);
create table if not exists orders(id int primary key, customer varchar(50), qty int);
insert into orders select * from (values (1, 'kim', 1), (2, 'kim', 4)) where not exists (select 1 from orders);
