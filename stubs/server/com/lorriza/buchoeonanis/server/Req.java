// Part of the backend stand-in (see Backend): one call's arguments, by position.
package com.lorriza.buchoeonanis.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class Req {
    private final List<String> args;

    Req(List<String> args) {
        this.args = args;
    }

    public String s(int i) {
        return i < args.size() ? args.get(i) : "";
    }

    public int i(int i) {
        return Integer.parseInt(s(i).trim());
    }

    public boolean b(int i) {
        return Boolean.parseBoolean(s(i).trim());
    }

    // A text that the app URL-encoded itself after doubling quotes and backslashes for SQL.
    public String text(int i) {
        String t = s(i);
        try {
            t = URLDecoder.decode(t, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // not encoded by the app
        }
        return t.replace("''", "'").replace("\\\\", "\\");
    }
}
