package se.pelrabex.ejb;

import java.util.EnumSet;
import java.util.Set;

/**
 * The privileges of a user in a repository, from the privilege bit mask of the repository access
 * (see RepositoryAccessEntity). Most bits grant a privilege when set; the "deny" bits (2944: export data,
 * publish, manage fields, edit approved) withhold it when set.
 */
public class Privileges {

    public enum Privilege {
        THROW_OUT(1L, false),
        SNAPSHOT_LOCK(2L, false),
        LANGUAGE_EDIT(4L, false),
        SNAPSHOT_CREATE(8L, false),
        MANAGE_USERS(16L, false),
        MANAGE_LISTS(64L, false),
        EDIT_APPROVED(2048L, true);

        private final long bit;
        private final boolean deny;

        private Privilege(long bit, boolean deny) {
            this.bit = bit;
            this.deny = deny;
        }

        public long bit() {
            return bit;
        }

        public static Set<Privilege> all() {
            return EnumSet.allOf(Privilege.class);
        }
    }

    private final long bits;

    public Privileges(long bits) {
        this.bits = bits;
    }

    public Privileges(Set<Privilege> privileges) {
        long mask = 0L;
        for (Privilege privilege : Privilege.values()) {
            if (privileges.contains(privilege) != privilege.deny) {
                mask |= privilege.bit;
            }
        }
        this.bits = mask;
    }

    public boolean hasPrivilege(Privilege privilege) {
        return ((bits & privilege.bit) != 0) != privilege.deny;
    }

}
