-- Tables of the backend stand-in (see com/lorriza/buchoeonanis/server/Backend.java).
CREATE TABLE institute (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(100), access_key VARCHAR(40),
    start_date VARCHAR(6), student_limit INT DEFAULT 10, customization INT DEFAULT 0, privilege INT DEFAULT 1,
    info VARCHAR(2000) DEFAULT '');
CREATE TABLE manager (id INT AUTO_INCREMENT PRIMARY KEY, institute_id INT, name VARCHAR(100), access_key VARCHAR(40),
    worker_key VARCHAR(3) DEFAULT '000');
CREATE TABLE division (id INT AUTO_INCREMENT PRIMARY KEY, institute_id INT, name VARCHAR(100), sort_order INT DEFAULT 0,
    is_drop INT DEFAULT 0);
CREATE TABLE mapping (id INT AUTO_INCREMENT PRIMARY KEY, manager_id INT, division_id INT);
CREATE TABLE student (id INT AUTO_INCREMENT PRIMARY KEY, institute_id INT, division_id INT, name VARCHAR(100),
    access_key VARCHAR(40), contents_count INT DEFAULT 0, save_count INT DEFAULT 0,
    last_date_time VARCHAR(19) DEFAULT '', b_read INT DEFAULT 0, last_feedback_date_time VARCHAR(19) DEFAULT '',
    student_year VARCHAR(10) DEFAULT '');
CREATE TABLE memo (student_id INT PRIMARY KEY, institute_id INT, memo VARCHAR(2000));
-- One attendance mark per student, date and type (0 departure, 1 arrival, 2 absent, 3 late, 4 early leave,
-- 5 make-up); the memo is the time of the mark or a note.
CREATE TABLE attendance (id INT AUTO_INCREMENT PRIMARY KEY, student_id INT, institute_id INT, att_date DATE, type INT,
    memo VARCHAR(2000) DEFAULT '', UNIQUE (student_id, att_date, type));
-- A class's schedule memo, one a day.
CREATE TABLE schedule (id INT AUTO_INCREMENT PRIMARY KEY, division_id INT, institute_id INT, sch_date DATE,
    memo VARCHAR(2000), UNIQUE (division_id, sch_date));
