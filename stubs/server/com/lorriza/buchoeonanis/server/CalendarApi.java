// Part of the backend stand-in (see Backend): the handlers of the calls named below.
package com.lorriza.buchoeonanis.server;

public class CalendarApi {
}
