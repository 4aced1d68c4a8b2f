/*
 * Shows, in an InfoView titled with the nick, the stored contact's uin, nick and group name, blank
 * when its group id matches no group, together with its raw status, extra status and flags
 * numbers.
 */
package unnamed;

//What the client itself knows of a contact.
public final class ContactDetails {
    public static void show(String uin, String nick) {
        Contact c = ContactList.getContact(uin);
        ContactGroup group = ContactList.getGroupById(c.getProperty(65));
        InfoView.show(nick, uin + "\n" + nick + "\n" + (group == null ? "" : group.getName())
                      + "\n" + Lang.getString("status") + " " + c.status
                      + "\n" + Lang.getString("xstatus") + " " + c.extraStatus
                      + "\n" + Lang.getString("flags") + " " + c.flags);
    }
}
