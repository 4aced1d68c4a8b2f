/*
 * Carries out one change to the server-side contact list as an Action. runStep sends the first
 * family 19 request for the mode and sets step, and onPacket advances step on each command 14
 * acknowledgement. It sends the follow-up group or directory record and, in every mode but 3, a
 * closing command 18 that pairs with the command 17 sent first. Modes 1 and 5 send command 8 and
 * add the item locally, mode 2 sends command 10 and later removes it locally, and mode 3 sends a
 * single command 9. step 3 means finished and -1 means failed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
   Sends a contact or a group to the server in family 19 packets
   and advances one step on each acknowledgement (command 14).
*/
public final class SyncSession extends Action {

    /*
      Create instance of SyncSession in requested mode.
    */
    public SyncSession(ContactListEntry entry, int argMode) {
        super(false, true);
        lastActivity = java.lang.System.currentTimeMillis();
        mode = argMode;
        // Only one of source and target is set here; modes 1 and 5 later also fill target from the
        // contact's group.
        if (entry instanceof Contact) {
            source = (Contact)entry;
            target = null;
        }
        else {
            source = null;
            target = (ContactGroup)entry;
        }
    }


    /*
      Sends the opening packet of the selected mode.
    */
    protected final void runStep() {
        // Mode 3 is the only mode that opens no 17/18 pair, so onPacket also skips the closing
        // packet for it.
        if (mode != 3) {
            Protocol.connection.sendPacket(new SnacPacket(19, 17, Util.getRequestId(),
                                                          new byte[0], new byte[0]));
        }
	// A mode other than 1, 2, 3 or 5 sends only the opening packet and leaves step at 0.
	switch (mode) {
	case 1:
	case 5: {
            byte[] body;
            if (source != null) {
                // Property 65 holds the group id and 64 the item id; a fresh id is assigned before
                // the contact is added locally and encoded into the body.
                int groupId = source.getProperty(65);
                target = ContactList.getGroupById(groupId);
                source.setProperty(64, Util.generateId());
                ContactList.addContact(source);
                body = buildContactBody(source, groupId);
                // Modes 5 and 1 wait on different steps: step 17 always sends the group record,
                // while step 18 does so only on a zero code.
                if (mode == 5)
                    step = 17;
                else
                    step = 18;
            }
            else {
                body = buildRecordBody(target);
                step = 11;
            }
            Protocol.connection.sendPacket(new SnacPacket(19, 8, Util.getRequestId(),
                                                          new byte[0], body));
	    return;
        }
	case 2: {
            byte[] body;
            if (source != null) {
                body = buildContactBody(source, 0);
                step = 7;
            }
            else {
                body = buildRecordBody(target);
                step = 9;
            }
            // Mode 2 takes two rounds: the acknowledgement of this command 10 triggers the group
            // record (for a contact) or the directory (for a group) before closing.
            Protocol.connection.sendPacket(new SnacPacket(19, 10, Util.getRequestId(),
                                                          new byte[0], body));
	    break;
        }
	case 3: {
            byte[] body;
            if (source != null) {
                body = buildContactBody(source, 0);
            }
            else {
                body = buildRecordBody(target);
            }
            // Its acknowledgement moves step 1 straight to finished.
            Protocol.connection.sendPacket(new SnacPacket(19, 9, Util.getRequestId(),
                                                          new byte[0], body));
            step = 1;
            return;
        }
        }
    }

    /*
     * Sends the closing packet (command 18).
     */
    private static void sendDone() {
        Protocol.connection.sendPacket(new SnacPacket(19, 18, Util.getRequestId(),
                                                      new byte[0], new byte[0]));
    }

    /*
     * Sends the list of all groups (command 9).
     */
    private void sendDirectory() {
        Protocol.connection.sendPacket(new SnacPacket(19, 9, Util.getRequestId(),
                                                      new byte[0], buildDirectoryBody()));
    }
    
    private static void sendRecord(ContactGroup group) { 
        Protocol.connection.sendPacket(new SnacPacket(19, 9, Util.getRequestId(),
                                                      new byte[0], buildRecordBody(group)));
    }

    /*
      Common routine for server response validation.
    */
    protected synchronized final boolean onPacket(Packet packet) {
        boolean handled = false;
        if (packet instanceof SnacPacket) {
            SnacPacket snac = (SnacPacket)packet;
            if ((snac.getFamily() == 19) && 
                (snac.getCommand() == 14)) {
                // The first big-endian word of the acknowledgement is a result code. The five
                // listed codes become client error codes; any other code leaves errorCode
                // unchanged and moves the transaction on.
                int code = Util.getWordBE(snac.getData(), 0);
                switch (code) {
                case 2 : errorCode = 0x9a;
                    break;
                case 3 : errorCode = 0x9b;
                    break;
                case 10 : errorCode = 0x9c;
                    break;
                case 12 : errorCode = 0x9d;
                    break;
                case 13 : errorCode = 0x9e;
                    break;
                }
                // errorCode is never reset, so once it is set every later acknowledgement also
                // lands here.
                if (errorCode != 0) {
                    step = -1;
                    handled = true;
                }
                else {
                    // dispatch next step of transaction.
                    switch (step) {
                    case 1:
                        if (mode != 3) {
                            sendDone();
                        }
                        step = 3;
                        break;
                    case 7: {
                        // The group is read from the contact's property 65 before the contact is
                        // removed locally, and that group's record is sent next.
                        ContactGroup group = ContactList.getGroupById(source.getProperty(65));
                        ContactList.removeContact(source);
                        sendRecord(group);
                        step = 8;
                        break;
                    }
                    case 8:
                        sendDone();
                        step = 3;
                        break;
                    case 9:
                        sendDirectory();
                        step = 10;
                        break;
                    case 10:
                        ContactList.removeGroup(target);
                        step = 3;
                        sendDone();
                        break;
                    case 11:
                        sendDirectory();
                        step = 12;
                        break;
                    case 12:
                        ContactList.addGroup(target);
                        sendDone();
                        step = 3;
                        break;
                    case 17:
                        sendRecord(target);
                        sendDone();
                        step = 3;
                        break;
                    case 18:
                        // Only a zero code sends the group record and clears boolean values 8 and
                        // 2; any other non-error code just closes.
                        if (code == 0)
                        {
                            sendRecord(target);
                            source.setBooleanValue(8, false);
                            source.setBooleanValue(2, false);
                        }
                        sendDone();
                        step = 3;
                        break;
                    }
                    // Acknowledgements arriving at any other step, such as 0 or 3, are still
                    // consumed and refresh lastActivity.
                    handled = true;
                    // register last activity time.
                    lastActivity = java.lang.System.currentTimeMillis();
                }
            }
        }
        // After an error the closing packet is still sent (except in mode 3), so the opened
        // exchange is ended.
        if (handled && (errorCode != 0)) {
            // error happened on the way.
            if (mode != 3)
                sendDone();
            lastActivity = java.lang.System.currentTimeMillis();
        }
        return handled;
    }

    /*
     * Routine builds the body of a contact packet.
     */
    private byte[] buildContactBody(Contact contact, int groupId) {
        ByteArrayOutputStream tmpContact = new
            ByteArrayOutputStream();
        // head.
        if (groupId == 0)
            groupId = contact.getProperty(65);
        Util.writeString(tmpContact, contact.getStringProperty(0), true);
        Util.writeWord(tmpContact, groupId, true);
        Util.writeWord(tmpContact, contact.getProperty(64),
                            true);
        Util.writeWord(tmpContact, 0, true);
        ByteArrayOutputStream tmpOpt = new ByteArrayOutputStream();
        // Optional tags: mode 2 writes none, so its length word is 0; the other modes write tag
        // 0x131 with string property 1, and mode 5 adds an empty tag 0x66 as well.
        if (mode != 2) {
            Util.writeWord(tmpOpt, 0x131, true);
            Util.writeString(tmpOpt, contact.getStringProperty(1),
                                     true);
        }
        if (mode == 5) {
            Util.writeWord(tmpOpt, 0x66, true);
            Util.writeWord(tmpOpt, 0, true);
        }
        // store optional size.
        Util.writeWord(tmpContact, tmpOpt.size(), true);
        tmpContact.write(tmpOpt.toByteArray(), 0,
                            tmpOpt.size());
        return tmpContact.toByteArray();
    }

    /*
     * Routine builds the body of a group packet.
     */
    private static byte[] buildRecordBody(ContactGroup group) {
        ByteArrayOutputStream tmpRecord=null;
        // head.
        tmpRecord = new ByteArrayOutputStream();
        Util.writeString(tmpRecord, group.getName(), true);
        Util.writeWord(tmpRecord, group.id, true);
        Util.writeWord(tmpRecord, 0, true);
        Util.writeWord(tmpRecord, 1, true);
        /*
          ids of the group's contacts.
        */
        Contact[] contacts = ContactList.getGroupItems(group);
        if (contacts.length != 0) {
            // The length covers the tag word, its length word and two bytes per contact id: 3
            // contacts give 2+2+6=10.
            Util.writeWord(tmpRecord, (contacts.length << 1) +
                                     1 + 2 + 1,
                                    true);
            Util.writeWord(tmpRecord, 200, true);
            Util.writeWord(tmpRecord, contacts.length << 1,
                                      true);
            for (int i = 0;i < contacts.length; i++) {
                Util.writeWord(tmpRecord, contacts[i].getProperty(64),
                                          true);
            }
        }
        else {
            // An empty group carries a zero-length extra block.
            Util.writeWord(tmpRecord, 0, true);
        }

        return tmpRecord.toByteArray();
    }

    /*
     * Helps to build a directory request body.
     */
    private static byte[] buildDirectoryBody() {
        ByteArrayOutputStream tmpDirectory = new
            ByteArrayOutputStream();
        ContactGroup[] groups = ContactList.getGroups();
        // build directory.
        Util.writeString(tmpDirectory, "", true);
        Util.writeWord(tmpDirectory, 0, true);
        Util.writeWord(tmpDirectory, 0, true);
        Util.writeWord(tmpDirectory, 1, true);
        // Same layout as a group record, with an empty name and id 0, listing group ids instead of
        // contact ids: 2 groups give 2+2+4=8.
        Util.writeWord(tmpDirectory, (groups.length << 1) + 1 + 2 + 1,
                            true);
        Util.writeWord(tmpDirectory, 200, true);
        Util.writeWord(tmpDirectory, groups.length << 1, true);
        for (int i = 0; i < groups.length; i++) {
            ContactGroup item = groups[i];
            Util.writeWord(tmpDirectory, item.id, true);
        }
        return tmpDirectory.toByteArray();
    }

    public final boolean isFinished() {
        return step == 3;
    }

    public final void onEvent(int event) {
        switch (event) {
        case 1:
            // Event 1 refreshes for modes 1 and 2 and saves the list, and when a contact was
            // handled in any mode but 2 it refreshes a second time.
            switch (mode) {
            case 1:
            case 2:
                    ContactList.refresh();
                    break;
            }
            ContactList.saveList();
            if (mode != 2 && source != null) {
                ContactList.refresh();
                return;
            }
            break;
        case 3:
            // Event 3 reports the stored error, if any, before saving the list.
            if (errorCode != 0)
                ClientException.handle(new ClientException(errorCode, 0,
                                                      true));
            ContactList.saveList();
            break;
        }
    };
    
    public final boolean isTimedOut() {
        // Failure is sticky: once step is -1, isFinished stays false and this keeps returning
        // true.
        if (step == -1) // we already timed out.
            return true;
        // check if we should fail this transaction.
        // 10 seconds without an answer.
        if (((lastActivity + 10000L) <
             java.lang.System.currentTimeMillis()) ||
            (errorCode != 0)) {
            step = -1;
        }
        if (step == -1)
            return true;
        else
            return false;
    }

    /***************************************************************/
    /*************************** DATA ******************************/
    /***************************************************************/

    private Contact          source;
    private ContactGroup           target;
    /**
     * Next expected acknowledgement: 1, 7 to 12, 17 or 18 while waiting, 3 when done, -1 after
     * failure; it starts at 0.
     */
    private int                 step;
    private int                 mode;
    /**
     * Stays 0 until an acknowledgement carries one of the listed error codes.
     */
    private int                 errorCode;
    /**
     * Set at construction and on each handled acknowledgement; isTimedOut measures its 10-second
     * limit from here.
     */
    private long               lastActivity;
}
