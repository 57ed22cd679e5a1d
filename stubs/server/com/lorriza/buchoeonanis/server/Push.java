// Part of the backend stand-in (see Backend): what dopush and dopush_to_admin would have sent.
package com.lorriza.buchoeonanis.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Push {
    public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
}
