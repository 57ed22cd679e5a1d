/*
 * Every public method is a one-line wrapper that passes its arguments, in declared order, to the
 * private call, so a parameter's position fixes its form field, not its name. Calls keep no state
 * between them: each opens its own connection to the url it is given and blocks until a reply
 * arrives or a 15-second limit expires. On Android's main thread the connection throws
 * NetworkOnMainThreadException, which call catches like any other error, so the wrapper quietly
 * returns "". Callers therefore cannot tell a failure apart from an empty reply.
 */
package com.lorriza.buchoeonanis;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// The app's calls to its backend. Each method POSTs its arguments as the form fields a0, a1, …
// to url + "/" + its name and returns the reply, each line ending in "\n"; on any failure it
// returns "".
public class DBHandler {
    /**
     * Applies separately to connecting and to each read, in milliseconds, so a slow server can
     * hold a call for longer than 15 s in total.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Each argument passes through String.valueOf, so a null becomes the text "null" and a boolean
     * becomes "true" or "false". For example, call(url, "Report", 12) posts the body "a0=12" to
     * url + "/Report".
     */
    private static String call(String url, String name, Object... args) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                // The '&' goes only between fields, so a call with no arguments sends an empty
                // body.
                if (i > 0)
                    form.append('&');
                // URLEncoder turns a space into '+' and '&' into "%26", so a value cannot split
                // into extra fields; for example, "a b&c" travels as "a+b%26c".
                form.append('a').append(i).append('=').append(URLEncoder.encode(String.valueOf(args[i]), "UTF-8"));
            }
            HttpURLConnection con = (HttpURLConnection) new URL(url + "/" + name).openConnection();
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);
            // This must be set before getOutputStream, or no request body can be written.
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Closing the stream here finishes the body before getResponseCode is read below.
            try (OutputStream out = con.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            // Any status other than 200, including other 2xx codes, gives the same "" as a
            // failure.
            if (con.getResponseCode() != 200)
                return "";
            StringBuilder reply = new StringBuilder();
            // readLine strips each line terminator, and the loop adds "\n" back, so a "\r\n" reply
            // comes out with "\n". The last line also gains a "\n": a reply of "<rows>" is
            // returned as "<rows>\n".
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = in.readLine()) != null)
                    reply.append(line).append("\n");
            }
            return reply.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Posts instituteID, studentID and folderType as a0, a1 and a2; the endpoint path is the
     * method's own name, as in every wrapper here.
     */
    public static String CreateFolder(String url, int instituteID, int studentID, int folderType) {
        return call(url, "CreateFolder", instituteID, studentID, folderType);
    }

    /**
     * newCount is sent as given in a1, after studentID in a0; nothing here computes it from a
     * current value.
     */
    public static String DecreaseStudentContentsCount(String url, int studentID, int newCount) {
        return call(url, "DecreaseStudentContentsCount", studentID, newCount);
    }

    /**
     * Same three-field shape as CreateFolder, but the middle field carries divisionID instead of
     * studentID.
     */
    public static String DelFolder(String url, int instituteID, int divisionID, int folderType) {
        return call(url, "DelFolder", instituteID, divisionID, folderType);
    }

    /**
     * Both strings are form-encoded, so any slash in dir travels as %2F inside a0.
     */
    public static String DelImages(String url, String dir, String fileName) {
        return call(url, "DelImages", dir, fileName);
    }

    /**
     * date is posted exactly as the caller formatted it; no format is checked here.
     */
    public static String DeleteAttendance(String url, String date, int studentID, int instituteID) {
        return call(url, "DeleteAttendance", date, studentID, instituteID);
    }

    public static String DeleteContentWithSecurity(String url, int contentID, int type, int ownerID) {
        return call(url, "DeleteContentWithSecurity", contentID, type, ownerID);
    }

    /**
     * divisionID goes as a0 and accessKey as a1.
     */
    public static String DeleteDivision(String url, int divisionID, String accessKey) {
        return call(url, "DeleteDivision", divisionID, accessKey);
    }

    public static String DeleteMacro(String url, int macroID) {
        return call(url, "DeleteMacro", macroID);
    }

    public static String DeleteManager(String url, int managerID, int instituteID, String managerKey) {
        return call(url, "DeleteManager", managerID, instituteID, managerKey);
    }

    public static String DeleteMapping(String url, int mappingID, int managerID, int divisionID) {
        return call(url, "DeleteMapping", mappingID, managerID, divisionID);
    }

    /**
     * etcParams travels as one field, a3, however much it holds; it is not split into further
     * fields.
     */
    public static String DeletePicture(String url, int pageIndex, String filename, int morePicCount, String etcParams) {
        return call(url, "DeletePicture", pageIndex, filename, morePicCount, etcParams);
    }

    /**
     * The token is forwarded as the caller prepared it; call adds only form encoding on top.
     */
    public static String DeletePushItem(String url, String encFcmToken) {
        return call(url, "DeletePushItem", encFcmToken);
    }

    /**
     * DeleteQna and DeleteQnaOnlyA post identical fields, so only the endpoint path tells them
     * apart.
     */
    public static String DeleteQna(String url, int messageID, int studentID, int instituteID) {
        return call(url, "DeleteQna", messageID, studentID, instituteID);
    }

    public static String DeleteQnaOnlyA(String url, int messageID, int studentID, int instituteID) {
        return call(url, "DeleteQnaOnlyA", messageID, studentID, instituteID);
    }

    /**
     * encOrigMemo goes as a3, after scheduleID, divisionID and instituteID.
     */
    public static String DeleteSchedule(String url, int scheduleID, int divisionID, int instituteID, String encOrigMemo) {
        return call(url, "DeleteSchedule", scheduleID, divisionID, instituteID, encOrigMemo);
    }

    /**
     * Same layout as DeleteSchedule, with the date text in a0 where DeleteSchedule puts
     * scheduleID.
     */
    public static String DeleteScheduleByDate(String url, String date, int divisionID, int instituteID, String encOrigMemo) {
        return call(url, "DeleteScheduleByDate", date, divisionID, instituteID, encOrigMemo);
    }

    public static String GetMacroIDByInstituteID(String url, int instituteID) {
        return call(url, "GetMacroIDByInstituteID", instituteID);
    }

    /**
     * The URL path is built from this exact spelling, so changing the string changes which
     * endpoint is called.
     */
    public static String GetStudentCaountByManagerKey(String url, int instituteID, String accessKey) {
        return call(url, "GetStudentCaountByManagerKey", instituteID, accessKey);
    }

    public static String GetStudentIDByKey(String url, String accessKey) {
        return call(url, "GetStudentIDByKey", accessKey);
    }

    /**
     * Takes no arguments, so the POST body is zero bytes long.
     */
    public static String GetTimeFromServer(String url) {
        return call(url, "GetTimeFromServer");
    }

    /**
     * studentIDs is a single field, a0, however many IDs it lists; any commas or other separators
     * in it are percent-encoded with the rest.
     */
    public static String InsertAttendanceWithDate(String url, String studentIDs, int instituteID, String date, int type, String memo) {
        return call(url, "InsertAttendanceWithDate", studentIDs, instituteID, date, type, memo);
    }

    /**
     * Posts eleven fields, a0 to a10; useAlarm sits at a8, which puts atc at a9 and managerID at
     * a10.
     */
    public static String InsertContent(String url, int studentID, int instituteID, int divisionID, String encTitle, String dateTime, String fileName, int listType, int morePicCount, int useAlarm, String atc, int managerID) {
        return call(url, "InsertContent", studentID, instituteID, divisionID, encTitle, dateTime, fileName, listType, morePicCount, useAlarm, atc, managerID);
    }

    /**
     * There is no useAlarm here, so atc moves to a8 and managerID to a9 compared with
     * InsertContent; because fields are positional, the two layouts are not interchangeable.
     */
    public static String InsertContentSave(String url, int studentID, int instituteID, int divisionID, String encTitle, String dateTime, String fileName, int listType, int morePicCount, String atc, int managerID) {
        return call(url, "InsertContentSave", studentID, instituteID, divisionID, encTitle, dateTime, fileName, listType, morePicCount, atc, managerID);
    }

    public static String InsertDivision(String url, String encName, int instituteID) {
        return call(url, "InsertDivision", encName, instituteID);
    }

    public static String InsertMacro(String url, String encMacro, int instituteID) {
        return call(url, "InsertMacro", encMacro, instituteID);
    }

    public static String InsertMapping(String url, int managerID, int divisionID, String encDivisionName) {
        return call(url, "InsertMapping", managerID, divisionID, encDivisionName);
    }

    /**
     * Same ten-field layout as InsertContentSave, except that a0 holds a list string instead of
     * one studentID.
     */
    public static String InsertMultipleContent(String url, String studentIDs, int instituteID, int divisionID, String encTitle, String dateTime, String fileName, int listType, int morePicCount, String atc, int managerID) {
        return call(url, "InsertMultipleContent", studentIDs, instituteID, divisionID, encTitle, dateTime, fileName, listType, morePicCount, atc, managerID);
    }

    /**
     * Posts the same fields as InsertMultipleContent; only the endpoint path differs.
     */
    public static String InsertMultipleContentSave(String url, String studentIDs, int instituteID, int divisionID, String encTitle, String dateTime, String fileName, int listType, int morePicCount, String atc, int managerID) {
        return call(url, "InsertMultipleContentSave", studentIDs, instituteID, divisionID, encTitle, dateTime, fileName, listType, morePicCount, atc, managerID);
    }

    /**
     * studentIDs and amounts are two separate strings, and nothing here checks that they list the
     * same number of entries.
     */
    public static String InsertPayalarms(String url, String studentIDs, String amounts, int instituteID, String encMsg) {
        return call(url, "InsertPayalarms", studentIDs, amounts, instituteID, encMsg);
    }

    /**
     * The first four fields match InsertPayalarms; custId and custKey follow as a4 and a5.
     */
    public static String InsertPayalarms2(String url, String studentIDs, String amounts, int instituteID, String encMsg, String custId, String custKey) {
        return call(url, "InsertPayalarms2", studentIDs, amounts, instituteID, encMsg, custId, custKey);
    }

    public static String InsertPushItem(String url, String encFcmToken, int studentID, int divisionID, int instituteID) {
        return call(url, "InsertPushItem", encFcmToken, studentID, divisionID, instituteID);
    }

    /**
     * writer is sent as an int in a3, between instituteID and managerID.
     */
    public static String InsertQna(String url, String encMsg, int studentID, int instituteID, int writer, int managerID) {
        return call(url, "InsertQna", encMsg, studentID, instituteID, writer, managerID);
    }

    /**
     * InsertQnaAddA and InsertQnaAddAByInstitute use this same field order, with messageID first.
     */
    public static String InsertQnaAddA(String url, int messageID, String encMsg, int studentID, int instituteID, int managerID) {
        return call(url, "InsertQnaAddA", messageID, encMsg, studentID, instituteID, managerID);
    }

    public static String InsertQnaAddAByInstitute(String url, int messageID, String encMsg, int studentID, int instituteID, int managerID) {
        return call(url, "InsertQnaAddAByInstitute", messageID, encMsg, studentID, instituteID, managerID);
    }

    public static String InsertScheduleWithDate(String url, int divisionID, int instituteID, String date, String encMemo) {
        return call(url, "InsertScheduleWithDate", divisionID, instituteID, date, encMemo);
    }

    /**
     * accessKey leads as a0, followed by encName, divisionID and instituteID.
     */
    public static String InsertStudent(String url, String accessKey, String encName, int divisionID, int instituteID) {
        return call(url, "InsertStudent", accessKey, encName, divisionID, instituteID);
    }

    /**
     * Each Max… wrapper posts its one ID as a0 and returns the reply text unparsed, and "" covers
     * both a failure and an empty reply.
     */
    public static String MaxContentIDByDivisionID(String url, int divisionID) {
        return call(url, "MaxContentIDByDivisionID", divisionID);
    }

    public static String MaxContentIDByInstituteID(String url, int instituteID) {
        return call(url, "MaxContentIDByInstituteID", instituteID);
    }

    public static String MaxContentIDByStudentID(String url, int studentID) {
        return call(url, "MaxContentIDByStudentID", studentID);
    }

    public static String MaxMenuIDByInstituteID(String url, int instituteID) {
        return call(url, "MaxMenuIDByInstituteID", instituteID);
    }

    public static String MinStudentsDivision(String url, int divisionID) {
        return call(url, "MinStudentsDivision", divisionID);
    }

    public static String OfficeHourTest(String url, int instituteID) {
        return call(url, "OfficeHourTest", instituteID);
    }

    public static String ReadFileList(String url, int instituteID, int studentID) {
        return call(url, "ReadFileList", instituteID, studentID);
    }

    /**
     * photoTotal goes as a1, between dir and fileName.
     */
    public static String Remake(String url, String dir, int photoTotal, String fileName) {
        return call(url, "Remake", dir, photoTotal, fileName);
    }

    public static String Report(String url, int contentID) {
        return call(url, "Report", contentID);
    }

    /**
     * ContentsCount goes as a1, and the whole studentIDs list as the single text field a2.
     */
    public static String ResetMultiStudentReadflag(String url, String dateTime, int ContentsCount, String studentIDs) {
        return call(url, "ResetMultiStudentReadflag", dateTime, ContentsCount, studentIDs);
    }

    /**
     * The single-student form of the call above, with studentID posted as an int in a2.
     */
    public static String ResetStudentReadflag(String url, String dateTime, int ContentsCount, int studentID) {
        return call(url, "ResetStudentReadflag", dateTime, ContentsCount, studentID);
    }

    public static String ResetStudentSaveCount(String url, int studentID) {
        return call(url, "ResetStudentSaveCount", studentID);
    }

    /**
     * year and month are posted as plain integers, so month numbering is whatever the caller
     * passes.
     */
    public static String SelectAttendanceByStudentIDandYearMonth(String url, int studentID, int instituteID, int year, int month) {
        return call(url, "SelectAttendanceByStudentIDandYearMonth", studentID, instituteID, year, month);
    }

    // A bulletin board's posts a page at a time, like SelectContents: listType 1 (a class, targetID its
    // divisionID), 2 (the institute) or 20 (its menu board, targetID the instituteID); studentID is the reader.
    public static String SelectBulletinContents(String url, int count, int listType, int targetID, int studentID, boolean first, int lastContentID) {
        // count leads as a0, first goes as the text "true" or "false" in a4, and lastContentID
        // comes last as a5.
        return call(url, "SelectBulletinContents", count, listType, targetID, studentID, first, lastContentID);
    }

    // The same page for staff, like SelectContentsWithSave: every post of the board, kept (unsent) ones too.
    public static String SelectBulletinContentsWithSave(String url, int count, int listType, int targetID, boolean first, int lastContentID) {
        // Without studentID, first moves to a3 and lastContentID to a4.
        return call(url, "SelectBulletinContentsWithSave", count, listType, targetID, first, lastContentID);
    }

    public static String SelectContentByContentID(String url, int contentID) {
        return call(url, "SelectContentByContentID", contentID);
    }

    /**
     * The paging fields are count in a0, studentID in a1, first as "true" or "false" in a2, and
     * lastContentID in a3.
     */
    public static String SelectContents(String url, int count, int studentID, boolean first, int lastContentID) {
        return call(url, "SelectContents", count, studentID, first, lastContentID);
    }

    /**
     * Posts the same fields in the same order as SelectContents.
     */
    public static String SelectContentsWithSave(String url, int count, int studentID, boolean first, int lastContentID) {
        return call(url, "SelectContentsWithSave", count, studentID, first, lastContentID);
    }

    public static String SelectCustomization2(String url, int instituteID) {
        return call(url, "SelectCustomization2", instituteID);
    }

    public static String SelectDivisionIDByName(String url, int instituteID, String encName) {
        return call(url, "SelectDivisionIDByName", instituteID, encName);
    }

    public static String SelectDivisionInfoByInstitute(String url, int instituteID, int iLevel) {
        return call(url, "SelectDivisionInfoByInstitute", instituteID, iLevel);
    }

    /**
     * Same shape as SelectDivisionInfoByInstitute, with managerID in a0 in place of instituteID.
     */
    public static String SelectDivisionInfoByManager(String url, int managerID, int iLevel) {
        return call(url, "SelectDivisionInfoByManager", managerID, iLevel);
    }

    /**
     * Here first (a1) comes before count (a2), the reverse of the order in SelectContents, and
     * lastDate sits in a3.
     */
    public static String SelectFeedbackByManagerWithSecurity(String url, int instituteID, boolean first, int count, String lastDate, int lastContentID, String accessKey) {
        return call(url, "SelectFeedbackByManagerWithSecurity", instituteID, first, count, lastDate, lastContentID, accessKey);
    }

    /**
     * Posts the same six fields as SelectFeedbackByManagerWithSecurity; only the path differs.
     */
    public static String SelectFeedbackWithSecurity(String url, int instituteID, boolean first, int count, String lastDate, int lastContentID, String accessKey) {
        return call(url, "SelectFeedbackWithSecurity", instituteID, first, count, lastDate, lastContentID, accessKey);
    }

    /**
     * isFull posts as the text "true" or "false" in a2.
     */
    public static String SelectInfoListByType(String url, int period, int infoType, boolean isFull, int infoID) {
        return call(url, "SelectInfoListByType", period, infoType, isFull, infoID);
    }

    // A staff member's key (the institute's own or a teacher's): the institute and who the key is.
    public static String SelectInstituteInfoByKey(String url, String accessKey) {
        return call(url, "SelectInstituteInfoByKey", accessKey);
    }

    public static String SelectInstituteInfoOnlyByID(String url, int instituteID, int iLevel) {
        return call(url, "SelectInstituteInfoOnlyByID", instituteID, iLevel);
    }

    /**
     * bNameSort travels as "true" or "false" in a1, between instituteID and accessKey.
     */
    public static String SelectInstitutesInfoData(String url, int instituteID, boolean bNameSort, String accessKey, int iLevel) {
        return call(url, "SelectInstitutesInfoData", instituteID, bNameSort, accessKey, iLevel);
    }

    /**
     * Same as SelectInstitutesInfoData but without the sort flag, so accessKey moves up to a1.
     */
    public static String SelectInstitutesInfoDataForAttendance(String url, int instituteID, String accessKey, int iLevel) {
        return call(url, "SelectInstitutesInfoDataForAttendance", instituteID, accessKey, iLevel);
    }

    public static String SelectLatestAttendanceByStudentID(String url, int instituteID, int studentID, int type) {
        return call(url, "SelectLatestAttendanceByStudentID", instituteID, studentID, type);
    }

    public static String SelectMacroByInstituteID(String url, int instituteID) {
        return call(url, "SelectMacroByInstituteID", instituteID);
    }

    public static String SelectManagerInfoList(String url, int instituteID, String accessKey, int managerID) {
        return call(url, "SelectManagerInfoList", instituteID, accessKey, managerID);
    }

    // The institute's teachers: managerID, name, access key, worker key.
    public static String SelectManagerListByInstitute(String url, int instituteID, String accessKey) {
        return call(url, "SelectManagerListByInstitute", instituteID, accessKey);
    }

    public static String SelectMemo(String url, int studentID, int instituteID) {
        return call(url, "SelectMemo", studentID, instituteID);
    }

    public static String SelectMessageIDByStudentID(String url, int instituteID, int studentID) {
        return call(url, "SelectMessageIDByStudentID", instituteID, studentID);
    }

    /**
     * Sends seven fields: first is a2 and count comes after lastMessageID as a4, unlike the
     * content lists, where count leads.
     */
    public static String SelectQnaByStudent(String url, int studentID, int instituteID, boolean first, int lastMessageID, int count, int managerID, int admin) {
        return call(url, "SelectQnaByStudent", studentID, instituteID, first, lastMessageID, count, managerID, admin);
    }

    /**
     * first goes as a1, lastQnaID as a2, count as a3 and iLevel as a4.
     */
    public static String SelectQnaList(String url, int instituteID, boolean first, int lastQnaID, int count, int iLevel) {
        return call(url, "SelectQnaList", instituteID, first, lastQnaID, count, iLevel);
    }

    public static String SelectScheduleByDivisionIDandInstituteIDandYearMonth(String url, int divisionID, int instituteID, int year, int month) {
        return call(url, "SelectScheduleByDivisionIDandInstituteIDandYearMonth", divisionID, instituteID, year, month);
    }

    /**
     * year, month and day follow divisionID and instituteID as plain ints.
     */
    public static String SelectScheduleByDivisionIDandInstituteIDandYearMonthDay(String url, int divisionID, int instituteID, int year, int month, int day) {
        return call(url, "SelectScheduleByDivisionIDandInstituteIDandYearMonthDay", divisionID, instituteID, year, month, day);
    }

    public static String SelectStudentInfoByKey(String url, String key, int iLevel) {
        return call(url, "SelectStudentInfoByKey", key, iLevel);
    }

    /**
     * SelectStudentInfoByKey and SelectStudentInfoByKeyQ post the same key and iLevel; only the
     * path differs.
     */
    public static String SelectStudentInfoByKeyQ(String url, String key, int iLevel) {
        return call(url, "SelectStudentInfoByKeyQ", key, iLevel);
    }

    public static String SelectSurveyAnswer(String url, int instituteID, int surveyID, int studentID) {
        return call(url, "SelectSurveyAnswer", instituteID, surveyID, studentID);
    }

    public static String SelectSurveyAnswerCount(String url, int instituteID, int surveyID) {
        return call(url, "SelectSurveyAnswerCount", instituteID, surveyID);
    }

    public static String SelectSurveyData(String url, int instituteID, int surveyID) {
        return call(url, "SelectSurveyData", instituteID, surveyID);
    }

    /**
     * first (a1) and count (a2) come before lastSurveyID (a3).
     */
    public static String SelectSurveyList(String url, int instituteID, boolean first, int count, int lastSurveyID) {
        return call(url, "SelectSurveyList", instituteID, first, count, lastSurveyID);
    }

    public static String SelectSurveyOptions(String url, int instituteID, int surveyID) {
        return call(url, "SelectSurveyOptions", instituteID, surveyID);
    }

    /**
     * newestContentID is sent as given; the wrapper makes no comparison itself.
     */
    public static String SelectUpdatedContents(String url, int studentID, int newestContentID) {
        return call(url, "SelectUpdatedContents", studentID, newestContentID);
    }

    public static String SelectUpdatedQnaByStudent(String url, int studentID, int instituteID, int newestMessageID, int managerID, int admin) {
        return call(url, "SelectUpdatedQnaByStudent", studentID, instituteID, newestMessageID, managerID, admin);
    }

    public static String SelectWritingHistory(String url, int count, int instituteID) {
        return call(url, "SelectWritingHistory", count, instituteID);
    }

    public static String SelectWritingHistoryByManagerKey(String url, int count, String accessKey) {
        return call(url, "SelectWritingHistoryByManagerKey", count, accessKey);
    }

    /**
     * accessKey comes last as a5, after the paging fields.
     */
    public static String SelectWritingList(String url, int instituteID, boolean first, int count, int lastContentID, String accessKey) {
        return call(url, "SelectWritingList", instituteID, first, count, lastContentID, accessKey);
    }

    public static String SendAskb2(String url, String encPhoneInfo, String encReport) {
        return call(url, "SendAskb2", encPhoneInfo, encReport);
    }

    /**
     * divID1 and divID2 go as a1 and a2, and their encoded names as a3 and a4.
     */
    public static String SwitchDivisions(String url, int instituteID, int divID1, int divID2, String encName1, String encName2) {
        return call(url, "SwitchDivisions", instituteID, divID1, divID2, encName1, encName2);
    }

    /**
     * Uses the same field order as hideContent: contentID, studentID, instituteID.
     */
    public static String UnhideContent(String url, int contentID, int studentID, int instituteID) {
        return call(url, "UnhideContent", contentID, studentID, instituteID);
    }

    /**
     * secret is posted as ordinary form text in a4.
     */
    public static String UpdateAnswer(String url, int instituteID, int studentID, int answerID, int optionID, String secret) {
        return call(url, "UpdateAnswer", instituteID, studentID, answerID, optionID, secret);
    }

    public static String UpdateCache(String url, int instituteID) {
        return call(url, "UpdateCache", instituteID);
    }

    public static String UpdateContentSave(String url, int contentID, int instituteID) {
        return call(url, "UpdateContentSave", contentID, instituteID);
    }

    /**
     * currentViewCount is the caller's value; this wrapper and UpdateContentViewCountOnly send the
     * same two fields and add nothing to it.
     */
    public static String UpdateContentViewCount(String url, int currentViewCount, int contentID) {
        return call(url, "UpdateContentViewCount", currentViewCount, contentID);
    }

    public static String UpdateContentViewCountOnly(String url, int currentViewCount, int contentID) {
        return call(url, "UpdateContentViewCountOnly", currentViewCount, contentID);
    }

    /**
     * fileName and morePicCount come in around the fields of UpdateContentWithoutPic, so contentID
     * is a2 here but a1 there.
     */
    public static String UpdateContentWithPic(String url, String encTitle, String fileName, int contentID, int instituteID, int morePicCount) {
        return call(url, "UpdateContentWithPic", encTitle, fileName, contentID, instituteID, morePicCount);
    }

    public static String UpdateContentWithoutPic(String url, String encTitle, int contentID, int instituteID) {
        return call(url, "UpdateContentWithoutPic", encTitle, contentID, instituteID);
    }

    public static String UpdateDivisionInfo(String url, String encName, int divisionID) {
        return call(url, "UpdateDivisionInfo", encName, divisionID);
    }

    public static String UpdateFeedback(String url, String encText, int contentID) {
        return call(url, "UpdateFeedback", encText, contentID);
    }

    /**
     * Posts the same fields as UpdateFeedback.
     */
    public static String UpdateFeedback2(String url, String encText, int contentID) {
        return call(url, "UpdateFeedback2", encText, contentID);
    }

    public static String UpdateMacro(String url, String encMacro, int macroID) {
        return call(url, "UpdateMacro", encMacro, macroID);
    }

    public static String UpdateManager(String url, int managerID, String encName, String key) {
        return call(url, "UpdateManager", managerID, encName, key);
    }

    /**
     * managerKey goes as a2 and workerKey as a3, after instituteID and managerID.
     */
    public static String UpdateManagerWorkerKey(String url, int instituteID, int managerID, String managerKey, String workerKey) {
        return call(url, "UpdateManagerWorkerKey", instituteID, managerID, managerKey, workerKey);
    }

    public static String UpdateMemo(String url, String encMemo, int studentID, int instituteID) {
        return call(url, "UpdateMemo", encMemo, studentID, instituteID);
    }

    public static String UpdateSchedule(String url, int scheduleID, String encMemo, String encOrigMemo) {
        return call(url, "UpdateSchedule", scheduleID, encMemo, encOrigMemo);
    }

    /**
     * Puts the date text in a0, where UpdateSchedule puts scheduleID.
     */
    public static String UpdateScheduleByDate(String url, String date, String encMemo, String encOrigMemo) {
        return call(url, "UpdateScheduleByDate", date, encMemo, encOrigMemo);
    }

    /**
     * targetIDs is one text field, a4, whatever list it carries.
     */
    public static String dopush(String url, int type, String code, String encMsg, String targetIDs) {
        return call(url, "dopush", type, code, encMsg, targetIDs);
    }

    /**
     * encStudentName goes as a2, followed by studentID and instituteID as ints.
     */
    public static String dopush_to_admin(String url, int subtype, String code, String encStudentName, int studentID, int instituteID) {
        return call(url, "dopush_to_admin", subtype, code, encStudentName, studentID, instituteID);
    }

    public static String hideContent(String url, int contentID, int studentID, int instituteID) {
        return call(url, "hideContent", contentID, studentID, instituteID);
    }

    /**
     * Posts seven fields, with type first and studentID last.
     */
    public static String makeHTMLgetShortURL(String url, int type, String imageDirectory, String fileName, int contentID, int instituteID, int studentID) {
        return call(url, "makeHTMLgetShortURL", type, imageDirectory, fileName, contentID, instituteID, studentID);
    }
}
