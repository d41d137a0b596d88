package se.pelrabex.ejb;

/**
 * The permission bits of an access controlled entity (model, object, document): read and write for its owner,
 * for the members of its group and for all users.
 */
public class Permissions {

    private static final int OWNER_READ = 1;
    private static final int OWNER_WRITE = 2;
    private static final int GROUP_READ = 4;
    private static final int GROUP_WRITE = 8;
    private static final int ALL_READ = 16;
    private static final int ALL_WRITE = 32;

    private final int bits;

    public Permissions(int bits) {
        this.bits = bits;
    }

    public boolean isOwnerRead() {
        return isSet(OWNER_READ);
    }

    public boolean isOwnerWrite() {
        return isSet(OWNER_WRITE);
    }

    public boolean isGroupRead() {
        return isSet(GROUP_READ);
    }

    public boolean isGroupWrite() {
        return isSet(GROUP_WRITE);
    }

    public boolean isAllRead() {
        return isSet(ALL_READ);
    }

    public boolean isAllWrite() {
        return isSet(ALL_WRITE);
    }

    private boolean isSet(int bit) {
        return (bits & bit) != 0;
    }

}
