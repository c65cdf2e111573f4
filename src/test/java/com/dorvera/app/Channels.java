package com.dorvera.app;

/** Clears the channel values that the readers cache in static fields across tests. */
final class Channels {
    static void reset() {
        b.d.a.a.a_2.a_4 = false;
        b.d.a.a.a_2.b_4 = null;
        b.b.a.a.a_2.b_4 = false;
        b.b.a.a.a_2.a_4 = new String[2];
    }
}
