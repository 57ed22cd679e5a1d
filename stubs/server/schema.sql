-- Tables of the backend stand-in (see com/lorriza/buchoeonanis/server/Backend.java).
CREATE TABLE institute (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(100), access_key VARCHAR(40),
    start_date VARCHAR(6), student_limit INT DEFAULT 10, customization INT DEFAULT 0, privilege INT DEFAULT 1,
    info VARCHAR(2000) DEFAULT '', cust_id VARCHAR(40) DEFAULT '', cust_key VARCHAR(40) DEFAULT '');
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
CREATE TABLE push_item (id INT AUTO_INCREMENT PRIMARY KEY, token VARCHAR(400), student_id INT, division_id INT,
    institute_id INT);
CREATE TABLE info (id INT AUTO_INCREMENT PRIMARY KEY, info_type INT, month_no INT DEFAULT 1, title VARCHAR(200),
    reg_date VARCHAR(19), url VARCHAR(200));
-- Staff home: each student's pay day (day of the month, 0 = none) and tuition, the payment reminders
-- sent and the reports sent to the operator.
ALTER TABLE student ADD COLUMN pay_day INT DEFAULT 0;
ALTER TABLE student ADD COLUMN tuition INT DEFAULT 0;
CREATE TABLE payalarm (id INT AUTO_INCREMENT PRIMARY KEY, institute_id INT, student_id INT, amount INT,
    message VARCHAR(2000), cust_id VARCHAR(100), cust_key VARCHAR(100), sent_date DATE);
CREATE TABLE askb2 (id INT AUTO_INCREMENT PRIMARY KEY, phone_info VARCHAR(200), report VARCHAR(4000), sent_at VARCHAR(19));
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
-- Every post: to one student (list_type 0), a class (1), the institute (2), the menu board (20), or
-- several students at once (3, one row per student, sharing batch_id). content_type is the list
-- type the lists report; is_sent 0 is a saved draft; b_par 1 was written by a parent.
CREATE TABLE content (id INT AUTO_INCREMENT PRIMARY KEY, institute_id INT, student_id INT DEFAULT -1,
    division_id INT DEFAULT -1, list_type INT, content_type INT, batch_id INT, title VARCHAR(20000),
    date_time VARCHAR(19), file_name VARCHAR(200), more_pic_count INT DEFAULT 0, is_sent INT DEFAULT 1,
    feedback VARCHAR(2000) DEFAULT '', feedback2 VARCHAR(2000) DEFAULT '', feedback_date_time VARCHAR(19) DEFAULT '',
    b_par INT DEFAULT 0, atc VARCHAR(200) DEFAULT '', manager_id INT DEFAULT -1, sender VARCHAR(100) DEFAULT '',
    view_count INT DEFAULT 0, reported INT DEFAULT 0);
-- A post a parent has hidden from their child's view.
CREATE TABLE content_hide (content_id INT, student_id INT, PRIMARY KEY (content_id, student_id));
CREATE TABLE macro (id INT AUTO_INCREMENT PRIMARY KEY, institute_id INT, macro VARCHAR(2000));
-- The share pages' short addresses.
CREATE TABLE short_url (code VARCHAR(12) PRIMARY KEY, content_id INT, list_type INT, image_dir VARCHAR(200),
    file_name VARCHAR(200), institute_id INT, student_id INT);
