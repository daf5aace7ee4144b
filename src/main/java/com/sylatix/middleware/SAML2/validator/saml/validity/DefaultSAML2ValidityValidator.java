/*
 * Rejects an assertion whose Conditions time window doesn't contain the current system time by
 * throwing SAML2ValidatorException.
 */
package com.sylatix.middleware.SAML2.validator.saml.validity;

import com.sylatix.middleware.SAML2.validator.SAML2ValidatorException;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.opensaml.saml.saml2.core.Conditions;

public class DefaultSAML2ValidityValidator implements SAML2ValidityValidator {
    private Logger logger = Logger.getLogger(DefaultSAML2ValidityValidator.class.getName());

    @Override
    public void validate(Conditions conditions) throws SAML2ValidatorException {
        if(!isValid(conditions.getNotBefore(), conditions.getNotOnOrAfter())) {
            String message = "SAML assertion is not currently valid";
            logger.log(Level.SEVERE, message);
            throw new SAML2ValidatorException(message);
        }
    }

    /**
     * The window includes notBefore and excludes notOnOrAfter, and a null bound leaves that side
     * open. If notOnOrAfter equals now, now.before is false and the assertion counts as expired.
     */
    private boolean isValid(DateTime notBefore, DateTime notOnOrAfter) {
        Date now = new Date();
        if(notBefore != null && now.before(notBefore.toDate())) return false;
        if(notOnOrAfter != null && !now.before(notOnOrAfter.toDate())) return false;
        return true;
    }
}
