-- What no screen of the app can create: the institute with its admin key, a teacher's key and the
-- info articles.
INSERT INTO institute (id, name, access_key, start_date, student_limit, customization, privilege)
    VALUES (1, '부천어린이학원', 'ADMIN1', '202401', 10, 0, 1);
INSERT INTO manager (id, institute_id, name, access_key, worker_key) VALUES (1, 1, '김선생', 'TEACH1', '123');
