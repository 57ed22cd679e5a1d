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
