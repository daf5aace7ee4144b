package com.sylatix.middleware.SAML2;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Principal built from one SAML assertion, holding its roles, attributes and validity window; the
 * role list and attribute map can only be read through the getters.
 */
public class SAML2User implements Principal {
    private String name = null;
    private String issuer = null;
    private List<String> roles = new ArrayList<String>();
    private Map<String, String[]> attrs = new HashMap<String, String[]>();
    private Date notBefore = null;
    private Date notAfter = null;

    public String getName() {
        return name;
    }

    public SAML2User(String name, String issuer, List<String> roles, Map<String, String[]> attrs,
                     Date notBefore, Date notAfter) {
        this.name = name;
        this.issuer = issuer;

        // Enforce immutability
        this.roles = Collections.unmodifiableList(roles);
        // Same for the map: the arrays inside stay writable, and a null map fails at construction.
        this.attrs = Collections.unmodifiableMap(attrs);

        this.notBefore = notBefore;
        this.notAfter = notAfter;
    }

    /**
     * Get a List of all the roles in which this user is a member.
     * Note that although the List object itself cannot be modified, the items stored in the List
     * themselves can be modified. Don't do that.
     *
     * @return The String names of the roles that this user belongs to (as presented in the SAML assertion)
     */
    public List<String> getRoles() {
        return roles;
    }

    /**
     * Get a Map (keys are name of attribute, values are an array of attribute values).
     * The Map itself is immutable, however the String keys / values in the map are not
     *
     * @return The attributes in the SAML assertion for this user
     */
    public Map<String, String[]> getAttributes() {
        return attrs;
    }

    /**
     * Get the issuer of this user. In essence this is the SAML assertion issuer
     *
     * @return The entity that issued this SAML assertion
     */
    public String getIssuer() {
        return issuer;
    }

    /**
     * Set the validity period of the underlying SAML assertion that generated this User
     *
     * @param notBefore The date/time the user is valid from
     * @param notAfter  The date/time the user is valid until
     */
    protected void setValidity(Date notBefore, Date notAfter) {
        this.notBefore = notBefore;
        this.notAfter = notAfter;
    }

    /**
     * Check to see whether the SAML assertion that this user was derived from is
     * still valid (ie. current date is between the notBefore and notAfter dates)
     *
     * @return True if the assertion is still valid and the user should still be allowed to work
     */
    public boolean isValid() {
        // A missing bound on either side means the user never expires.
        if (notBefore == null || notAfter == null) {
            return true;
        }

        Date now = new Date();
        // Both bounds are exclusive: a user checked at exactly notBefore or exactly notAfter is
        // invalid.
        if (now.after(notBefore) && now.before(notAfter)) {
            return true;
        }

        return false;
    }

    /**
     * The date when the underlying SAML assertion becomes valid from
     *
     * @return The date/time that this assertion becomes valid, or null if not defined
     */
    public Date getNotBefore() {
        return notBefore;
    }

    /**
     * The date when the underlying SAML assertion expires
     *
     * @return The date/time that this assertion is valid to, or null if not defined
     */
    public Date getNotAfter() {
        return notAfter;
    }

    public String toString() {
        StringBuffer buff = new StringBuffer(
                "SAML2User:\n"
                        + "  name: " + name + "\n"
                        + "  issuer: " + issuer + "\n"
                        + "  notBefore: " + notBefore + "\n"
                        + "  notAfter:  " + notAfter + "\n"
                        + "  roles:\n");
        Iterator<String> roleIterator = roles.iterator();
        while (roleIterator.hasNext()) {
            buff.append("    " + roleIterator.next() + "\n");
        }
        buff.append("  attributes:\n");
        String[] arr = null;
        Iterator<String> attrIterator = attrs.keySet().iterator();
        while (attrIterator.hasNext()) {
            String attrName = attrIterator.next();
            arr = attrs.get(attrName);
            buff.append("    " + attrName + ":");
            // A null attribute value array would throw here.
            for (int x = 0; x < arr.length; x++) {
                buff.append(arr[x]);
                if (x < arr.length - 1) {
                    buff.append(", ");
                }
            }
            buff.append("\n");
        }
        return buff.toString();
    }
}
