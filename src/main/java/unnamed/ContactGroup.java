/*
 * A named list group; its id comes from Util.generateId, and ContactList.load overwrites it with
 * the stored id.
 */
package unnamed;

public final class ContactGroup extends ContactListEntry {
    public String name;
    public int id;

    public ContactGroup(String groupName) {
        name = groupName;
        id = Util.generateId();
    }

    public final String getName() {
        return name;
    }
}
