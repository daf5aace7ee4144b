/*
 * Carries what SAML2Validator extracted from an accepted assertion: the issuer, the validity
 * window, role names, attributes and a SAML2User principal built from them. Values are filled in
 * only through the nested Builder, whose build copies its collected fields into a new result and
 * then creates the principal. isValid rechecks the window against the current time on each call.
 */
package com.sylatix.middleware.SAML2.validator;

import com.sylatix.middleware.SAML2.SAML2Role;
import com.sylatix.middleware.SAML2.SAML2User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class SAML2ValidatorResult {
    private SAML2User principal = null;
    private List<String> roles = null;
    private Map<String, String[]> attributes = null;
    private String issuer = null;
    private Date notBefore = null;
    private Date notAfter = null;

    public static Builder builder() {
        return new Builder();
    }

    // Accessors
    public SAML2User getPrincipal() {
        return principal;
    }

    void setPrincipal(final SAML2User principal) {
        this.principal = principal;
    }

    public List<String> getGroups(){
        return roles;
    }

    public Map<String, String[]> getAttributes() {
        return attributes;
    }
    
    protected void setRoles(final List<String> roles) {
        this.roles = roles;
    }

    protected void setAttributes(final Map<String, String[]> attributes) {
        this.attributes = attributes;
    }

    /**
     * Wraps each role name with this result's issuer, so every role principal carries the same
     * issuer; the loop reads getGroups directly, so roles must have been set.
     */
    public List<SAML2Role> getRolesAsPrincipals(){
        final ArrayList<SAML2Role> roleList = new ArrayList<SAML2Role>();

        for(String s:getGroups()){
            roleList.add(new SAML2Role(s,issuer));
        }
        return roleList;
    }

    public String getIssuer() {
        return issuer;
    }

    protected void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    protected void setValidity(final Date notBefore,final Date notAfter){
        this.notBefore = notBefore;
        this.notAfter = notAfter;
    }

    /**
     * Both bounds are exclusive: with notBefore 10:00 and notAfter 11:00, a call at exactly 10:00
     * or 11:00 returns false and one at 10:30 returns true. If either bound is missing, the window
     * is treated as open and true is returned.
     */
    public boolean isValid() {
        if(notBefore != null && notAfter != null){
            Date now = new Date();
            if(now.after(notBefore) && now.before(notAfter)){
                return true;
            }
            return false;
        }
        else { //assertion may not have had time restrains
            return true;
        }
    }

    public Date getNotBefore(){
        return notBefore;
    }

    /**
     * Holds the assertion's NotOnOrAfter value, stored under the name notAfter.
     */
    public Date getNotAfter(){
        return notAfter;
    }

    public static class Builder {

        private String subject;
        private String issuer;
        private Date notBefore;
        private Date notOnOrAfter;
        private List<String> roles;
        private Map<String, String[]> attrs;

        public SAML2ValidatorResult build() {
            final SAML2ValidatorResult result = new SAML2ValidatorResult();
            result.setIssuer(issuer);
            result.setValidity(notBefore, notOnOrAfter);
            result.setRoles(roles);
            result.setAttributes(attrs);
            // Runs after setValidity because the principal's dates are read back through the
            // result's getters; the principal receives the same roles list and attribute map
            // references given to the result.
            result.setPrincipal(new SAML2User(subject, issuer, roles, attrs, result.getNotBefore(), result.getNotAfter()));
            return result;
        }

        public Builder subject(final String subject) {
            this.subject = subject;
            return this;
        }

        public Builder issuer(final String issuer) {
            this.issuer = issuer;
            return this;
        }

        /**
         * Both DateTime values are converted with toDate, so both must be non-null when this is
         * called.
         */
        public Builder validity(final DateTime notBefore, final DateTime notOnOrAfter) {
            this.notBefore = notBefore.toDate();
            this.notOnOrAfter = notOnOrAfter.toDate();
            return this;
        }

        public Builder roles(final List<String> roles) {
            this.roles = roles;
            return this;
        }

        public Builder attributes(final Map<String, String[]> attrs) {
            this.attrs = attrs;
            return this;
        }
    }
}
