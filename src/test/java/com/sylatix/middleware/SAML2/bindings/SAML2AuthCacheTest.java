/*
 * Exercises SAML2AuthCache from outside by building users whose validity windows are set relative
 * to the current time, adding them to a cache and then looking them up by name, by role and in the
 * user list. The first test turns the cleanup thread off, so only the expiry checks made at lookup
 * time are seen. The second test lets a short-interval cleanup thread run and polls until the
 * expired user leaves getUsers(). It then finds the thread by name to check that the thread lives
 * until stop() and is gone after it.
 */
package com.sylatix.middleware.SAML2.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sylatix.middleware.SAML2.SAML2User;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

import org.junit.Test;

public class SAML2AuthCacheTest {

    /**
     * fromNow and untilNow are millisecond offsets from the moment of the call: -60000 and 60000
     * give a window from one minute ago to one minute ahead, while -60000 and -1000 give a window
     * that closed a second ago.
     */
    private static SAML2User user(String name, long fromNow, long untilNow) {
        long now = System.currentTimeMillis();
        return new SAML2User(name, "https://idp.example.com", Arrays.asList("users"),
                Collections.<String, String[]>emptyMap(), new Date(now + fromNow), new Date(now + untilNow));
    }

    /**
     * Searches all live threads for the name the cache is expected to give its thread, which is
     * built from the cache's toString(); it returns null when no live thread has that name, and
     * the second test relies on this to tell that stop() ended the thread.
     */
    private static Thread cleanupThread(SAML2AuthCache cache) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("SAML2AuthCacheCleanupThread-" + cache)) {
                return thread;
            }
        }
        return null;
    }

    @Test
    public void expiredUserIsGoneFromLookups() {
        Hashtable<String, Object> options = new Hashtable<String, Object>();
        // With the cleanup thread off, nothing can evict bob, so the assertions below test the
        // expiry checks made at lookup alone.
        options.put("enableCleanupThread", Boolean.FALSE);
        SAML2AuthCache cache = new SAML2AuthCache(options);
        cache.addToCache(user("alice", -60000, 60000));
        cache.addToCache(user("bob", -60000, -1000));

        assertEquals("alice", cache.get("alice").getName());
        assertTrue(cache.isUserInRole("alice", "users"));
        assertEquals(Arrays.asList("users"), cache.getUserRoles("alice"));

        // bob's window closed a second before the test ran, so every lookup must treat him as
        // absent although he was added.
        assertFalse(cache.isUserInRole("bob", "users"));
        assertNull(cache.getUserRoles("bob"));
        assertNull(cache.get("bob"));
        assertFalse(cache.getUsers().contains("bob"));
    }

    @Test
    public void cleanupThreadEvictsExpiredUsersUntilStopped() throws Exception {
        Hashtable<String, Object> options = new Hashtable<String, Object>();
        options.put("cleanupThreadInterval", 100L);
        SAML2AuthCache cache = new SAML2AuthCache(options);
        // alice is valid for one more second, so she is still listed right after start() and
        // should drop out on a cleanup pass after her window closes.
        cache.addToCache(user("alice", -1000, 1000));
        cache.start();
        assertTrue(cache.getUsers().contains("alice"));

        // Polls every 50 ms for up to 10 seconds instead of sleeping a fixed time, so the test
        // waits only as long as the eviction takes.
        long deadline = System.currentTimeMillis() + 10000;
        while (cache.getUsers().contains("alice") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertFalse(cache.getUsers().contains("alice"));
        // Evicting a user must not end the thread; it keeps running until stop().
        assertTrue(cleanupThread(cache).isAlive());

        cache.stop();
        assertNull(cleanupThread(cache));
    }
}
