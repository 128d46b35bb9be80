package tonga.util.tsync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/** ThreadsSync keeps one entry for each relay object, such as the svm queues. */
class ThreadsSyncTest {
    @Test
    void equalRelayObjectsKeepTheirOwnObjects() throws Exception {
        Vector a = new Vector(), b = new Vector(); // equal while empty
        ThreadsSync.setObjectAndNotifyThread(b, "for b");
        ThreadsSync.setObjectAndNotifyThread(a, "for a");
        assertEquals("for a", ThreadsSync.getThRelaitedObject(a));
        assertEquals("for b", ThreadsSync.getThRelaitedObject(b));
    }
}
