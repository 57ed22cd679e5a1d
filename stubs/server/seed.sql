-- What no screen of the app can create: the institute with its admin key, a teacher's key and the
-- info articles.
INSERT INTO institute (id, name, access_key, start_date, student_limit, customization, privilege, cust_id, cust_key)
    VALUES (1, '부천어린이학원', 'ADMIN1', '202401', 10, 0, 1, 'BC0001', 'CK7Q2M9X');
INSERT INTO manager (id, institute_id, name, access_key, worker_key) VALUES (1, 1, '김선생', 'TEACH1', '123');
INSERT INTO info (info_type, title, reg_date, url) VALUES
    (2, '아이와 대화하는 법!!!하루 10분이면 충분합니다', '2024-03-04 10:00:00', 'info/talk'),
    (2, '겨울철 건강 관리!!!감기를 막는 생활 습관', '2024-11-18 10:00:00', 'info/health'),
    (3, '알림장 앱이 새로워졌습니다', '2024-09-02 09:00:00', 'news/update');
