// Part of the backend stand-in (see Backend): a teacher (manager), the classes mapped to them and their keys.
package com.lorriza.buchoeonanis.server;

public class ManagerApi {
    // A teacher's classes, for the institute's own key.
    public static String SelectManagerInfoList(Req r) {
        return Db.rows("SELECT p.id AS mapping_id, d.id AS division_id, d.name FROM mapping p JOIN division d ON d.id = p.division_id"
                + " JOIN manager m ON m.id = p.manager_id JOIN institute i ON i.id = m.institute_id"
                + " WHERE m.institute_id = ? AND i.access_key = ? AND m.id = ? ORDER BY d.sort_order, d.id", r.i(0), r.s(1), r.i(2));
    }

    // A new name and key; the key must be no one else's.
    public static String UpdateManager(Req r) {
        int id = r.i(0);
        String name = r.text(1), key = r.s(2);
        if (name.trim().isEmpty() || key.trim().isEmpty()
                || Db.count("SELECT COUNT(*) FROM manager WHERE access_key = ? AND id <> ?", key, id) > 0
                || Db.count("SELECT COUNT(*) FROM institute WHERE access_key = ?", key) > 0
                || Db.count("SELECT COUNT(*) FROM student WHERE access_key = ?", key) > 0)
            return "fail";
        return Db.ok(Db.update("UPDATE manager SET name = ?, access_key = ? WHERE id = ?", name, key, id) == 1);
    }

    public static String DeleteManager(Req r) {
        int id = r.i(0);
        if (Db.update("DELETE FROM manager WHERE id = ? AND institute_id = ? AND access_key = ?", id, r.i(1), r.s(2)) != 1)
            return "fail";
        Db.update("DELETE FROM mapping WHERE manager_id = ?", id);
        return "ok";
    }

    // Gives the teacher one more of their institute's classes.
    public static String InsertMapping(Req r) {
        int id = r.i(0), div = r.i(1);
        if (Db.count("SELECT COUNT(*) FROM division d JOIN manager m ON m.institute_id = d.institute_id WHERE d.id = ? AND m.id = ?", div, id) == 0
                || Db.count("SELECT COUNT(*) FROM mapping WHERE manager_id = ? AND division_id = ?", id, div) > 0)
            return "fail";
        Db.insert("INSERT INTO mapping (manager_id, division_id) VALUES (?, ?)", id, div);
        return "ok";
    }

    public static String DeleteMapping(Req r) {
        return Db.ok(Db.update("DELETE FROM mapping WHERE id = ? AND manager_id = ? AND division_id = ?", r.i(0), r.i(1), r.i(2)) == 1);
    }

    // The three digits a teacher signs the daily roster with.
    public static String UpdateManagerWorkerKey(Req r) {
        String wk = r.s(3);
        if (!wk.matches("[0-9]{3}"))
            return "fail";
        return Db.ok(Db.update("UPDATE manager SET worker_key = ? WHERE id = ? AND institute_id = ? AND access_key = ?",
                wk, r.i(1), r.i(0), r.s(2)) == 1);
    }
}
