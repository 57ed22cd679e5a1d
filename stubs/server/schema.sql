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
