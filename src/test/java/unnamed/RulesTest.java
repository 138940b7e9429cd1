/*
 * Four independent tests call the URL, reply-parser, URL-coding and cluster-cache code directly,
 * with no running program, so each failure points at one rule alone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Rules that the jobs rest on: URL resolution, the script syntax of the server's replies, and the
 * order of the cluster cache.
 */
public class RulesTest {

    @Test
    public void urlResolutionKeepsADirectorysTrailingSlash() {
        assertEquals("http://h:8765/a/b/", Url.ofDirectory("http://h:8765/a/b").toString());
        assertEquals("http://h/a/b/c.idoc", Url.parse("http://h/a/b/").resolve("c.idoc").toString());
        // Without a trailing slash the last segment b counts as a file, so c.idoc replaces it
        // instead of being appended after it.
        assertEquals("http://h/a/c.idoc", Url.parse("http://h/a/b").resolve("c.idoc").toString());
        // From the directory /a/b/, each .. climbs one level: the first to /a/, the second to the
        // root.
        assertEquals("http://h/c.idoc", Url.parse("http://h/a/b/").resolve("../../c.idoc").toString());
    }

    @Test(timeout = 10000)
    public void replySyntaxHasBareKeysArraysAndANestedError() throws Exception {
        // Keys are unquoted, and the array mixes a double-quoted and a single-quoted string, so
        // both quote kinds must parse.
        ISObject reply = new JsonParser().parse("{sid:\"S1\",adFrequency:15,clearCacheFrom:[\"a/**\",'b']}");
        assertEquals("S1", reply.getString("sid", null));
        // member names are interned: script objects compare them by reference
        assertSame("sid", ((PropSet) reply).names[0]);
        assertEquals(15, reply.getInt("adFrequency", 0));
        assertEquals("b", reply.lookup("clearCacheFrom", null, null).getStringAt(1));
        ISObject error = new JsonParser().parse("{error:{code:44,message:\"Wrong\"}}").lookup("error", null, null);
        assertEquals(44, error.getInt("code", -1));
        assertEquals("Wrong", error.getString("message", null));
        try {
            // A key with no value must throw, not yield a partial object.
            new JsonParser().parse("{sid:}");
            fail();
        } catch (Exception expected) {
        }
        try {
            // Input that ends inside an open array must throw; the test's 10 s timeout ends a
            // parse that never returns.
            new JsonParser().parse("{clearCacheFrom:[\"a/**\"");
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void urlCodingKeepsACharacterOutsideTheBasicPlaneAndATrailingPercentSign() {
        // The escape is one character outside the basic plane, held as a surrogate pair; it must
        // come out as its four UTF-8 bytes.
        assertEquals("%f0%9f%98%80", TypeDescriptor.encodeUrl("\ud83d\ude00"));
        // A % with no two hex digits after it passes through unchanged.
        assertEquals("50%", TypeDescriptor.decodeUrl("50%"));
    }

    @Test
    public void insertedClusterComesBeforeItsParentInTheCache() {
        NodeCache cache = new NodeCache();
        Cluster parent = new Cluster(null, null, (short) 0);
        Cluster child = new Cluster(null, parent, (short) 0);
        // The parent's returned iterator is passed where the child is inserted; the child's
        // iterator must then yield the child, then the parent.
        LinkedListIterator atChild = cache.insertNode(child, cache.insertNode(parent, null));
        assertSame(child, atChild.next());
        assertSame(parent, atChild.next());
    }
}
