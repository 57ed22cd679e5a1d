// Part of the backend stand-in (see Backend): surveys, their options and the students' answers.
package com.lorriza.buchoeonanis.server;

public class SurveyApi {
    // The institute's surveys, newest first, a page of the given size after the given survey.
    public static String SelectSurveyList(Req r) {
        return Db.rows("SELECT id, institute_id, title, survey_date FROM survey WHERE institute_id = ? AND (? OR id < ?)"
                + " ORDER BY id DESC LIMIT ?", r.i(0), r.b(1), r.i(3), r.i(2));
    }

    public static String SelectSurveyData(Req r) {
        return Db.rows("SELECT title, detail, survey_date, attach_name, attach_count, attach_original, attach_ext FROM survey"
                + " WHERE institute_id = ? AND id = ?", r.i(0), r.i(1));
    }

    public static String SelectSurveyOptions(Req r) {
        return Db.rows("SELECT o.id, o.text FROM survey_option o JOIN survey s ON s.id = o.survey_id"
                + " WHERE s.institute_id = ? AND s.id = ? ORDER BY o.id", r.i(0), r.i(1));
    }

    // The student's answer row: option -1 while not answered.
    public static String SelectSurveyAnswer(Req r) {
        return Db.rows("SELECT a.id, a.option_id, a.answer_date, a.secret FROM survey_answer a JOIN survey s ON s.id = a.survey_id"
                + " WHERE s.institute_id = ? AND s.id = ? AND a.student_id = ?", r.i(0), r.i(1), r.i(2));
    }

    // How many students chose each option; option -1 counts those who have not answered.
    public static String SelectSurveyAnswerCount(Req r) {
        return Db.rows("SELECT a.option_id, COUNT(*) AS cnt FROM survey_answer a JOIN survey s ON s.id = a.survey_id"
                + " WHERE s.institute_id = ? AND s.id = ? GROUP BY a.option_id ORDER BY a.option_id", r.i(0), r.i(1));
    }

    // Records the student's choice, once, with the secret of their answer row.
    public static String UpdateAnswer(Req r) {
        return Db.ok(Db.update("UPDATE survey_answer a SET option_id = ?, answer_date = ? WHERE a.id = ? AND a.student_id = ?"
                + " AND a.secret = ? AND a.option_id = -1"
                + " AND EXISTS (SELECT 1 FROM survey s JOIN survey_option o ON o.survey_id = s.id"
                + " WHERE s.id = a.survey_id AND s.institute_id = ? AND o.id = ?)",
                r.i(3), CoreApi.now(), r.i(2), r.i(1), r.s(4), r.i(0), r.i(3)) == 1);
    }
}
