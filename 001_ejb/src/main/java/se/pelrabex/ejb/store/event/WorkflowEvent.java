/*
 * Turns a change in a model's workflow state into a set of email descriptors, one for each role
 * that should be told of it. The old and new state strings are first classified into a
 * StateTransition, which picks the roles to notify. Each role's recipients, a name-to-address map,
 * are split into parsable addresses and failing entries. The mail text is read from a classpath
 * template per role, transition and language, and filled in with the model title, repository name,
 * initiator name and, for approvers and reviewers, an approval link. Instances are immutable, so
 * setDraftAccepters returns a copy instead of changing the event.
 */
package se.pelrabex.ejb.store.event;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import se.pelrabex.ejb.entities.ServerSettingEntity;
import se.pelrabex.ejb.store.ClientCall;
import se.pelrabex.mt.tools.ApproveWebURL;

public class WorkflowEvent implements DBEvent {

    private static final Logger LOG = Logger.getLogger(WorkflowEvent.class.getName());

    public final RepositoryInfo repository;
    public final ModelInfo model;
    public final String oldWorkflowState;
    public final String newWorkflowState;
    /**
     * Holds an entry for all five roles, each mapping a display name to an email address;
     * DRAFT_ACCEPTER is an empty map unless setDraftAccepters built this event.
     */
    private final Map<WorkflowRole, Map<String, String>> roleRecipientMap;
    public final String originator;
    /** The client call of the change that fired the event, told of mails that could not be sent. */
    public final transient ClientCall clientCall;

    /**
     * Immutable holder for the model's title, database id and UUID; it has no toString, so the
     * event's toString prints the default object form for it.
     */
    public static class ModelInfo {
        private final String title;
        private final Long id;
        private final String uuid;

        private ModelInfo(String title, Long id, String uuid) {
            this.title = title;
            this.id = id;
            this.uuid = uuid;
        }

        public Long getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getUuid() {
            return uuid;
        }

        public static ModelInfo newModelInfo(String title, Long id, String uuid) {
            return new ModelInfo(title, id, uuid);
        }
    }

    public static class RepositoryInfo {
        private final String name;
        private final Long id;

        private RepositoryInfo(String name, Long id) {
            this.name = name;
            this.id = id;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public static RepositoryInfo newRepositoryInfo(String name, Long id) {
            return new RepositoryInfo(name, id);
        }
    }

    /**
     * Starts with an empty draft-accepter map; modelCreator must be non-null because its key and
     * value are read when the creator map is built.
     */
    public WorkflowEvent(RepositoryInfo repository, ModelInfo model, String oldWorkflowState, String newWorkflowState,
            Map<String, String> maintainers, Map<String, String> approvers, Map<String, String> reviewers,
            Map.Entry<String, String> modelCreator, String originator, ClientCall clientCall) {
        this(repository, model, oldWorkflowState, newWorkflowState, maintainers, approvers, reviewers, new HashMap<>(),
                modelCreator, originator, clientCall);
    }

    private WorkflowEvent(RepositoryInfo repository, ModelInfo model, String oldWorkflowState, String newWorkflowState,
            Map<String, String> maintainers, Map<String, String> approvers, Map<String, String> reviewers,
            Map<String, String> draftAccepters, Map.Entry<String, String> modelCreator, String originator,
            ClientCall clientCall) {

        this.repository = repository;
        this.model = model;
        this.oldWorkflowState = oldWorkflowState;
        this.newWorkflowState = newWorkflowState;
        this.originator = originator;
        this.clientCall = clientCall;

        this.roleRecipientMap = new HashMap<>();
        roleRecipientMap.put(WorkflowRole.MAINTAINER, maintainers);
        roleRecipientMap.put(WorkflowRole.APPROVER, approvers);
        roleRecipientMap.put(WorkflowRole.REVIEWER, reviewers);
        roleRecipientMap.put(WorkflowRole.DRAFT_ACCEPTER, draftAccepters);
        // The creator map always holds exactly one entry, which setDraftAccepters relies on when
        // it copies the event.
        roleRecipientMap.computeIfAbsent(WorkflowRole.CREATOR, role -> new HashMap<>())
                .put(modelCreator.getKey(), modelCreator.getValue());
    }

    /**
     * Computes the relevant roles in the given workflowevent.
     * 
     * @return set of relevant roles
     */
    Set<WorkflowRole> getRoles() {
        final Set<WorkflowRole> result;

        // Only DRAFT_ACCEPTER, MAINTAINER, APPROVER, REVIEWER or CREATOR are ever chosen, one at a
        // time; for example "editable" to "under_review" gives SENT_FOR_REVIEW and so REVIEWER.
        switch (getStateTransition(oldWorkflowState, newWorkflowState)) {
        case ACCEPT_DRAFT:
            result = EnumSet.of(WorkflowRole.DRAFT_ACCEPTER);
            break;
        case REVIEWAL_REJECTION:
        case APPROVAL_REJECTION:
            result = EnumSet.of(WorkflowRole.MAINTAINER);
            break;
        case CONSCIOUS_NOOP:
            result = Collections.EMPTY_SET;
            break;
        case DRAFT_REJECTED:
            result = EnumSet.of(WorkflowRole.CREATOR);
            break;
        case MODEL_APPROVED:
            result = EnumSet.of(WorkflowRole.MAINTAINER);
            break;
        case NEW_MODEL_TO_MAINTAIN:
            result = EnumSet.of(WorkflowRole.MAINTAINER);
            break;
        case NO_APPROVERS_NOOP:
            result = Collections.EMPTY_SET;
            break;
        case RESENT_FOR_APPROVAL:
            result = EnumSet.of(WorkflowRole.APPROVER);
            break;
        case SENT_FOR_APPROVAL:
            result = EnumSet.of(WorkflowRole.APPROVER);
            break;
        case RESENT_FOR_REVIEW:
        case SENT_FOR_REVIEW:
            result = EnumSet.of(WorkflowRole.REVIEWER);
            break;
        case UNKNOWN_NOOP:
            result = Collections.EMPTY_SET;
            break;
        default:
            result = Collections.EMPTY_SET;
        }

        // Callers get a read-only view, so they can't add roles to the shared EMPTY_SET or to the
        // EnumSet.
        return Collections.unmodifiableSet(result);
    }

    /**
     * @param draftAccepters to add to the event
     * @return a new WorkflowEvent with the draftAccepters added
     */
    public WorkflowEvent setDraftAccepters(Map<String, String> draftAccepters) {
        // The other role maps are passed on as the same map objects, and the creator entry is read
        // back through the iterator because that map holds exactly one entry.
        return new WorkflowEvent(repository, model, oldWorkflowState, newWorkflowState,
                roleRecipientMap.get(WorkflowRole.MAINTAINER), roleRecipientMap.get(WorkflowRole.APPROVER),
                roleRecipientMap.get(WorkflowRole.REVIEWER), draftAccepters,
                roleRecipientMap.get(WorkflowRole.CREATOR).entrySet().iterator().next(), originator, clientCall);
    }

    /**
     * Returns one descriptor per role that has a readable template; roles whose template is
     * missing or unreadable are logged and left out, so the result may be empty.
     */
    Set<EmailDescriptor> getEmailDescriptors(String isoLang, EntityManager em, String eventInitiatorFullName) {
        final StateTransition transition = getStateTransition(oldWorkflowState, newWorkflowState);
        final Set<EmailDescriptor> result = new HashSet<>();
        // Only "en" and "sv" templates exist, so any other code, including null or "SV" in upper
        // case, falls back to English.
        isoLang = mailsAvailableInLanguage(isoLang) ? isoLang : "en";

        for (final WorkflowRole role : getRoles()) {
            final EmailTemplate mailTemplate = createMailTemplateIfNecessary(role, transition, isoLang, model,
                    repository, em, eventInitiatorFullName);

            if (mailTemplate != null) {
                final Map<String, String> recipients = roleRecipientMap.get(role);
                LOG.info(String.format("Creating email for role %s with subject '%s' to %s", role, mailTemplate.subject,
                        recipients.values()));
                // Each role's recipients are parsed twice: the valid addresses go in one list and
                // the failing name/address pairs in a separate map, so the caller can report the
                // failures.
                result.add(new EmailDescriptor(inetAddrList(recipients), failingInetAddrList(recipients),
                        model.getUuid(), mailTemplate.subject, mailTemplate.body));
            }

        }

        return result;
    }

    @Override
    public String toString() {
        return "{\n\t" + "'repository' : " + repository.getName() + ",\t" + "'model' : '" + model + "'," + " \t"
                + "'oldState' : '" + oldWorkflowState + "'," + " \t" + "'newState' : '" + newWorkflowState + "'\n" + "}";
    }

    /**
     * Returns null for the three no-op transitions, for a missing template and on a read error;
     * otherwise it returns the formatted subject and body.
     */
    private static EmailTemplate createMailTemplateIfNecessary(WorkflowRole r, StateTransition t, String isoLang,
            ModelInfo model, RepositoryInfo repository, EntityManager em, String eventInitiatorFullName) {

        if (t == StateTransition.NO_APPROVERS_NOOP || t == StateTransition.UNKNOWN_NOOP
                || t == StateTransition.CONSCIOUS_NOOP)
            return null;

        // For example, role DRAFT_ACCEPTER with transition ACCEPT_DRAFT and language "sv" loads
        // "/workflow-mail/draft-accepter/accept-draft/sv".
        final InputStream is = WorkflowEvent.class
                .getResourceAsStream("/workflow-mail/" + path(r, t) + "/" + isoLang);

        if (is == null) {
            Logger.getLogger(WorkflowEvent.class.getName()).log(Level.WARNING,
                    "Mail was not sent to role {1} for transition {0} "
                            + "because we couldn't find the translation file for mails of this kind.",
                    new Object[] { t.name(), r.name() });

            return null;
        }

        try (final BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            final StringBuilder subject = new StringBuilder();
            final StringBuilder body = new StringBuilder();

            // First line is the subject, the remaining lines form the body
            br.lines().forEach(line -> {
                // The subject is the first non-empty line: empty lines before it leave the subject
                // empty, so the next line is tested again.
                if (subject.toString().isEmpty()) {
                    subject.append(line);
                } else {
                    // A newline is added only once the body already has text, so blank lines at
                    // the start of the body are dropped; lines "a", "", "b" give "a\n\nb".
                    body.append(body.toString().isEmpty() ? "" : "\n").append(line);
                }
            });

            // The title is the only argument for the subject; an unused argument is ignored, but a
            // template with more format specifiers than arguments throws an unchecked format
            // exception, which the IOException handler does not catch.
            final String subjectResult = String.format(subject.toString(), model.getTitle());
            final String bodyResult;
            // Each role's template must use its placeholders in the order given here: approver and
            // reviewer bodies get initiator, title, repository and link; maintainer bodies get
            // title, repository and initiator; all other roles get the title only.
            if (r == WorkflowRole.APPROVER || r == WorkflowRole.REVIEWER) {
                // The link always points at snapshot 0
                final String snapshotID = "0";
                String domain;
                try {
                    // The approval host comes from the JNDI name "approveHost"; if the lookup
                    // fails, null is passed on to ApproveWebURL as the domain.
                    domain = (String) new InitialContext().lookup("approveHost");
                } catch (NamingException e) {
                    domain = null;
                }
                final String ApproveURL = ApproveWebURL.getURL(domain, getServerId(em), repository.getId(),
                        Long.valueOf(snapshotID), model.getId());
                bodyResult = String.format(body.toString(), eventInitiatorFullName, model.getTitle(),
                        repository.getName(), ApproveURL);
            } else if (r == WorkflowRole.MAINTAINER) {
                bodyResult = String.format(body.toString(), model.getTitle(), repository.getName(),
                        eventInitiatorFullName);
            } else {
                bodyResult = String.format(body.toString(), model.getTitle());
            }

            return new EmailTemplate(subjectResult, bodyResult);

        } catch (IOException ex) {
            Logger.getLogger(WorkflowEvent.class.getName()).log(Level.WARNING,
                    "Mail was not sent to role {1} for transition {0} "
                            + "because an error occured while reading the translation file.",
                    new Object[] { t.name(), r.name() });
        }

        return null;
    }

    /**
     * Reads the "auth.server-id" server setting through a named query and returns null when no row
     * exists, so the link is then built with a null server id.
     */
    private static String getServerId(EntityManager em) {
        try {
            return em.createNamedQuery("StoreService.getSettingsValue", ServerSettingEntity.class)
                    .setParameter("key", "auth.server-id").getSingleResult().getValue();
        } catch (NoResultException ex) {
            return null;
        }
    }

    /**
     * Turns enum names into path segments, lowercasing them and replacing underscores with
     * hyphens, so APPROVAL_REJECTION becomes "approval-rejection".
     */
    private static String path(WorkflowRole r, StateTransition t) {
        return (r.name().toLowerCase().replaceAll("_", "-")) + "/" + (t.name().toLowerCase().replaceAll("_", "-"));
    }

    private boolean mailsAvailableInLanguage(String isoLang) {
        return "en".equals(isoLang) || "sv".equals(isoLang);
    }

    /**
     * Keeps only the values that parse as addresses; the names are not put into the addresses, and
     * entries that fail are logged and skipped.
     */
    private List inetAddrList(Map<String, String> nameEmailPairs) {
        final List<InternetAddress> result = new ArrayList<>();
        final ClassLoadTrickingAddressChecker ac = new ClassLoadTrickingAddressChecker();

        for (final Map.Entry<String, String> entry : nameEmailPairs.entrySet()) {
            try {
                result.add(ac.createAddress(entry.getValue()));
            } catch (ClassLoadTrickingAddressException ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failing to parse email address: \"{0}\"",
                        entry.getValue());
            }
        }

        return result;
    }

    /**
     * The same parsing as inetAddrList, but keeping only the failing entries with their names; a
     * null address counts as failing too, because the checker also wraps NullPointerException.
     */
    private Map<String, String> failingInetAddrList(Map<String, String> nameEmailPairs) {
        final Map<String, String> fails = new HashMap<>();
        final ClassLoadTrickingAddressChecker ac = new ClassLoadTrickingAddressChecker();

        for (final Map.Entry<String, String> entry : nameEmailPairs.entrySet()) {
            try {
                ac.createAddress(entry.getValue());
            } catch (ClassLoadTrickingAddressException ex) {
                fails.put(entry.getKey(), entry.getValue());
            }
        }

        return fails;
    }

    /**
     * Both states must be non-null; they are compared without regard to case, and any pair not
     * listed, such as two equal states, falls through to CONSCIOUS_NOOP.
     */
    private static StateTransition getStateTransition(String oldWorkflowState, String newWorkflowState) {
        oldWorkflowState = oldWorkflowState.toUpperCase();
        newWorkflowState = newWorkflowState.toUpperCase();

        if (oldWorkflowState.equals("DRAFT") && newWorkflowState.equals("NEW"))
            return StateTransition.ACCEPT_DRAFT;
        if (oldWorkflowState.equals("NEW") && newWorkflowState.equals("DRAFT"))
            return StateTransition.DRAFT_REJECTED;
        if (oldWorkflowState.equals("NEW") && newWorkflowState.equals("ARCHIVED"))
            return StateTransition.CONSCIOUS_NOOP;
        if (oldWorkflowState.equals("NEW") && newWorkflowState.equals("EDITABLE"))
            return StateTransition.NEW_MODEL_TO_MAINTAIN;
        // A model going straight from NEW to UNDER_APPROVAL or APPROVED is marked UNKNOWN_NOOP, so
        // no mail is sent for it.
        if (oldWorkflowState.equals("NEW") && newWorkflowState.equals("UNDER_APPROVAL"))
            return StateTransition.UNKNOWN_NOOP;
        if (oldWorkflowState.equals("NEW") && newWorkflowState.equals("APPROVED"))
            return StateTransition.UNKNOWN_NOOP;
        if (oldWorkflowState.equals("EDITABLE") && newWorkflowState.equals("UNDER_APPROVAL"))
            return StateTransition.SENT_FOR_APPROVAL;
        if (oldWorkflowState.equals("UNDER_REVIEW") && newWorkflowState.equals("UNDER_APPROVAL"))
            return StateTransition.SENT_FOR_APPROVAL;
        if (oldWorkflowState.equals("UNDER_REVIEW") && newWorkflowState.equals("UNDER_REVISION"))
            return StateTransition.REVIEWAL_REJECTION;
        if (oldWorkflowState.equals("EDITABLE") && newWorkflowState.equals("UNDER_REVIEW"))
            return StateTransition.SENT_FOR_REVIEW;
        // Approval without a review or approval step, from EDITABLE here or from UNDER_REVISION
        // below, is a no-op and gets no mail.
        if (oldWorkflowState.equals("EDITABLE") && newWorkflowState.equals("APPROVED"))
            return StateTransition.NO_APPROVERS_NOOP;
        if (oldWorkflowState.equals("UNDER_REVIEW") && newWorkflowState.equals("APPROVED"))
            return StateTransition.MODEL_APPROVED;
        if (oldWorkflowState.equals("UNDER_APPROVAL") && newWorkflowState.equals("UNDER_REVISION"))
            return StateTransition.APPROVAL_REJECTION;
        if (oldWorkflowState.equals("UNDER_APPROVAL") && newWorkflowState.equals("APPROVED"))
            return StateTransition.MODEL_APPROVED;
        if (oldWorkflowState.equals("UNDER_REVISION") && newWorkflowState.equals("UNDER_APPROVAL"))
            return StateTransition.RESENT_FOR_APPROVAL;
        if (oldWorkflowState.equals("UNDER_REVISION") && newWorkflowState.equals("UNDER_REVIEW"))
            return StateTransition.RESENT_FOR_REVIEW;
        if (oldWorkflowState.equals("UNDER_REVISION") && newWorkflowState.equals("APPROVED"))
            return StateTransition.NO_APPROVERS_NOOP;
        return StateTransition.CONSCIOUS_NOOP;
    }

    /**
     * NO_APPROVERS_NOOP, UNKNOWN_NOOP and CONSCIOUS_NOOP map to no roles in getRoles and to no
     * template in createMailTemplateIfNecessary.
     */
    private enum StateTransition {
        ACCEPT_DRAFT, DRAFT_REJECTED, NEW_MODEL_TO_MAINTAIN, SENT_FOR_REVIEW, SENT_FOR_APPROVAL, APPROVAL_REJECTION, REVIEWAL_REJECTION,
        MODEL_APPROVED, RESENT_FOR_APPROVAL, RESENT_FOR_REVIEW, NO_APPROVERS_NOOP, UNKNOWN_NOOP, CONSCIOUS_NOOP
    }

    /**
     * Checked exception wrapping failures to create an address with java.mail.
     */
    private static class ClassLoadTrickingAddressException extends Exception {
        public ClassLoadTrickingAddressException(Exception cause) {
            super(cause);
        }
    }

    /**
     * Has no state and only wraps InternetAddress construction, so both address methods can treat
     * every parse failure as one checked exception.
     */
    private class ClassLoadTrickingAddressChecker {
        /**
         * @return a valid InternetAddress from the supplied String.
         * @throws ClassLoadTrickingAddressException in case the address is invalid.
         */
        public InternetAddress createAddress(String address) throws ClassLoadTrickingAddressException {
            try {
                return new InternetAddress(address);
            } catch (AddressException | NullPointerException ex) {
                throw new ClassLoadTrickingAddressException(ex);
            }
        }
    }

    /**
     * The subject and body after formatting; one template is made for each role chosen in
     * getEmailDescriptors.
     */
    private static class EmailTemplate {
        public final String subject;
        public final String body;

        public EmailTemplate(String subject, String body) {
            this.subject = subject;
            this.body = body;
        }
    }
}
