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
-- Surveys are written on the web; the app lists, shows and answers them. Each student a survey goes to
-- has an answer row (option_id -1 until answered) whose secret comes back with the answer.
CREATE TABLE survey (id INT AUTO_INCREMENT PRIMARY KEY, institute_id INT, title VARCHAR(200), detail VARCHAR(4000),
    survey_date VARCHAR(19), attach_name VARCHAR(100) DEFAULT '', attach_count INT DEFAULT 0,
    attach_original VARCHAR(2000) DEFAULT '', attach_ext VARCHAR(200) DEFAULT '');
CREATE TABLE survey_option (id INT AUTO_INCREMENT PRIMARY KEY, survey_id INT, text VARCHAR(200));
CREATE TABLE survey_answer (id INT AUTO_INCREMENT PRIMARY KEY, survey_id INT, student_id INT, option_id INT DEFAULT -1,
    answer_date VARCHAR(19) DEFAULT '', secret VARCHAR(40));
-- 1:1 questions and answers. sender: 1 the student's side wrote the message, 0 the institute's side;
-- manager_id: the teacher who wrote or answered it on the institute's side (below 1: the institute);
-- read_count: how often the parent has seen the institute's text; tuition, b_pay (1 = open to pay) and
-- paylink make a pay notice; touched orders the messages by their last write.
CREATE SEQUENCE qna_touch;
CREATE TABLE qna (id INT AUTO_INCREMENT PRIMARY KEY, institute_id INT, student_id INT, message VARCHAR(4000), sender INT,
    manager_id INT DEFAULT -2, reply VARCHAR(4000) DEFAULT '', message_datetime VARCHAR(19),
    reply_datetime VARCHAR(19) DEFAULT '', read_count INT DEFAULT 0, tuition INT DEFAULT 0, b_pay INT DEFAULT 0,
    paylink VARCHAR(500) DEFAULT '', touched BIGINT DEFAULT NEXT VALUE FOR qna_touch);
-- When parents may ask (HH:mm, end excluded); an institute without a row takes questions at any time.
CREATE TABLE office_hour (institute_id INT PRIMARY KEY, start_time VARCHAR(5), end_time VARCHAR(5), notice VARCHAR(500));
