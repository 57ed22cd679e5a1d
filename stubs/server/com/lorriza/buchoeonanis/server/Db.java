// Part of the backend stand-in (see Backend): the in-memory H2 database and the reply shapes.
package com.lorriza.buchoeonanis.server;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class Db {
    private static Connection con;

    static synchronized Connection con() throws SQLException {
        if (con == null)
            con = DriverManager.getConnection("jdbc:h2:mem:academy;DB_CLOSE_DELAY=-1;MODE=MySQL", "sa", "");
        return con;
    }

    static synchronized void reset() {
        try (Statement st = con().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            st.execute(script("schema.sql"));
            st.execute(script("seed.sql"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String script(String name) throws java.io.IOException {
        try (InputStream in = Db.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = con().prepareStatement(sql);
        for (int i = 0; i < params.length; i++)
            ps.setObject(i + 1, params[i]);
        return ps;
    }

    public static synchronized List<Object[]> query(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            List<Object[]> out = new ArrayList<Object[]>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++)
                    row[i] = rs.getObject(i + 1);
                out.add(row);
            }
            return out;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // The first column of the first row, or null.
    public static Object one(String sql, Object... params) {
        List<Object[]> rows = query(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    public static int count(String sql, Object... params) {
        Object o = one(sql, params);
        return o == null ? 0 : ((Number) o).intValue();
    }

    public static synchronized int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // Inserts a row and returns the id the table gave it.
    public static synchronized int insert(String sql, Object... params) {
        try (PreparedStatement ps = con().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getInt(1);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // A query's rows as <rows><row …/></rows>. The app reads attributes by position, so each is
    // named aNN_column: the names sort in column order whatever DOM the app parses with.
    public static synchronized String rows(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            StringBuilder sb = new StringBuilder("<rows>");
            while (rs.next()) {
                sb.append("<row");
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    sb.append(String.format(" a%02d_%s=\"", i - 1, md.getColumnLabel(i).toLowerCase()))
                            .append(escape(v == null ? "" : String.valueOf(v))).append('"');
                }
                sb.append("/>");
            }
            return sb.append("</rows>").toString();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\r", "&#13;").replace("\n", "&#10;");
    }

    public static String ok(boolean done) {
        return done ? "ok" : "fail";
    }
}
