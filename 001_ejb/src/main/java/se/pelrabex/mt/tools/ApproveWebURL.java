package se.pelrabex.mt.tools;

/**
 * The link that workflow mails carry to approve (or review) a model in the approve web.
 */
public final class ApproveWebURL {

    private ApproveWebURL() {
    }

    /**
     * @param domain       the host of the approve web (the JNDI value "approveHost"); without it the link is
     *                     relative to the host the mail is read on
     * @param serverId     the server id
     * @param repositoryId the repository
     * @param snapshotId   the snapshot
     * @param modelId      the model
     *
     * @return the link
     */
    public static String getURL(String domain, String serverId, Long repositoryId, Long snapshotId, Long modelId) {
        String path = String.format("/approve-web/servers/%s/repositories/%d/snapshots/%d/models/%d",
                serverId, repositoryId, snapshotId, modelId);
        return domain == null ? path : "https://" + domain + path;
    }

}
