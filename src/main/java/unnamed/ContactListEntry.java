package unnamed;

//A group or a contact of the server-side list.
public abstract class ContactListEntry {
}
