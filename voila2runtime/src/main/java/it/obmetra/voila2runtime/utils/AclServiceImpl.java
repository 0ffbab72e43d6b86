/*
 * Restricts a JPA Specification with ACL filter strings read from the Spring Environment for the
 * current user. applyAcl gathers matching properties through applySingleAcl into one AND-joined
 * filter. It then renders that filter as a Velocity template with the principal bound as
 * currentUser, converts the text to a Specification and ANDs it with the input. A property whose
 * value is clear stops the gathering and leaves the input unchanged.
 */
package it.obmetra.voila2runtime.utils;

import com.turkraft.springfilter.converter.FilterSpecificationConverter;

import it.obmetra.voila2runtime.entity.GenericEntity;

import java.io.StringWriter;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class AclServiceImpl implements AclService {
    private static final Logger log = LoggerFactory.getLogger(AclServiceImpl.class);

    private static final String CLEAR = "clear";
    private static final String ANY = "ANY";
    private static final String CURRENT_USER = "currentUser";
    private static final String VOILA_ACL_PROFILE = "voila.acl.profile.";
    private static final String VOILA_ACL_APPLICATION = "voila.acl.application.";

    @Autowired
    private Environment env;

    @Autowired
    private VelocityEngine velocityEngine;

    @Autowired
    private FilterSpecificationConverter filterSpecificationConverter;

    /**
     * Needs an authenticated security context, because getAuthentication() is dereferenced without
     * a check. Rules are looked up in this order: application rules, profile ANY rules, then for
     * each authority its rules for the key followed by its ANY rule.
     */
    @Override
    @Deprecated
    public <T extends GenericEntity> Specification<T> applyAcl(Specification<T> sp, String key) {
        Specification<T> result = sp;
        Object currentUser = SecurityContextHolder.getContext().getAuthentication()
                .getPrincipal();
        VelocityContext ctx = new VelocityContext();
        ctx.put(CURRENT_USER, currentUser);
        // values are inserted into quoted filter strings: escape their backslashes and quotes
        EventCartridge escaping = new EventCartridge();
        // Example: a value a'b is inserted as a\'b, so the quote does not end the surrounding
        // literal; a null value is passed through as null.
        escaping.addReferenceInsertionEventHandler((context, reference, value) -> value == null ? null
                : value.toString().replace("\\", "\\\\").replace("'", "\\'"));
        escaping.attachToContext(ctx);

        String velocityLog = "";

        Collection<? extends GrantedAuthority> profiles = SecurityContextHolder.getContext().getAuthentication()
                .getAuthorities();

        // prefix is threaded through every applySingleAcl call, so only the first appended clause
        // lacks the leading AND.
        StringBuilder filter = new StringBuilder();
        String prefix = "";
        try {
            prefix = applySingleAcl(filter, prefix, VOILA_ACL_APPLICATION, key);

            prefix = applySingleAcl(filter, prefix, VOILA_ACL_PROFILE + ANY + ".", key);

            for (GrantedAuthority grantedAuthority : profiles) {
                prefix = applySingleAcl(filter, prefix, VOILA_ACL_PROFILE + grantedAuthority.getAuthority() + ".", key);
                prefix = applySingleAcl(filter, prefix, VOILA_ACL_PROFILE + grantedAuthority.getAuthority() + ".", ANY);
            }
        } catch (ClearAclException e1) {

            // A clear value at any level discards the clauses already gathered and returns the
            // caller's specification as it was.
            log.info("Clearing ACL!");

            return result;
        }

        // When no property matched, sp is returned untouched and Velocity is not run.
        if (filter.length() > 0) {
            String filterString = filter.toString();

            StringWriter out = new StringWriter();

            // ACL properties use @{...} placeholders, turned here into Velocity references
            filterString = filterString.replaceAll("\\@\\{", "\\$\\{");

            try {
                velocityEngine.evaluate(ctx, out, velocityLog, filterString);
            } catch (Exception e) {
                // velocityLog is empty, so the message carries only the wrapped cause.
                throw new RuntimeException("Error parsing acl with velocity: " + velocityLog, e);
            }

            filterString = out.toString();
            Specification<T> aclFilter = filterSpecificationConverter.convert(filterString);
            // Both the ACL clauses and the caller's criteria must hold.
            result = aclFilter.and(sp);
        }

        return result;
    }
    
    /**
     * Tries each dotted prefix of key under baseKey: for key a.b it reads baseKey+a, then
     * baseKey+a.b. Each non-empty value is appended as (value) after prefix, and prefix becomes
     * AND once anything has been appended. The possibly updated prefix is returned for the next
     * call.
     */
    @Override
    public <T extends GenericEntity> String applySingleAcl(StringBuilder filter, String prefix, String baseKey, String key) throws ClearAclException {
        String[] keyParts = key.split("\\.");
        String compKey = "";
        for (String part : keyParts) {
            compKey += part;
            String acl = env.getProperty(baseKey + compKey);
            if (StringUtils.isNotEmpty(acl)) {
                if (CLEAR.equals(acl)) {
                    throw new ClearAclException();
                } else {
                    filter.append(prefix).append('(').append(acl).append(')');
                    prefix = " AND ";
                }
            }
            compKey += ".";
        }
        return prefix;
    }

}
