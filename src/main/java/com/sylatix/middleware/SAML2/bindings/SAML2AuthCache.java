package com.sylatix.middleware.SAML2.bindings;

import com.sylatix.middleware.SAML2.SAML2User;

import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maintains a cache of user information (in the form of SAML2User objects).
 * <p/>
 * This also includes logic necessary to perform assertion expiry checking, dynamic
 * cache eviction and cache cleanup logic
 */
public class SAML2AuthCache {
    private Hashtable<String, SAML2User> cache = new Hashtable<String, SAML2User>();
    private Object cacheLock = new Object();

    private Thread cleanupThread = null;

    private boolean logEvictions = false;
    private Logger logger = Logger.getLogger(this.getClass().getName());

    /**
     * Represents a simple encapsulated cleanup thread that periodically checks the
     * cache to make sure there are no stale (ie. expired) SAML2 Assertions
     */
    private class CleanupThread extends Thread {
        SAML2AuthCache cache = null;
        long interval = 5000;

        private Logger logger = Logger.getLogger(this.getClass().getName());

        /**
         * Instantiate the cleanup thread, passing in the SAML2AuthCache handle to remove old assertions from
         *
         * @param cache    Our parent's cache so we know what objects to remove
         * @param interval The interval (in milliseconds) between cache checks
         */
        public CleanupThread(SAML2AuthCache cache, long interval) {
            this.setName("SAML2AuthCacheCleanupThread-" + cache.toString());

            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Initialized cleanup thread for " + cache.toString() +
                        " at " + interval + "ms interval");
            }

            this.cache = cache;
            this.interval = interval;
        }

        @Override
        public void run() {
            boolean run = true;
            while (run) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Performing cache cleanup");
                }
                try {
                    // Iterates the live key set while get may remove entries, so a concurrent
                    // modification can end this pass early; the remaining users are checked on the
                    // next pass.
                    for (String user : cache.getUsers()) {
                        cache.get(user);
                    }
                } catch (ConcurrentModificationException e) {
                    // Nothing to do here - just re-iterate in the next loop
                }

                // Sleep until ready to run again
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    // Interrupt is the only way to stop the loop; stop() relies on it.
                    run = false;
                }
            }
        }

    }

    /*
    * CACHE IMPLEMENTATION
    */

    /**
     * Initialize our auth cache, doing everything we need to get up and running
     *
     * @param options Options for the cache and its cleanup thread
     */
    public SAML2AuthCache(Hashtable<String, Object> options) {
        if (options == null) {
            options = new Hashtable<String, Object>();
        }

        Object option = options.get("enableCleanupThread");
        // Any missing or non-Boolean value leaves the cleanup thread enabled.
        boolean enableCleanupThread = (option instanceof Boolean) ? (Boolean) option : true;

        option = options.get("logEvictions");
        // Eviction logging defaults to on, but when the cleanup thread is enabled it is further
        // limited to when FINE logging is active.
        logEvictions = (option instanceof Boolean) ? (Boolean) option : true;

        if (enableCleanupThread) {
            option = options.get("cleanupThreadInterval");

            long interval = 5000; // default is 5 seconds
            // Only a Long is accepted; an Integer or String interval is ignored and the 5000 ms
            // default is used.
            if (option instanceof Long) {
                interval = (Long) option;
            }
            // The thread is only created here; it does not run until start() is called.
            cleanupThread = new CleanupThread(this, interval);

            // Only allow cleanup logging on debug
            if (logEvictions) {
                logEvictions = logger.isLoggable(Level.FINE);
            }
        }
    }

    /**
     * Get the SAML2 application roles that the user that matches the logged-in Principal belongs to
     *
     * @param u The temporary ID of the user, principal.getName()
     * @return The roles that this user belongs to
     */
    public List<String> getUserRoles(String u) {
        SAML2User user = get(u);
        if (user == null) {
            return null;
        }
        return user.getRoles();
    }

    /**
     * Checks to see whether or not the currently logged in user (with authenticator ID of
     * u) is in the role 'role'
     *
     * @param u    The internal SAML ID of the user
     * @param role The role to check membership
     * @return True if u is in the role (if the assertion is not expired)
     */
    public boolean isUserInRole(String u, String role) {
        boolean result = false;

        SAML2User user = get(u);
        if (user != null) {
            result = user.getRoles().contains(role);
        }

        return result;
    }

    /**
     * Get the list of all users in the cache. Note that this includes users with expired assertions
     * until they are cleaned up by the cleanup thread.
     *
     * @return The users currently stored within this cache
     */
    public Set<String> getUsers() {
        // Returns the live key set, not a copy, so it changes as users are added or evicted.
        return cache.keySet();
    }

    /**
     * Add a SAML2User to our known cache
     *
     * @param user The user to add to our cache
     */
    public void addToCache(SAML2User user) {
        if (user == null) {
            return;
        }
        synchronized (cacheLock) {
            // Keyed by getName(), so a second user with the same name replaces the first.
            cache.put(user.getName(), user);
        }
    }

    /**
     * Remove a user from the cache
     *
     * @param user The user's map ID to remove
     */
    public void removeFromCache(String user) {
        if (user == null) {
            return;
        }
        synchronized (cacheLock) {
            cache.remove(user);
        }

        if (logEvictions) {
            logger.fine("Evicted " + user + " from cache");
        }
    }

    /**
     * Remove an object from the cache
     *
     * @param user The user to remove. Pass it in as a SAML2User object
     */
    public void removeFromCache(SAML2User user) {
        if (user == null) {
            return;
        }
        removeFromCache(user.getName());
    }

    /**
     * Initialize things and start the cleanup thread if one is requested
     */
    public void start() {
        if (cleanupThread != null) {
            cleanupThread.start();
        }
    }

    /**
     * Stop the authenticator and cleanup the cleanup thread
     */
    public void stop() {
        if (cleanupThread != null) {
            cleanupThread.interrupt();
            try {
                // Waits for the thread to leave its loop so no cleanup pass runs after stop
                // returns.
                cleanupThread.join();
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
    }

    /**
     * Get a SAML2User object from the cache - validate on the fly whether his assertion has expired
     * <p/>
     * If user has expired, then evict user from cache and return null
     *
     * @param lookup The internal SAML ID of the user
     * @return The SAML2User object (or null if fails)
     */
    public SAML2User get(String lookup) {
        // Reads without cacheLock; Hashtable's own synchronization covers this single lookup.
        SAML2User user = cache.get(lookup);
        if (user == null) {
            return null;
        } else if (user.isValid()) {
            return user;
        }

        // Normally the cleanup thread evicts expired users, but evict here as well
        removeFromCache(user.getName());
        return null;
    }
}
